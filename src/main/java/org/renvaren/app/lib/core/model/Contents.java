package org.renvaren.app.lib.core.model;

/**
 * The contents page of an app, read from a file.
 */
public class Contents
{
	/**
	 * Null until setFilename is called.
	 */
	private String filename;

	public void setFilename(String filename)
	{
		this.filename = filename;
	}
}
