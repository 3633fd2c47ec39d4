package org.renvaren.app.lib.common.model;

import java.util.regex.Pattern;

/**
 * File name helpers.
 */
public class FileNames
{
	// A name, a dot and an extension that starts with a letter, with no character that file
	// names cannot hold.
	private static final Pattern fileNamePattern = Pattern.compile("[^*?\"<>|]*[^*?\"<>|\\s.]\\.[A-Za-z][A-Za-z0-9]{0,4}");

	/**
	 * True when the text looks like a file name, such as "map.jpg" or "pics/a.png"; a caption
	 * such as "The map." or a reference such as "1.2" does not.
	 */
	public static boolean isFileName(String text)
	{
		// The whole text must match. For example, "map.jpg" and "a.jpeg" match; "1.2" fails
		// because the extension must start with a letter, and "a.toolong" fails because the
		// extension has more than five characters.
		return fileNamePattern.matcher(text).matches();
	}
}
