package org.renvaren.app.lib.scripture.layout;

/**
 * The role of a book collection in a layout.
 */
public enum LayoutCollectionType
{
	MAIN;

	/**
	 * The type written as in the app definition ("main", any case); null for any other value.
	 */
	public static LayoutCollectionType fromString(String value)
	{
		for (LayoutCollectionType type : values())
		{
			// No name has an underscore, so only "main" in any case matches, and null gives null.
			if (type.name().equalsIgnoreCase(value))
				return type;
		}
		return null;
	}
}
