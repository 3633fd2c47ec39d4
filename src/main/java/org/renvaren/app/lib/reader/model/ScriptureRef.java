package org.renvaren.app.lib.reader.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The target of a scripture reference link: a book, a chapter and optionally a verse or verse
 * range, possibly ending in a later chapter. Verse numbers are 0 when absent.
 */
public class ScriptureRef
{
	private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");

	private String bookId;
	private int chapter;
	private int verse;
	private int endChapter;
	private int endVerse;

	/**
	 * The verse may be "" (the whole chapter), "16", or a range "16-18" (or with an en dash).
	 */
	public ScriptureRef(String bookId, int chapter, String verse)
	{
		this.bookId = bookId;
		this.chapter = chapter;
		// The end chapter starts equal to the chapter, so isChapterRange() stays false until
		// setEndChapter raises it.
		this.endChapter = chapter;
		// Only digit runs count, so any separator works. "16-18" gives 16 and 18, "16" leaves
		// endVerse 0, and "" leaves both at 0. A third number is ignored.
		Matcher mat = NUMBER_PATTERN.matcher(verse);
		if (mat.find())
		{
			// A digit run too long for an int makes parseInt throw NumberFormatException.
			this.verse = Integer.parseInt(mat.group());
			if (mat.find())
				this.endVerse = Integer.parseInt(mat.group());
		}
	}

	public String getBookId()
	{
		return bookId;
	}

	public int getChapter()
	{
		return chapter;
	}

	public int getVerse()
	{
		return verse;
	}

	public boolean hasVerse()
	{
		return verse > 0;
	}

	public int getEndChapter()
	{
		return endChapter;
	}

	public void setEndChapter(int endChapter)
	{
		this.endChapter = endChapter;
	}

	public int getEndVerse()
	{
		return endVerse;
	}

	public void setEndVerse(String endVerse)
	{
		Matcher mat = NUMBER_PATTERN.matcher(endVerse);
		this.endVerse = (mat.find() ? Integer.parseInt(mat.group()) : 0);
	}

	/**
	 * True when the reference ends in a later chapter than it starts.
	 */
	public boolean isChapterRange()
	{
		return endChapter > chapter;
	}
}
