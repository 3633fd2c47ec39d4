package org.renvaren.app.lib.scripture.model;

/**
 * The EPUB settings of a book or book collection.
 */
public class EpubSettings
{
	/**
	 * This stays null until setCoverFilename is called.
	 */
	private String coverFilename;

	public void setCoverFilename(String coverFilename)
	{
		this.coverFilename = coverFilename;
	}
}
