package org.renvaren.app.lib.reader.model;

/**
 * A cross reference note (the content of a \x ... \x* marker).
 */
public class CrossReference extends Note
{
	public CrossReference(String text, BloomBook book)
	{
		// Adds nothing to Note; only the type marks a cross reference.
		super(text, book);
	}
}
