package org.renvaren.app.lib.reader.model;

import org.renvaren.app.lib.common.util.StringUtils;

/**
 * One line of a chapter: its marker (such as "p", "v", "s1", "tr"), its number (the verse or
 * chapter number, or "" for none) and its text.
 */
public class Paragraph
{
	private String marker;
	private String number;
	private String text;

	public Paragraph(String marker, String number, String text)
	{
		this.marker = marker;
		this.number = number;
		this.text = text;
	}

	public Paragraph(Paragraph other)
	{
		// Copies the three fields; the String objects themselves are shared, since strings cannot
		// change.
		this(other.marker, other.number, other.text);
	}

	public String getMarker()
	{
		return marker;
	}

	public String getNumber()
	{
		return number;
	}

	public String getText()
	{
		return text;
	}

	public boolean hasText()
	{
		return StringUtils.isNotEmpty(text);
	}
}
