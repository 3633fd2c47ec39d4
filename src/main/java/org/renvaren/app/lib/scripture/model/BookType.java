package org.renvaren.app.lib.scripture.model;

/**
 * The kind of a book.
 */
public enum BookType
{
	DEFAULT,
	AUDIO_STORY;

	/**
	 * The type written as in the app definition ("audio-story", any case); DEFAULT for any other
	 * value.
	 */
	public static BookType fromString(String value)
	{
		for (BookType type : values())
		{
			// "audio-story" in any case gives AUDIO_STORY; null, "" or any other value gives
			// DEFAULT, never null.
			if (type.name().replace('_', '-').equalsIgnoreCase(value))
				return type;
		}
		return DEFAULT;
	}
}
