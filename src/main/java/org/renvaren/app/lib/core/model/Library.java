package org.renvaren.app.lib.core.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.model.AudioSource;
import org.renvaren.app.lib.core.config.LayoutMode;
import org.renvaren.app.lib.core.layout.LayoutSelection;
import org.renvaren.app.lib.reader.model.BloomBook;
import org.renvaren.app.lib.reader.model.Publication;
import org.renvaren.app.lib.reader.model.ScriptureRef;
import org.renvaren.app.lib.stylesheet.Settings;

/**
 * An app's library: its book collections, settings, display settings, contents and audio
 * sources.
 */
public class Library extends AppDefinition
{
	private final List<Publication> bookCollections = new ArrayList<Publication>();
	private final Display display = new Display();
	private final Contents contents = new Contents();
	private final Map<String, AudioSource> audioSources = new HashMap<String, AudioSource>();
	private boolean chapterAudioPreset = false;

	/**
	 * The app's settings (the same object as getAppConfig()).
	 */
	public Settings getConfig()
	{
		return getAppConfig();
	}

	public Display getDisplay()
	{
		return display;
	}

	public Contents getContents()
	{
		return contents;
	}

	public List<Publication> getBookCollections()
	{
		return bookCollections;
	}

	/**
	 * The book collection with this id or display name; null when there is none.
	 */
	public Publication getBookCollection(String idOrName)
	{
		for (Publication collection : bookCollections)
		{
			// Each collection is tested against both id and name, and the first match in list
			// order wins. A null idOrName matches nothing.
			if (collection.getId().getValue().equals(idOrName) || collection.getName().getValue().equals(idOrName))
				return collection;
		}
		return null;
	}

	/**
	 * Adds a book collection with the next id (C01, C02, ...) and returns it.
	 */
	public Publication addBookCollection()
	{
		// %02d pads to at least two digits: the first collection is C01, the ninth C09 and the
		// hundredth C100.
		Publication collection = new Publication(String.format("C%02d", bookCollections.size() + 1), display.getSettings());
		bookCollections.add(collection);
		return collection;
	}

	/**
	 * True when the chapter audio is given in full and must not be filled in for each chapter.
	 */
	public boolean isChapterAudioPreset()
	{
		return chapterAudioPreset;
	}

	public void setChapterAudioPreset(boolean chapterAudioPreset)
	{
		this.chapterAudioPreset = chapterAudioPreset;
	}

	/**
	 * The audio source with this id, added when there is none.
	 */
	public AudioSource getAudioSource(String id)
	{
		// A missing id adds an empty source, so this never returns null and each new id adds an
		// entry.
		AudioSource source = audioSources.get(id);
		if (source == null)
		{
			source = new AudioSource();
			audioSources.put(id, source);
		}
		return source;
	}

	/**
	 * The first book collection, or null when there is none.
	 */
	public Publication getDefaultPublication()
	{
		return bookCollections.isEmpty() ? null : bookCollections.get(0);
	}

	/**
	 * The book collection that holds the book, or null.
	 */
	public Publication getPublication(BloomBook book)
	{
		for (Publication collection : bookCollections)
		{
			if (collection.getBooks().contains(book))
				return collection;
		}
		return null;
	}

	/**
	 * The collections of the verse-by-verse layout, in their order (the main one first).
	 */
	public List<Publication> getParallelPublications()
	{
		List<Publication> collections = new ArrayList<Publication>();
		// An entry whose id names no collection is skipped, so the result can be shorter than the
		// layout's list.
		for (LayoutSelection.Entry entry : getConfig().getLayouts().getSelection(LayoutMode.VERSE_BY_VERSE).getCollections())
		{
			Publication collection = getBookCollection(entry.getId());
			if (collection != null)
				collections.add(collection);
		}
		return collections;
	}

	/**
	 * The reference as shown in the collection, e.g. "John 3:16-18" or "John 3:16-4:2", with the
	 * collection's book name and separators.
	 */
	public String getReferenceText(Publication collection, ScriptureRef ref)
	{
		BloomBook book = collection.getBook(ref.getBookId());
		// Falls back to the book code when the collection lacks the book or the book has no name.
		String name = (book != null && book.getName() != null) ? book.getName() : ref.getBookId();
		String verseSeparator = collection.getProperties().getString("ref-chapter-verse-separator");
		String rangeSeparator = collection.getProperties().getString("ref-verse-range-separator");
		// With ":" and "-": chapter 3, verse 16 and end verse 18 give "John 3:16-18". A chapter
		// range to 4 with end verse 2 gives "John 3:16-4:2". With no end verse it gives "John
		// 3:16-4". An end verse of 0 or less means no end verse.
		StringBuilder sb = new StringBuilder(name).append(' ').append(ref.getChapter());
		if (ref.hasVerse())
			sb.append(verseSeparator).append(ref.getVerse());
		if (ref.isChapterRange())
		{
			sb.append(rangeSeparator).append(ref.getEndChapter());
			if (ref.getEndVerse() > 0)
				sb.append(verseSeparator).append(ref.getEndVerse());
		}
		else if (ref.getEndVerse() > 0)
			sb.append(rangeSeparator).append(ref.getEndVerse());
		return sb.toString();
	}
}
