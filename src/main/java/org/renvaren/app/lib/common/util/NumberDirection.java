package org.renvaren.app.lib.common.util;

/**
 * Direction of a publication's digits. DEFAULT follows the text: right-to-left digits then get
 * a right-to-left mark before verse numbers.
 */
public enum NumberDirection
{
	/**
	 * DEFAULT is the only constant this enum declares.
	 */
	DEFAULT
}
