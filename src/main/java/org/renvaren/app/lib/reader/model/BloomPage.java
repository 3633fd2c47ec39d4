package org.renvaren.app.lib.reader.model;

import org.renvaren.app.lib.common.media.ImageLayout;
import org.renvaren.app.lib.common.util.StringUtils;

/**
 * A page or chapter of a book.
 */
public class BloomPage
{
	/**
	 * Fixed at construction. Books look pages up by this id, and getNumber parses it.
	 */
	private final String id;
	private String html;
	private String imageFile;
	private ImageLayout layout;
	private AudioClip audioClip;
	private final VerseLines paragraphs = new VerseLines();
	private final Notes notes = new Notes();
	/**
	 * Separate from html: this is the rendered body, while html is the page's own document.
	 */
	private String cachedHtml;

	public BloomPage(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * The page as a standalone HTML document.
	 */
	public String getHtml()
	{
		return html;
	}

	public void setHtml(String html)
	{
		this.html = html;
	}

	public boolean hasImageFile()
	{
		return imageFile != null;
	}

	public String getImageFileName()
	{
		return imageFile;
	}

	public void setImageFile(String imageFile)
	{
		this.imageFile = imageFile;
	}

	public boolean hasLayout()
	{
		return layout != null;
	}

	public ImageLayout getLayout()
	{
		return layout;
	}

	public void setLayout(ImageLayout layout)
	{
		this.layout = layout;
	}

	/**
	 * The page's audio, or null until the book attaches one.
	 */
	public AudioClip getAudioClip()
	{
		return audioClip;
	}

	public void setAudioClip(AudioClip audioClip)
	{
		this.audioClip = audioClip;
	}

	/**
	 * The page number, read from the id ("3" gives 3); 0 for the introduction.
	 */
	public int getNumber()
	{
		return StringUtils.parseNumber(id);
	}

	public String getNumberText()
	{
		return id;
	}

	public boolean isIntroduction()
	{
		// The introduction is the page whose id parses to 0.
		return getNumber() == 0;
	}

	/**
	 * The lines of a chapter's text.
	 */
	public VerseLines getParagraphs()
	{
		return paragraphs;
	}

	/**
	 * The notes gathered when the page was last rendered.
	 */
	public Notes getNotes()
	{
		return notes;
	}

	/**
	 * The text of the chapter's "cl" (chapter label) line, or null when it has none.
	 */
	public String getLabel()
	{
		for (Paragraph para : paragraphs)
		{
			// The first "cl" line wins.
			if (para.getMarker().equals("cl"))
				return para.getText();
		}
		return null;
	}

	/**
	 * The number of the last verse line ("" when there is none).
	 */
	public String getLastVerse()
	{
		String verse = "";
		for (Paragraph para : paragraphs)
		{
			// Scans every line, so the last "v" line wins.
			if (para.getMarker().equals("v"))
				verse = para.getNumber();
		}
		return verse;
	}

	/**
	 * True when the page has audio with timing references.
	 */
	public boolean hasAudioTimings()
	{
		// A clip with no references counts as having no timings.
		return audioClip != null && !audioClip.getTimings().isEmpty();
	}

	/**
	 * True for a page of an HTML (Bloom) book, which is given as a document.
	 */
	public boolean isHtmlPage()
	{
		// Any non-null html counts, including an empty string.
		return html != null;
	}

	/**
	 * The body HTML kept from an earlier rendering, or null.
	 */
	public String getCachedHtml()
	{
		return cachedHtml;
	}

	public void setCachedHtml(String cachedHtml)
	{
		this.cachedHtml = cachedHtml;
	}
}
