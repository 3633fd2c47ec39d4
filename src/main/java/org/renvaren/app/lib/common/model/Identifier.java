package org.renvaren.app.lib.common.model;

/**
 * The id of an item (e.g. "C01" for a book collection).
 */
public class Identifier
{
	/**
	 * Set once; an Identifier never changes after construction.
	 */
	private final String value;

	public Identifier(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}
