package org.renvaren.app.lib.common.model;

/**
 * An audio setting: who provides the audio and the source it is found in.
 */
public class AudioSetting
{
	/**
	 * Both fields are set once; src may be null, which getDefaultSrc turns into "".
	 */
	private final AudioProvider provider;
	private final String src;

	public AudioSetting(AudioProvider provider, String src)
	{
		this.provider = provider;
		this.src = src;
	}

	public AudioProvider getProvider()
	{
		return provider;
	}

	public String getSrc()
	{
		return src;
	}
}
