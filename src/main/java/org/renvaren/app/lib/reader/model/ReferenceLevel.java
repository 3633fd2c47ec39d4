package org.renvaren.app.lib.reader.model;

/**
 * What a timing reference marks: a phrase, a whole verse or a heading.
 */
public enum ReferenceLevel
{
	/**
	 * NONE is the value for a timing reference that marks no level.
	 */
	NONE,
	PHRASE_LEVEL,
	VERSE_LEVEL,
	HEADING_LEVEL
}
