package org.renvaren.app.lib.common.model;

import java.util.ArrayList;

/**
 * The files of a book, in order.
 */
public class FileList extends ArrayList<FileEntry>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Adds an entry for the file name and returns it.
	 */
	public FileEntry add(String name)
	{
		// Duplicate names are not checked, so a second entry with the same name is added alongside
		// the first.
		FileEntry entry = new FileEntry(name);
		add(entry);
		return entry;
	}

	/**
	 * The entry of that file name, or null.
	 */
	public FileEntry find(String name)
	{
		for (FileEntry entry : this)
		{
			// Compares names exactly, with case, and returns the first match.
			if (entry.getName().equals(name))
				return entry;
		}
		return null;
	}
}
