package org.renvaren.app.lib.common;

import org.renvaren.app.lib.common.media.MediaSource;
import org.renvaren.app.lib.stylesheet.Settings;

/**
 * What an app definition file fills: the app's title, its settings (with styles) and its general
 * media source.
 */
public abstract class AppDefinition
{
	/**
	 * The same Settings and MediaSource objects are kept for the object's whole life; callers
	 * change them in place.
	 */
	private final Settings config = new Settings();
	private final MediaSource mediaSource = new MediaSource();
	/**
	 * Starts as "" rather than null.
	 */
	private String title = "";

	/**
	 * The app's settings.
	 */
	public Settings getAppConfig()
	{
		return config;
	}

	/**
	 * The source media files are read from unless a more specific source is given.
	 */
	public MediaSource getMediaSource()
	{
		return mediaSource;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
}
