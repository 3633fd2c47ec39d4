package org.renvaren.app.lib.reader.model;

/**
 * How a clip's background audio plays.
 */
public enum PlaybackMode
{
	PLAY_FILE,
	CONTINUE_FROM_PREVIOUS;

	/**
	 * The mode written as in the app definition ("play-file", "continue-from-previous", any
	 * case); null for any other value.
	 */
	public static PlaybackMode fromString(String value)
	{
		for (PlaybackMode mode : values())
		{
			// Underscores become hyphens, so PLAY_FILE matches "play-file". A null value matches
			// nothing and gives null.
			if (mode.name().replace('_', '-').equalsIgnoreCase(value))
				return mode;
		}
		return null;
	}
}
