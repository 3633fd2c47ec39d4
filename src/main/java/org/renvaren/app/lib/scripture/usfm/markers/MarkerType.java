package org.renvaren.app.lib.scripture.usfm.markers;

/**
 * The kind of a marker defined in the app definition.
 */
public enum MarkerType
{
	CHARACTER_STYLE,
	PARAGRAPH_STYLE,
	OTHER;

	/**
	 * The type written as in the app definition ("character-style", "paragraph-style", any case);
	 * OTHER for any other value.
	 */
	public static MarkerType fromString(String value)
	{
		for (MarkerType type : values())
		{
			// "paragraph-style" matches PARAGRAPH_STYLE and "other" matches OTHER; null or unknown
			// values also give OTHER, never null.
			if (type.name().replace('_', '-').equalsIgnoreCase(value))
				return type;
		}
		return OTHER;
	}
}
