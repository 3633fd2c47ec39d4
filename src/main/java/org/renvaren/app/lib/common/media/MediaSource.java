package org.renvaren.app.lib.common.media;

/**
 * A place media files are read from.
 */
public class MediaSource
{
	/**
	 * Null until set.
	 */
	private String location;

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}
}
