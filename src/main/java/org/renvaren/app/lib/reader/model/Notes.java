package org.renvaren.app.lib.reader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The notes gathered while a chapter is rendered: footnotes, endnotes, cross references, glossary
 * entry indexes, linked scripture references and images. Each add returns the item's position,
 * which the callers put into their link ids.
 */
public class Notes
{
	private List<Footnote> footnotes = new ArrayList<Footnote>();
	private List<Footnote> endnotes = new ArrayList<Footnote>();
	private List<CrossReference> crossRefs = new ArrayList<CrossReference>();
	private List<Integer> glossaryRefs = new ArrayList<Integer>();
	private References references = new References();
	private List<String> images = new ArrayList<String>();

	/**
	 * The scripture references linked from a chapter ("R-" + index).
	 */
	public static class References extends ArrayList<ScriptureRef>
	{
		private static final long serialVersionUID = 1L;

		public int addReference(ScriptureRef ref)
		{
			// Returns the new reference's position, so the first one gets 0 and the link id "R-0".
			add(ref);
			return size() - 1;
		}
	}

	public void clear()
	{
		// Every list is emptied, so the next chapter's positions start again at 0.
		footnotes.clear();
		endnotes.clear();
		crossRefs.clear();
		glossaryRefs.clear();
		references.clear();
		images.clear();
	}

	public List<Footnote> getFootnotes()
	{
		return footnotes;
	}

	public List<Footnote> getEndnotes()
	{
		return endnotes;
	}

	public List<CrossReference> getCrossRefs()
	{
		return crossRefs;
	}

	public List<Integer> getGlossaryRefs()
	{
		return glossaryRefs;
	}

	public References getReferences()
	{
		return references;
	}

	public boolean hasEndnotes()
	{
		return !endnotes.isEmpty();
	}

	public boolean hasNotes()
	{
		// Glossary refs, scripture references and images do not count as notes here.
		return !footnotes.isEmpty() || !endnotes.isEmpty() || !crossRefs.isEmpty();
	}

	public boolean hasGlossaryRefs()
	{
		return !glossaryRefs.isEmpty();
	}

	public int addFootnote(String caller, String text, BloomBook book)
	{
		footnotes.add(new Footnote(caller, text, book));
		// Positions count from 0, and footnotes and endnotes are numbered separately.
		return footnotes.size() - 1;
	}

	public int addEndnote(String caller, String text, BloomBook book)
	{
		endnotes.add(new Footnote(caller, text, book));
		return endnotes.size() - 1;
	}

	public int addCrossRef(String text, BloomBook book)
	{
		crossRefs.add(new CrossReference(text, book));
		return crossRefs.size() - 1;
	}

	/**
	 * A glossary entry is recorded once, however often the chapter links to it.
	 */
	public void addGlossaryRef(int entryIndex)
	{
		// The int is boxed, so contains compares values, and the list keeps the order in which
		// entries were first linked.
		if (!glossaryRefs.contains(entryIndex))
			glossaryRefs.add(entryIndex);
	}

	public int addImage(String imagePath)
	{
		images.add(imagePath);
		return images.size() - 1;
	}
}
