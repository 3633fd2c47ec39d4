package org.renvaren.app.lib.reader.timing;

/**
 * A key and the time it starts at.
 */
public class TimedEntry
{
	private final String key;
	/**
	 * Both fields are final, so an entry never changes once built.
	 */
	private final int time;

	public TimedEntry(String key, int time)
	{
		this.key = key;
		this.time = time;
	}

	public String getKey()
	{
		return key;
	}

	public int getTime()
	{
		return time;
	}
}
