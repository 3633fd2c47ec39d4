package org.renvaren.app.lib.reader.model;

/**
 * How a book collection is exported as HTML pages: the prefix of its page file names.
 */
public class HtmlOptions
{
	/**
	 * This is final and empty, so page file names never carry a prefix.
	 */
	private final String filePrefix = "";

	/**
	 * The prefix of the collection's page file names; "" for none.
	 */
	public String getFilePrefix()
	{
		return filePrefix;
	}
}
