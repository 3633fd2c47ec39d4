package org.renvaren.app.lib.common.model;

import java.util.LinkedHashMap;

/**
 * A text in one or more languages, keyed by language (Languages.DEFAULT for a text given
 * without one).
 */
public class LocalizedText extends LinkedHashMap<String, String>
{
	private static final long serialVersionUID = 1L;

	/**
	 * The text of the default language key, else the first text put; "" when there is none.
	 */
	public String getValue()
	{
		if (containsKey(Languages.DEFAULT))
			return get(Languages.DEFAULT);
		// LinkedHashMap keeps put order: {"fr":"A","en":"B"} gives "A", and putting "fr" again
		// does not move it.
		return isEmpty() ? "" : values().iterator().next();
	}
}
