package org.renvaren.app.lib.scripture.text;

/**
 * Character helpers for Scripture text.
 */
public class TextHelper
{
	/**
	 * The characters a setting lists, written together (".!?") or apart (". ! ?"): whitespace is
	 * dropped.
	 */
	public static String parseChars(String settingValue)
	{
		// Every whitespace run is removed, so ". ! ?" becomes ".!?", and each remaining character
		// stands for itself.
		return settingValue.replaceAll("\\s+", "");
	}

	/**
	 * True when the character at index belongs to a word: a letter, a digit or a mark; a leading
	 * character (such as an apostrophe) that comes before a letter or digit; or a trailing
	 * character (such as the ':' of "3:16") that stands between two of them. An index outside the
	 * text gives false.
	 */
	public static boolean isWordChar(String text, int index, String leadingChars, String trailingChars)
	{
		if (index < 0 || index >= text.length())
		{
			return false;
		}
		char ch = text.charAt(index);
		if (isLetterOrMark(ch))
		{
			return true;
		}
		// In "3:16" the ':' at index 1 sits between '3' and '1', so it counts when listed as
		// trailing; in "3:" it does not.
		boolean beforeWord = (index + 1 < text.length() && isLetterOrMark(text.charAt(index + 1)));
		if (leadingChars.indexOf(ch) >= 0 && beforeWord)
		{
			return true;
		}
		return trailingChars.indexOf(ch) >= 0 && beforeWord && index > 0 && isLetterOrMark(text.charAt(index - 1));
	}

	private static boolean isLetterOrMark(char ch)
	{
		int type = Character.getType(ch);
		// Marks count so that a combining accent keeps its word whole. Each half of a surrogate
		// pair counts as neither letter nor mark.
		return Character.isLetterOrDigit(ch) || type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK;
	}
}
