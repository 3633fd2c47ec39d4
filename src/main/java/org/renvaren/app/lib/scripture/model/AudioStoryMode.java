package org.renvaren.app.lib.scripture.model;

/**
 * How an audio story book plays its audio.
 */
public enum AudioStoryMode
{
	NONE,
	SINGLE_FILE;

	/**
	 * The mode written as in the app definition ("single-file", any case); NONE
	 * for any other value.
	 */
	public static AudioStoryMode fromString(String value)
	{
		for (AudioStoryMode mode : values())
		{
			// "single-file" matches SINGLE_FILE and "none" matches NONE; null or any other value
			// also falls back to NONE.
			if (mode.name().replace('_', '-').equalsIgnoreCase(value))
				return mode;
		}
		return NONE;
	}
}
