package org.renvaren.app.lib.common.model;

/**
 * Who provides an app's audio.
 */
public enum AudioProvider
{
	NONE,
	FCBH;

	/**
	 * The provider written as in the app definition ("fcbh", any case); NONE for any other value.
	 */
	public static AudioProvider fromString(String value)
	{
		for (AudioProvider provider : values())
		{
			// A null value matches no name, so it gives NONE.
			if (provider.name().equalsIgnoreCase(value))
				return provider;
		}
		return NONE;
	}
}
