package org.renvaren.app.lib.stylesheet;

/**
 * How note callers are numbered: as written in the text (DEFAULT, where "+" takes the next
 * letter and "-" hides the caller), letters a to z in turn (ABC), one custom symbol for every
 * note (CUSTOM_SYMBOL), or a custom sequence.
 */
public enum NumberingMode
{
	/**
	 * Settings maps "abc", "symbol" and "sequence", and every other value gives DEFAULT.
	 */
	DEFAULT,
	ABC,
	CUSTOM_SYMBOL,
	CUSTOM_SEQUENCE
}
