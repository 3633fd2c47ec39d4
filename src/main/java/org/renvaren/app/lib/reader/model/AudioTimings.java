package org.renvaren.app.lib.reader.model;

import java.util.ArrayList;

/**
 * The timing references of an audio clip, in the order they were read.
 */
public class AudioTimings extends ArrayList<ScriptureReference>
{
	private boolean phraseLevel;
	private boolean sectionTimings;

	/**
	 * Called once after all references are added: notes whether any reference is at phrase
	 * level and whether any is a heading.
	 */
	public void finishLoading()
	{
		// Reset first, so calling again after more adds reflects the whole list. Both flags stay
		// false until this runs.
		phraseLevel = false;
		sectionTimings = false;
		for (ScriptureReference ref : this)
		{
			if (ref.getLevel() == ReferenceLevel.PHRASE_LEVEL)
				phraseLevel = true;
			else if (ref.getLevel() == ReferenceLevel.HEADING_LEVEL)
				sectionTimings = true;
		}
	}

	/**
	 * True when finishLoading found a phrase-level reference.
	 */
	public boolean isPhraseLevel()
	{
		return phraseLevel;
	}

	/**
	 * True when finishLoading found a heading reference.
	 */
	public boolean hasSectionTimings()
	{
		return sectionTimings;
	}

	/**
	 * The suffix of the phrase at this index in its verse: 0 gives "a", 1 gives "b"; a negative
	 * index gives "" (the verse itself).
	 */
	public static String phraseSuffix(int index)
	{
		// Only 0 to 25 give letters: 2 gives "c", and 26 gives "{".
		return (index < 0) ? "" : Character.toString((char) ('a' + index));
	}

	/**
	 * The index of the first verse or phrase reference at or after fromIndex whose text is the block
	 * key and whose phrase is the suffix; -1 when there is none.
	 */
	public int indexOf(String blockKey, String phraseSuffix, int fromIndex)
	{
		// A negative fromIndex searches from the start. Headings are skipped, so a heading never
		// matches a verse key.
		for (int i = Math.max(fromIndex, 0); i < size(); i++)
		{
			ScriptureReference ref = get(i);
			if (ref.getLevel() != ReferenceLevel.HEADING_LEVEL && ref.getText().equals(blockKey) && ref.getPhrase().equals(phraseSuffix))
				return i;
		}
		return -1;
	}

	/**
	 * The reference at the index, or null when the index is outside the list.
	 */
	public ScriptureReference getPhrase(int index)
	{
		return (index >= 0 && index < size()) ? get(index) : null;
	}

	/**
	 * The reference whose label is the key (e.g. "3a", "3", "s1"), else the first verse or phrase
	 * reference whose text is the key (e.g. verse "3" of phrases "3a", "3b"); null when none.
	 */
	public ScriptureReference findPhrase(String key)
	{
		for (ScriptureReference ref : this)
		{
			// References at level NONE never match. A label match anywhere beats a text match, so
			// "3" finds a whole-verse "3" before the phrase "3a".
			if (ref.getLevel() != ReferenceLevel.NONE && ref.label().equals(key))
				return ref;
		}
		for (ScriptureReference ref : this)
		{
			// Only reached when no label matched. It then takes the first phrase or verse of that
			// verse in list order.
			if ((ref.getLevel() == ReferenceLevel.PHRASE_LEVEL || ref.getLevel() == ReferenceLevel.VERSE_LEVEL) && ref.getText().equals(key))
				return ref;
		}
		return null;
	}

	/**
	 * True when there is a reference for the verse with this phrase suffix ("" for the whole verse).
	 */
	public boolean hasPhrase(String verse, String phraseSuffix)
	{
		// Searches the whole list, from the start.
		return indexOf(verse, phraseSuffix, 0) >= 0;
	}
}
