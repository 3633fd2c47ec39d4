package org.renvaren.app.lib.common.media.style;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The declarations of an inline CSS style attribute ("name: value; ...").
 */
public class CssStyle
{
	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	/**
	 * @param cssText the declarations; null gives an empty style
	 */
	public CssStyle(String cssText)
	{
		if (cssText == null)
			return;

		// Declarations are split at every ';'; for a duplicate name the later value wins.
		for (String declaration : cssText.split(";"))
		{
			int colon = declaration.indexOf(':');
			// Parts with no ':' or an empty name are skipped; for example, "color: red; ; x" keeps
			// only color.
			if (colon > 0)
			{
				// Names are lower-cased and trimmed; values are only trimmed.
				String name = declaration.substring(0, colon).trim().toLowerCase();
				properties.put(name, declaration.substring(colon + 1).trim());
			}
		}
	}

	/**
	 * The value of the named property, or null when the style lacks it.
	 */
	public String getProperty(String name)
	{
		// The lookup ignores case because names were lower-cased when stored; a null name throws
		// NullPointerException.
		return properties.get(name.toLowerCase());
	}
}
