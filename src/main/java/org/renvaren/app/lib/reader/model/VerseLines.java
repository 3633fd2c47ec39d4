package org.renvaren.app.lib.reader.model;

import java.util.ArrayList;

/**
 * The paragraphs of a chapter, an introduction, a glossary entry or a reference popup, in order.
 */
public class VerseLines extends ArrayList<Paragraph>
{
	private static final long serialVersionUID = 1L;

	/**
	 * True when any line is a verse ("v") line.
	 */
	public boolean hasVerses()
	{
		for (Paragraph para : this)
		{
			// The match is exact and case-sensitive, so only "v" counts, and every paragraph needs
			// a non-null marker.
			if (para.getMarker().equals("v"))
				return true;
		}
		return false;
	}
}
