package org.renvaren.app.lib.reader.model;

/**
 * A footnote or endnote with the caller shown for it.
 */
public class Footnote extends Note
{
	/**
	 * Set only by the constructor; no setter changes it.
	 */
	private String caller;

	public Footnote(String caller, String text, BloomBook book)
	{
		super(text, book);
		this.caller = caller;
	}

	public String getCaller()
	{
		return caller;
	}
}
