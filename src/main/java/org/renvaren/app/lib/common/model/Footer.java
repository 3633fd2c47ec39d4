package org.renvaren.app.lib.common.model;

/**
 * The footer of a book collection: HTML text (with inline a/b/i/u markup) per language.
 */
public class Footer extends LocalizedText
{
	private static final long serialVersionUID = 1L;

	/**
	 * Adds or replaces a language's text; a replaced one keeps its place in the order.
	 */
	public void set(String lang, String text)
	{
		put(lang, text);
	}

	/**
	 * The footer text (see LocalizedText.getValue).
	 */
	public String getText()
	{
		return getValue();
	}
}
