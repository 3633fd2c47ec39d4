package org.renvaren.app.lib.scripture.model;

/**
 * The format of a book's text file.
 */
public enum BookFormat
{
	/**
	 * Any switch over BookFormat has to handle both constants.
	 */
	SFM,
	HTML
}
