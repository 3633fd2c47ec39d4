package org.renvaren.app.lib.reader.model;

/**
 * One glossary keyword and the paragraphs that define it.
 */
public class GlossaryEntry
{
	private String keyword;
	/**
	 * Starts empty, and callers append the defining paragraphs to this list directly.
	 */
	private VerseLines paragraphs = new VerseLines();

	public GlossaryEntry(String keyword)
	{
		this.keyword = keyword;
	}

	String getKeyword()
	{
		return keyword;
	}

	public VerseLines getParagraphs()
	{
		return paragraphs;
	}
}
