package org.renvaren.app.lib.common.model;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.util.StringUtils;

/**
 * An audio file: its name, the location it is found in and its volume.
 */
public class AudioSource
{
	/**
	 * Null until set; getPath and callers that test it for null depend on this.
	 */
	private String filename;
	private String location;
	/**
	 * Volume and length stay 0 until set.
	 */
	private int volume;
	private int length;
	private final List<String> filenames = new ArrayList<String>();
	private final List<String> obfuscatedFilenames = new ArrayList<String>();

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	/**
	 * The file name within its location ("location/name"), or the bare name when there is no location.
	 */
	public String getPath()
	{
		// For example, location "audio" and filename "a.mp3" give "audio/a.mp3"; a null filename
		// gives "audio/null", or null when there is no location.
		return StringUtils.isEmpty(location) ? filename : location + "/" + filename;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	/**
	 * The length of the audio as given in the app definition (0 when not given).
	 */
	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	/**
	 * Adds a file name of a collection-level source, to the obfuscated names (e.g. an obf key)
	 * or to the plain names; a null name adds nothing.
	 */
	public void addFilename(String name, boolean isObfuscated)
	{
		if (name != null)
			(isObfuscated ? obfuscatedFilenames : filenames).add(name);
	}

	/**
	 * The file names added as obfuscated, or as plain.
	 */
	public List<String> getFilenames(boolean obfuscated)
	{
		// Returns the list itself, so changes to it change this source.
		return obfuscated ? obfuscatedFilenames : filenames;
	}
}
