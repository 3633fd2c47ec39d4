package org.renvaren.app.lib.reader.model;

/**
 * The raw text of a footnote or cross reference and the book it was found in.
 */
public abstract class Note
{
	private String text;
	private BloomBook book;

	/**
	 * Only subclasses create notes, and the text is kept unparsed.
	 */
	protected Note(String text, BloomBook book)
	{
		this.text = text;
		this.book = book;
	}

	public String getText()
	{
		return text;
	}

	public BloomBook getBook()
	{
		return book;
	}
}
