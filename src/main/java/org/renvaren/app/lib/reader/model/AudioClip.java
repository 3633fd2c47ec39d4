package org.renvaren.app.lib.reader.model;

import org.renvaren.app.lib.common.model.AudioSource;
import org.renvaren.app.lib.common.util.StringUtils;

/**
 * The audio of a page or chapter: its narration file, its background file and the timing
 * references into the narration.
 */
public class AudioClip
{
	/**
	 * Both files are created here and never replaced, so they are never null. An unset file has an
	 * empty or null filename.
	 */
	private final AudioSource narrationFile = new AudioSource();
	private final AudioSource backgroundFile = new AudioSource();
	private final AudioTimings timings = new AudioTimings();
	private String duration;
	private PlaybackMode playbackMode;
	private String timingFilename;

	/**
	 * Adds a reference from start to end (times as written in the label line) and returns it.
	 */
	public ScriptureReference addReference(String start, String end)
	{
		// The times are kept as strings, exactly as written.
		ScriptureReference ref = new ScriptureReference(start, end);
		timings.add(ref);
		return ref;
	}

	public AudioTimings getTimings()
	{
		return timings;
	}

	public AudioSource getNarrationFile()
	{
		return narrationFile;
	}

	public AudioSource getBackgroundFile()
	{
		return backgroundFile;
	}

	/**
	 * True when the clip names a narration file.
	 */
	public boolean hasFile()
	{
		// Only the narration file counts. A clip with just a background file returns false.
		return StringUtils.isNotEmpty(narrationFile.getFilename());
	}

	/**
	 * The narration file.
	 */
	public AudioSource getFile()
	{
		// The same object as getNarrationFile.
		return narrationFile;
	}

	public String getDuration()
	{
		return duration;
	}

	public void setDuration(String duration)
	{
		this.duration = duration;
	}

	/**
	 * A volume written as a number (e.g. "0.5"); 0 when it is not a number.
	 */
	public double parseVolume(String volume)
	{
		try
		{
			// volume must not be null, as trim would throw and only NumberFormatException is
			// caught. " 0.5 " gives 0.5 and "loud" gives 0. No range is checked: "2" gives 2.0 and
			// "NaN" gives NaN.
			return Double.parseDouble(volume.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public PlaybackMode getPlaybackMode()
	{
		return playbackMode;
	}

	public void setPlaybackMode(PlaybackMode playbackMode)
	{
		this.playbackMode = playbackMode;
	}

	/**
	 * The file of the clip's timing labels, as named in the app definition.
	 */
	public String getTimingFilename()
	{
		return timingFilename;
	}

	public void setTimingFilename(String timingFilename)
	{
		this.timingFilename = timingFilename;
	}
}
