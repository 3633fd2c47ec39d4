package org.renvaren.app.lib.reader.model;

/**
 * The kind of pages a book is made of.
 */
public enum PageType
{
	/**
	 * This is the only constant, so every non-null page type is PICTURE_STORY.
	 */
	PICTURE_STORY
}
