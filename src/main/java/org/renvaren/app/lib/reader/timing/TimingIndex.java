package org.renvaren.app.lib.reader.timing;

import java.util.ArrayList;

import org.renvaren.app.lib.common.util.StringUtils;

/**
 * Class for retrieving timing data from an index list.
 */
public class TimingIndex extends ArrayList<TimedEntry>
{
	/**
	 * Constructor
	 */
	public TimingIndex()
	{
	}

	/**
	 * Assumes entries are in ascending time order, since the scan stops at the first later entry.
	 * Returns 0 when the list is empty or every entry is later.
	 */
	public int findTimeAtOrBefore(int elapsedTime)
	{
		int time = 0;
		for (TimedEntry e : this)
		{
			if (e.getTime() > elapsedTime)
				break;
			time = e.getTime();
		}
		return time;
	}

	/**
	 * Scans the whole list, so the last case-insensitive match wins. Returns -1 when the key is
	 * absent.
	 */
	public int findTimeOfKey(String key)
	{
		int time = -1;
		for (TimedEntry e : this)
		{
			time = e.getKey().equalsIgnoreCase(key) ? e.getTime() : time;
		}
		return time;
	}

	/**
	 * Gets the key following the specified time in the list.
	 * @param elapsedTime the specified elapsed time
	 * @param mustBeWord whether the key must be a word
	 * @return the key
	 */
	public String findKeyAfter(int elapsedTime, boolean mustBeWord)
	{
		// Takes the first entry, in list order, strictly later than elapsedTime. Returns null when
		// none qualifies.
		String key = null;
		for (TimedEntry e : this)
		{
			if (e.getTime() > elapsedTime)
			{
				if (mustBeWord && !StringUtils.isWord(e.getKey()))
					continue;

				key = e.getKey();
				break;
			}

		}
		return key;
	}

	/**
	 * Add the specified entry to the list.
	 * @param key the specified key
	 * @param time the specified time
	 */
	public void addEntry(String key, int time)
	{
		this.add(new TimedEntry(key, time));
	}

	/**
	 * Check for containment of the specified key.
	 * @param key the specified key
	 * @return true if the key is in the list; otherwise false
	 */
	public boolean containsKey(String key)
	{
		for (TimedEntry e : this)
		{
			if (e.getKey().equalsIgnoreCase(key) == true)
				return true;
		}
		return false;
	}
}
