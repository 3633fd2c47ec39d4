package org.renvaren.app.lib.common.markup;

import java.util.regex.Pattern;

/**
 * Helpers for the HTML tags in rendered text.
 */
public class HtmlTags
{
	/**
	 * The tag name must start with a letter, so text such as "a < b" or "<3" is not matched, and
	 * attributes may not contain '<' or '>'.
	 */
	private static final Pattern tagPattern = Pattern.compile("</?[A-Za-z][A-Za-z0-9]*(\\s[^<>]*)?/?>");

	/**
	 * Matches one whole start, end or empty tag, such as "<span class=\"v\">", "</span>" or "<br/>".
	 */
	public static Pattern getTagPattern()
	{
		return tagPattern;
	}

	/**
	 * The tag that starts at index (the '<') up to and with its '>', or the rest of the text when
	 * there is no '>'.
	 */
	public static String getTagAt(String text, int index)
	{
		// For example, getTagAt("a<b>c", 1) gives "<b>". The caller must pass the index of the
		// '<'.
		int end = text.indexOf('>', index);
		return (end < 0 ? text.substring(index) : text.substring(index, end + 1));
	}
}
