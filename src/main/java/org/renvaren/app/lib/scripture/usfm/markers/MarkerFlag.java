package org.renvaren.app.lib.scripture.usfm.markers;

/**
 * A property of a marker.
 */
public enum MarkerFlag
{
	/**
	 * None of the standard markers in MarkerTable carry CHARACTER_STYLING or INLINE.
	 */
	CHARACTER_STYLING,
	INLINE,
	PARAGRAPH,
	// The kinds of line the HTML exporter branches on.
	VERSE_NUMBER,
	SECTION_HEADING,
	MAJOR_TITLE,
	REFERENCE,
	BLANK_LINE,
	POETRY,
	LIST,
	LIST_ITEM,
	TABLE,
	HORIZONTAL_LINE,
	INVISIBLE
}
