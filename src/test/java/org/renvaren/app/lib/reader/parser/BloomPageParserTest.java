/*
 * Feeds small Bloom HTML books, built from the string pieces below, through
 * BloomPageParser.parsePages and checks the pages that end up as the book's chapters. Each test
 * joins HEAD, a run of page divs and the closing tags, so the parser sees a whole document. The
 * asserts cover which pages are kept, how each page's HTML is rebuilt, and what image, layout and
 * audio data each page takes from its own markup.
 */
package org.renvaren.app.lib.reader.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.renvaren.app.lib.common.media.MediaSource;
import org.renvaren.app.lib.reader.model.AudioClip;
import org.renvaren.app.lib.reader.model.BloomBook;
import org.renvaren.app.lib.reader.model.BloomPage;
import org.renvaren.app.lib.reader.model.PageType;
import org.renvaren.app.lib.reader.model.PlaybackMode;

public class BloomPageParserTest
{
	/**
	 * isBloomBook accepts this head because of its BloomFormatVersion meta tag; a bare html
	 * element is rejected.
	 */
	private static final String HEAD = "<html><head><meta name=\"BloomFormatVersion\"></head><body>\n";
	/**
	 * The file name comes from the url(...) in the style, and data-duration ends up on the page's
	 * audio clip rather than on its layout.
	 */
	private static final String IMAGE = "<div class=\"bloom-backgroundImage\" style=\"background-image: url('a.jpg')\""
		+ " data-initialrect=\"0 0 1 1\" data-finalrect=\"0 0 .5 .5\" data-duration=\"4\"></div>";
	private static final String SENTENCES = "<span class=\"audio-sentence\" id=\"s1\">One.</span>"
		+ "<span class=\"audio-sentence\" id=\"s2\">Two.</span>";
	/**
	 * The music folder is dropped from the file name, and the 0.5 volume is stored as 50.
	 */
	private static final String MUSIC = " data-backgroundaudio=\"music/song.mp3\" data-backgroundaudiovolume=\"0.5\"";

	/**
	 * The class always starts with bloom-page, and cls adds a marker such as cover or
	 * bloom-backMatter; attrs must begin with a space, as MUSIC does.
	 */
	private static String page(String cls, String attrs, String body)
	{
		return "<div class=\"bloom-page " + cls + "\"" + attrs + ">" + body + "</div>\n";
	}

	private static List<BloomPage> parse(BloomBook book, String... pages)
	{
		MediaSource mediaSource = new MediaSource();
		mediaSource.setLocation("loc");
		new BloomPageParser(book).parsePages(HEAD + String.join("", pages) + "</body></html>", mediaSource);
		return book.getChapters();
	}

	@Test
	public void splitsBookIntoPages()
	{
		BloomBook book = new BloomBook();
		List<BloomPage> pages = parse(book, page("cover", "", "C"), page("", "", IMAGE), page("", "", SENTENCES),
			page("", MUSIC, "M"), page("bloom-backMatter", "", "End"));
		assertTrue(BloomPageParser.isBloomBook(HEAD));
		// Of the five pages, the cover and the back-matter page are dropped, leaving the image,
		// sentence and music pages.
		assertEquals(3, pages.size());
		assertEquals(PageType.PICTURE_STORY, book.getType());
		BloomPage p1 = pages.get(0);
		// Ids are counted from 1 over the kept pages only.
		assertEquals("1", p1.getId());
		// Each page holds a whole HTML document, with the parser's own line breaks after the html
		// and head elements.
		assertTrue(p1.getHtml().startsWith("<html>\n<head><meta name=\"BloomFormatVersion\"></head>\n<body>\n"));
		assertEquals("a.jpg", p1.getImageFileName());
		assertEquals("0 0 1 1", p1.getLayout().getInitialRect());
		assertEquals("0 0 .5 .5", p1.getLayout().getFinalRect());
		assertEquals("4", p1.getAudioClip().getDuration());
		AudioClip a2 = pages.get(1).getAudioClip();
		// With sentences s1 and s2 on the page, the narration file is named from s2 plus .mp3.
		assertEquals("s2.mp3", a2.getNarrationFile().getFilename());
		assertEquals("loc", a2.getNarrationFile().getLocation());
		AudioClip a3 = pages.get(2).getAudioClip();
		assertEquals("song.mp3", a3.getBackgroundFile().getFilename());
		assertEquals(50, a3.getBackgroundFile().getVolume());
		assertEquals(PlaybackMode.PLAY_FILE, a3.getPlaybackMode());
		assertFalse(BloomPageParser.isBloomBook("<html></html>"));
	}

	@Test
	public void dropsFrontAndBackMatterAndRunsLastPageToEnd()
	{
		List<BloomPage> pages = parse(new BloomBook(), page("cover", "", "C"), page("titlePage", "", "T"),
			page("", "", "A"), page("bloom-backMatter", "", "End"), page("", "", "B"), "<p>tail</p>");
		// The cover and title page go as front matter, and the back-matter page goes, yet page B
		// after it is still kept.
		assertEquals(2, pages.size());
		assertTrue(pages.get(0).getHtml().contains(">A</div"));
		assertFalse(pages.get(0).getHtml().contains("End"));
		String last = pages.get(1).getHtml();
		assertEquals("2", pages.get(1).getId());
		// Text after the last page div runs into the last page, up to the closing body.
		assertTrue(last.contains(">B</div>\n<p>tail</p>"));
		// The closing tags appear only once in the rebuilt page.
		assertEquals(last.indexOf("</body>"), last.lastIndexOf("</body>"));
		assertTrue(last.endsWith("</body>\n</html>"));
	}

	@Test
	public void pageStateDoesNotLeak()
	{
		String finalOnly = "<div class=\"bloom-backgroundImage\" data-finalrect=\"1 1 1 1\"></div>";
		// The second page follows one that set music, image, layout and narration, so any value
		// not reset per page would show up on it.
		List<BloomPage> pages = parse(new BloomBook(), page("", MUSIC, IMAGE + SENTENCES), page("", "", finalOnly));
		BloomPage p2 = pages.get(1);
		assertFalse(p2.hasImageFile());
		// A final rect alone gives no layout, and without a background-image url there is no image
		// file.
		assertFalse(p2.hasLayout());
		AudioClip a2 = p2.getAudioClip();
		assertNull(a2.getNarrationFile().getFilename());
		assertNull(a2.getBackgroundFile().getFilename());
		assertNull(a2.getDuration());
		assertEquals(PlaybackMode.CONTINUE_FROM_PREVIOUS, a2.getPlaybackMode());
	}

	@Test
	public void audioImageAndLayoutAreSetOncePerPage()
	{
		BloomBook book = new BloomBook();
		parse(book, page("", "", IMAGE + SENTENCES));
		AudioClip first = book.getChapters().get(0).getAudioClip();
		String other = IMAGE.replace("a.jpg", "b.jpg") + "<span class=\"audio-sentence\" id=\"s9\">X</span>";
		// Parsing again into the same book leaves one page with the new HTML, but it keeps the
		// first run's audio clip and image.
		List<BloomPage> pages = parse(book, page("", "", other));
		assertEquals(1, pages.size());
		assertTrue(pages.get(0).getHtml().contains("s9"));
		assertEquals(first, pages.get(0).getAudioClip());
		assertEquals("s2.mp3", first.getNarrationFile().getFilename());
		assertEquals("a.jpg", pages.get(0).getImageFileName());
	}
}
