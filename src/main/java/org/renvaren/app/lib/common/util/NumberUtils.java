package org.renvaren.app.lib.common.util;

/**
 * Number helpers.
 */
public class NumberUtils
{
	/**
	 * The number its leading digits give, so "4" and "4a" both give 4; 0 when it starts with no
	 * digit.
	 */
	public static int parseInt(String text)
	{
		int value = 0;
		// Stops at the first non-digit: "12a3" gives 12, "a12" gives 0.
		for (int i = 0; i < text.length() && Character.isDigit(text.charAt(i)); i++)
		{
			value = value * 10 + Character.digit(text.charAt(i), 10);
		}
		return value;
	}
}
