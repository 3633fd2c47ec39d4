package org.renvaren.app.lib.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Static string helpers.
 */
public class StringUtils
{
	private StringUtils()
	{
	}

	/**
	 * True when the string is null or has no characters.
	 */
	public static boolean isEmpty(String str)
	{
		return str == null || str.length() == 0;
	}

	/**
	 * True when the string has at least one character; false for null.
	 */
	public static boolean isNotEmpty(String str)
	{
		return !isEmpty(str);
	}

	/**
	 * The trimmed string, or "" for null.
	 */
	public static String trim(String str)
	{
		return (str == null) ? "" : str.trim();
	}

	/**
	 * True when the string is one or more digits.
	 */
	public static boolean isNumber(String str)
	{
		if (isEmpty(str))
			return false;

		for (int i = 0; i < str.length(); i++)
		{
			// Character.isDigit accepts any Unicode digit, not only 0-9.
			if (!Character.isDigit(str.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * The whole text (trimmed) as an int, or 0 when it is null or not an integer.
	 */
	public static int toInt(CharSequence text)
	{
		if (text == null)
			return 0;

		try
		{
			// Accepts a sign: " -3 " gives -3; "4a", "" and values beyond int range give 0.
			return Integer.parseInt(text.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * True when the text (trimmed) is a whole number, e.g. "12" or "-3"; false for null.
	 */
	public static boolean isInteger(String str)
	{
		if (str == null)
			return false;
		try
		{
			Integer.parseInt(str.trim());
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * The number formed by the leading digits of the text (after leading spaces), so "12-13"
	 * gives 12; 0 when there are none.
	 */
	public static int parseNumber(CharSequence text)
	{
		int value = 0;
		if (text != null)
		{
			String str = text.toString().trim();
			int i = 0;
			// No sign is read: "-3" gives 0; after trimming, " 12-13" gives 12.
			while (i < str.length() && Character.isDigit(str.charAt(i)))
			{
				value = value * 10 + Character.digit(str.charAt(i), 10);
				i++;
			}
		}
		return value;
	}

	/**
	 * The last part of a path, after the last '/' or '\'.
	 */
	public static String getFileName(String path)
	{
		if (path == null)
			return null;

		// Handles both separators in one path; with neither, pos is -1 and the whole path is
		// returned.
		int pos = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(pos + 1);
	}

	/**
	 * True when the string is one or more letters (combining marks allowed after a letter).
	 */
	public static boolean isWord(String str)
	{
		// A leading combining mark fails; marks count only after a letter.
		if (isEmpty(str) || !Character.isLetter(str.codePointAt(0)))
			return false;

		for (int i = 0; i < str.length(); )
		{
			int cp = str.codePointAt(i);
			int type = Character.getType(cp);
			boolean isMark = type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK;
			if (!Character.isLetter(cp) && !isMark)
				return false;
			// Steps by code point so letters outside the BMP are read whole.
			i += Character.charCount(cp);
		}
		return true;
	}

	/**
	 * The extension of the file name in a path, without the dot; "" when it has none.
	 */
	public static String getExtension(String path)
	{
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		// The dot is searched in the file name only: "a.b/c" gives "", ".hidden" gives "hidden".
		return (dot >= 0) ? name.substring(dot + 1) : "";
	}

	/**
	 * The file name of a path without its extension: "pics/Map.png" gives "Map".
	 */
	public static String getBaseName(String path)
	{
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		return (dot >= 0) ? name.substring(0, dot) : name;
	}

	/**
	 * Removes the later copies of repeated strings, keeping the list's order.
	 */
	public static void removeDuplicates(List<String> list)
	{
		// The first occurrence of each string keeps its place; the list must support clear and
		// addAll.
		LinkedHashSet<String> unique = new LinkedHashSet<String>(list);
		list.clear();
		list.addAll(unique);
	}

	/**
	 * The number with leading zeros up to the width: 3 with width 3 gives "003".
	 */
	public static String padNumber(int value, int width)
	{
		// Longer numbers are not cut: 1234 with width 3 gives "1234"; -3 gives "-03".
		return String.format("%0" + width + "d", value);
	}

	/**
	 * The digits at the start index and after it, up to the first other character: "5-6" gives "5".
	 */
	public static String getLeadingDigits(String str, int start)
	{
		int end = start;
		while (end < str.length() && Character.isDigit(str.charAt(end)))
			end++;
		return str.substring(start, end);
	}

	/**
	 * The text with every character other than a letter, digit, '-' or '_' turned into '_', for
	 * use in an id: "16" stays "16".
	 */
	public static String toIdentifier(String str)
	{
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			sb.append(Character.isLetterOrDigit(ch) || ch == '-' || ch == '_' ? ch : '_');
		}
		return sb.toString();
	}

	/**
	 * The first number found in the text: "zoli2" gives 2; 0 when there is none.
	 */
	public static int extractNumber(String str)
	{
		int i = 0;
		while (i < str.length() && !Character.isDigit(str.charAt(i)))
			i++;
		// No digit at all leaves an empty rest, which parses to 0.
		return parseNumber(str.substring(i));
	}

	/**
	 * The parts of the text between the separators (empty parts kept); null for null.
	 */
	public static List<String> split(String str, char separator)
	{
		if (str == null)
			return null;

		List<String> parts = new ArrayList<String>();
		int start = 0;
		int pos;
		while ((pos = str.indexOf(separator, start)) >= 0)
		{
			parts.add(str.substring(start, pos));
			start = pos + 1;
		}
		// Unlike String.split, trailing empty parts stay: "a,,b," gives [a, "", b, ""].
		parts.add(str.substring(start));
		return parts;
	}
}
