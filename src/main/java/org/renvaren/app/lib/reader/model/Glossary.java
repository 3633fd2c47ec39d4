package org.renvaren.app.lib.reader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The glossary of a book collection, filled while its glossary book is rendered: each \k keyword
 * gets an entry, found again by its keyword or by its position.
 */
public class Glossary
{
	/**
	 * Entries stay in the order they were first met, and only clear() moves them, so stored
	 * indexes stay valid until it is called.
	 */
	private List<GlossaryEntry> entries = new ArrayList<GlossaryEntry>();

	/**
	 * Returns the entry for the keyword, adding a new one when there is none yet.
	 */
	public GlossaryEntry findEntry(String keyword)
	{
		// Keywords match exactly, case included, so "Grace" and "grace" become two entries.
		int index = indexOf(keyword);
		if (index >= 0)
			return entries.get(index);

		GlossaryEntry entry = new GlossaryEntry(keyword);
		entries.add(entry);
		return entry;
	}

	public GlossaryEntry getEntry(int index)
	{
		return entries.get(index);
	}

	public int indexOf(String lemma)
	{
		for (int i = 0; i < entries.size(); i++)
		{
			if (entries.get(i).getKeyword().equals(lemma))
				return i;
		}
		return -1;
	}

	public boolean isEmpty()
	{
		return entries.isEmpty();
	}

	public void clear()
	{
		entries.clear();
	}
}
