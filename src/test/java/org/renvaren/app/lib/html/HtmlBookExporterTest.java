/*
 * Exercises HtmlBookExporter's public methods on a small book built in setUp: chapter 1 of GEN,
 * with a footnote in verse 1 and a cross reference in verse 2. The chapter page is rendered as
 * APP, HTML and EPUB to check each type's link forms. Other tests cover layouts, parsed pages,
 * popups and the smaller helpers, plus audio phrase splitting and empty verses. Some tests rely on
 * renderPage having run first, because it fills the chapter's Notes that the popup methods read.
 */
package org.renvaren.app.lib.html;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.renvaren.app.lib.common.output.OutputType;
import org.renvaren.app.lib.core.config.LayoutMode;
import org.renvaren.app.lib.core.model.Library;
import org.renvaren.app.lib.reader.model.BloomBook;
import org.renvaren.app.lib.reader.model.BloomPage;
import org.renvaren.app.lib.reader.model.Notes;
import org.renvaren.app.lib.reader.model.Paragraph;
import org.renvaren.app.lib.reader.model.Publication;
import org.renvaren.app.lib.reader.model.ScriptureRef;
import org.renvaren.app.lib.reader.parser.BloomPageParser;
import org.renvaren.app.lib.reader.parser.ReferenceLineParser;
import org.renvaren.app.lib.stylesheet.ScriptureStyles;
import org.xml.sax.InputSource;

/**
 * The exporter's public methods on a small book built in code, and the phrase and empty-verse rules.
 */
public class HtmlBookExporterTest
{
	private Library library;
	private Publication pub;
	private BloomBook book;
	private BloomPage chapter;

	/** Adds lines given as marker, number, text, marker, number, text, ... */
	private static void add(BloomPage page, String... fields)
	{
		for (int i = 0; i < fields.length; i += 3)
			page.getParagraphs().add(new Paragraph(fields[i], fields[i + 1], fields[i + 2]));
	}

	@Before
	public void setUp()
	{
		library = new Library();
		ScriptureStyles.applyStyles(library.getConfig());
		// show-illustrations is on as well, so pages that carry images keep them.
		for (String feature : new String[] {"show-verse-numbers", "show-footnotes", "show-cross-refs", "show-illustrations"})
			library.getConfig().setFeature(feature, "true");
		pub = library.addBookCollection();
		pub.getProperties().put("show-scripture-refs", "true");
		// Unlike the rules test, the separators are set on the collection's own properties.
		pub.getProperties().put("ref-chapter-verse-separator", ":");
		pub.getProperties().put("ref-verse-range-separator", "-");
		book = pub.addBook("GEN");
		book.setName("Genesis");
		chapter = book.getPage(1);
		// Paragraph order matters: index 3 is the v 2 line, which
		// referencePopupHoldsTheVersesOfTheRange inserts before and
		// emptyVersesAreHiddenOnlyWhenAsked replaces.
		add(chapter, "c", "1", "", "p", "", "", "v", "1", "In the beginning\\f + \\ft Or, first\\f* God created.",
			"v", "2", "The earth\\x + \\xt Gen 1:1\\x* was empty.", "v", "3", "God said.");
	}

	private HtmlBookExporter exporter(OutputType type)
	{
		return new HtmlBookExporter(library, type);
	}

	@Test
	public void chapterPageTakesEachOutputTypesLinkForms() throws Exception
	{
		// APP output links verses, footnotes and cross references by ids such as V-1, F-0 and X-0;
		// the callers run a, b across both kinds of note.
		String app = exporter(OutputType.APP).renderPage(pub, book, chapter);
		assertTrue(app.contains("<a href=\"V-1\" class=\"verse-link\"><span class=\"v\">1</span></a>"));
		assertTrue(app.contains("<span class=\"footnote\"><a href=\"F-0\"><sup>a</sup></a></span> God created."));
		assertTrue(app.contains("<a href=\"X-0\"><sup>b</sup></a>"));
		// renderPage stores each note in the chapter's Notes; the footnote keeps its \ft marker
		// but loses the \f markers and the "+" caller.
		assertEquals("\\ft Or, first", chapter.getNotes().getFootnotes().get(0).getText());

		// HTML output anchors verses with id attributes and puts the cross-reference content in a
		// quoted key-value map, escaped for a string.
		String html = exporter(OutputType.HTML).renderPage(pub, book, chapter);
		assertTrue(html.contains("<a id=\"v2\"></a>"));
		assertTrue(html.contains("<span class=\"footnote selectable\" id=\"F-0\"><sup>a</sup></span>"));
		assertTrue(html.contains("<span id=\"book-selector\">&nbsp;&nbsp;Genesis&nbsp;&nbsp;</span>"));
		assertTrue(html.contains("\"X-0\": \"<span class=\\\"xt\\\">Gen 1:1</span>\""));
		// the chapter menu takes each run of chapters, also the one after a gap
		for (int number : new int[] {2, 5, 6})
			book.getPage(number);
		// With pages 1, 2, 5 and 6 present, the menu gets two runs, 1-2 and 5-6.
		assertTrue(exporter(OutputType.HTML).renderPage(pub, book, chapter)
			.contains("var chapters = [ { start: 1, end: 2 }, { start: 5, end: 6 }];"));

		// EPUB links a footnote as a noteref to an aside with an id such as f0, and uses none of
		// the X- ids of the other types.
		String epub = exporter(OutputType.EPUB).renderPage(pub, book, chapter);
		assertTrue(epub.contains("<sup><a epub:type=\"noteref\" href=\"#f0\">a</a></sup>"));
		assertTrue(epub.contains("<aside epub:type=\"footnote\" id=\"f0\">"));
		assertFalse(epub.contains("X-0"));
		// an EPUB page is XML, so it must parse (no &nbsp;)
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(epub)));
	}

	@Test
	public void verseByVerseAddsTheParallelCollectionsVerses()
	{
		Publication other = library.addBookCollection();
		add(other.addBook("GEN").getPage(1), "p", "", "", "v", "1", "Au commencement.", "v", "2", "La terre.");
		// Both collections are selected for the verse-by-verse layout, and that mode is made
		// current before rendering.
		library.getConfig().getLayouts().getSelection(LayoutMode.VERSE_BY_VERSE).getCollections().addId("C01");
		library.getConfig().getLayouts().getSelection(LayoutMode.VERSE_BY_VERSE).getCollections().addId("C02");
		library.getConfig().setLayoutMode(LayoutMode.VERSE_BY_VERSE);

		String html = exporter(OutputType.APP).renderPage(pub, book, chapter);
		// Each verse of the other collection comes out as its own div with the verse-by-verse-1
		// class.
		assertTrue(html.contains("<div class=\"verse-by-verse-verse verse-by-verse-1\">Au commencement.</div>"));
		assertTrue(html.contains("<div class=\"verse-by-verse-verse verse-by-verse-1\">La terre.</div>"));
	}

	@Test
	public void bloomPageKeepsItsDocumentAndGetsTheBookStyles()
	{
		BloomBook bloom = new BloomBook();
		bloom.setName("Moon");
		bloom.getFiles().add("book.css").setContent("p { margin: 0; }");
		// The parsed page keeps its HTML document, which links book.css and shows an image in a
		// pics folder.
		new BloomPageParser(bloom).parsePages("<html><head><link rel=\"stylesheet\" href=\"book.css\"/></head><body>"
			+ "<div class=\"bloom-page\" id=\"p1\"><img src=\"pics/moon.png\"/>The moon.</div></body></html>", null);
		BloomPage page = bloom.getChapters().get(0);

		// In HTML the linked stylesheet is inlined as a style block and the image moves to
		// images/; APP keeps a css/ link and uses illustrations/.
		String html = exporter(OutputType.HTML).renderPage(pub, bloom, page);
		assertTrue(html.contains("<style>\np { margin: 0; }</style>"));
		assertTrue(html.contains("src=\"images/moon.png\""));
		assertTrue(html.contains("<div id=\"toolbar-top\">"));
		assertTrue(html.contains("The moon.</div>\n</div></body>"));
		String app = exporter(OutputType.APP).renderPage(pub, bloom, page);
		assertTrue(app.contains("href=\"css/book.css\""));
		assertTrue(app.contains("src=\"illustrations/moon.png\""));
	}

	@Test
	public void introductionIsRenderedByRenderChapter()
	{
		// The introduction page is numbered 0; renderChapter(book) renders it and not chapter 1,
		// so "God said." must be absent.
		BloomPage intro = new BloomPage("0");
		add(intro, "ip", "", "Genesis tells of the beginning.");
		book.setIntroduction(intro);

		String html = exporter(OutputType.APP).renderChapter(book);
		assertTrue(html.contains("<div class=\"ip\"><div id=\"+1\" class=\"aud\">Genesis tells of the beginning.</div>"));
		assertFalse(html.contains("God said."));
	}

	@Test
	public void referencePopupHoldsTheVersesOfTheRange()
	{
		// An empty q1 line is inserted at index 3, just before the v 2 line, so the popup's first
		// verse is preceded by an empty poetry line.
		chapter.getParagraphs().add(3, new Paragraph("q1", "", ""));
		// Range "2-3" of chapter 1 shows verses 2 and 3 under the heading "Genesis 1:2-3", built
		// from the book's name and the collection's ":" separator.
		String html = exporter(OutputType.APP).renderReference(pub, new ScriptureRef("GEN", 1, "2-3"), new Notes());
		assertTrue(html.contains("<span class=\"ref\">Genesis 1:2-3</span>"));
		assertTrue(html.contains("The earth"));
		assertTrue(html.contains("God said."));
		assertFalse(html.contains("In the beginning"));
		// the empty poetry line that opens verse 2 is marked by the popup's own next line
		assertTrue(html.contains("<div class=\"q-v top-spacing\">"));
		// Rendering the popup must leave the shared config's font size at 20.
		assertEquals(20, library.getConfig().getFontSize());
	}

	@Test
	public void notePopupsRenderTheNoteMarkers()
	{
		HtmlBookExporter exporter = exporter(OutputType.APP);
		// This renderPage call is needed because it fills chapter.getNotes() with the footnote and
		// cross reference used below.
		exporter.renderPage(pub, book, chapter);
		Notes notes = chapter.getNotes();

		String footnote = exporter.renderFootnote(pub, notes.getFootnotes().get(0), notes);
		assertTrue(footnote.contains("<body class='footnote'>\n<div>\n<span class=\"ft\">Or, first</span>\n</div>"));
		String crossRef = exporter.renderCrossReference(pub, notes.getCrossRefs().get(0), notes);
		// The cross-reference popup links "Gen 1:1" as R-0 and records the parsed reference in
		// Notes, with verse 1.
		assertTrue(crossRef.contains("<span class=\"xt\"><span class=\"reflink\"><a href=\"R-0\">Gen 1:1</a></span></span>"));
		assertEquals(1, notes.getReferences().get(0).getVerse());
	}

	@Test
	public void glossaryIsFilledByPrepareBookAndLinkedFromWords()
	{
		BloomBook glossary = pub.addBook("GLO");
		// An entry runs from its \k line up to the next \k line, so the empty q1 and "More about
		// it." belong to Spirit.
		add(glossary.getPage(1), "p", "", "\\k Spirit\\k* The breath of God.", "q1", "", "", "p", "", "More about it.",
			"p", "", "\\k Word\\k* What God says.");
		HtmlBookExporter exporter = exporter(OutputType.APP);
		exporter.prepareBook(pub, glossary);

		// Word is at index 1, so Spirit is entry 0 and its word link is G-0-0.
		assertEquals(1, pub.getGlossary().indexOf("Word"));
		assertEquals("<span class=\"glossary\"><a href=\"G-0-0\">Spirit</a></span> moved",
			exporter.renderText(pub, "\\w Spirit\\w* moved", new Notes()));
		String entry = exporter.renderGlossary(pub, pub.getGlossary().getEntry(0), new Notes());
		assertTrue(entry.contains("<span class=\"k\">Spirit</span> The breath of God."));
		assertTrue(entry.contains("More about it."));
		assertFalse(entry.contains("What God says."));
	}

	@Test
	public void aboutBoxMakesLinksAndSpacesBlankLines()
	{
		// A blank line becomes a half-height spacer div, and a [text](target) link becomes an
		// anchor with the web-link class.
		String html = exporter(OutputType.APP).renderAbout("My Bible\n\nSee [site](https://example.org).");
		assertTrue(html.contains("<body class=\"about\">\n<div>My Bible</div>\n<div style='line-height:50%'>&nbsp;</div>\n"));
		assertTrue(html.contains("<a href=\"https://example.org\" class=\"web-link\">site</a>"));
	}

	@Test
	public void styleMarkersBecomeSpansAlsoWhenNested()
	{
		HtmlBookExporter exporter = exporter(OutputType.APP);
		// \+it nests inside \bd and closes before it; the content of \va is wrapped in
		// parentheses.
		assertEquals("a <span class=\"bd\">bold <span class=\"it\">word</span></span> <span class=\"va\">(2)</span>",
			exporter.expandStyleMarkers("a \\bd bold \\+it word\\+it*\\bd* \\va 2\\va*"));
	}

	@Test
	public void imagePathIsFoundByBaseNameInTheTypesFolder()
	{
		HtmlBookExporter app = exporter(OutputType.APP);
		app.setImageNames(Arrays.asList("river.png", "map.jpg"));
		// Lookup ignores the folder, extension and case of the name, so pics/Map.png finds
		// map.jpg; a name with no match gives null, and EPUB uses ../Images/ in place of
		// illustrations/.
		assertEquals("illustrations/map.jpg", app.findImagePath("pics/Map.png"));
		assertNull(app.findImagePath("lake.png"));
		HtmlBookExporter epub = exporter(OutputType.EPUB);
		epub.setImageNames(Arrays.asList("map.jpg"));
		assertEquals("../Images/map.jpg", epub.findImagePath("Map.png"));
	}

	@Test
	public void navigationBarHasButtonsOnlyForGivenLinks()
	{
		StringBuilder sb = new StringBuilder();
		// Only the next-chapter link is given, so the bar has a Next Chapter button and no >>
		// control, while the book selector and chapter menu toggle are still present.
		HtmlBookExporter.appendNavigationBar(sb, book, chapter, "nav", "", "", "", "02.html");
		String bar = sb.toString();
		assertTrue(bar.contains("<a href='02.html' title='Next Chapter'>"));
		assertFalse(bar.contains("&nbsp;&gt;&gt;&nbsp;"));
		assertTrue(bar.contains("<span id=\"book-selector\">&nbsp;&nbsp;Genesis&nbsp;&nbsp;</span>"));
		assertTrue(bar.contains("toggleChapterMenu"));
	}

	@Test
	public void phrasesBreakAtEndCharsButNotInsideNumbers()
	{
		library.getConfig().setFeature("audio-phrase-end-chars", ",;");
		chapter.getParagraphs().clear();
		add(chapter, "p", "", "", "v", "1", "One, two 3,4; three and the rest.");
		// The timing lines are tab-separated start, end and phrase id, giving three phrases 1a, 1b
		// and 1c for verse 1.
		new ReferenceLineParser().parseLines(Arrays.asList("0\t900\t1a", "900\t1900\t1b", "1900\t3000\t1c"),
			book.ensureChapterAudio(1), null);

		String html = exporter(OutputType.APP).renderPage(pub, book, chapter);
		// "," and ";" end phrases, but the comma in "3,4" has digits on both sides and does not,
		// so the second phrase is "two 3,4;".
		assertTrue(html.contains("One,</div> <div id=\"1b\" class=\"aud\">two 3,4;</div> "
			+ "<div id=\"1c\" class=\"aud\">three and the rest.</div>"));
	}

	@Test
	public void emptyVersesAreHiddenOnlyWhenAsked()
	{
		// Verse 2 is emptied; by default it still gets its V-2 link, and only with
		// hide-empty-verses is it dropped while V-3 stays.
		chapter.getParagraphs().set(3, new Paragraph("v", "2", ""));
		assertTrue(exporter(OutputType.APP).renderPage(pub, book, chapter).contains("V-2"));
		library.getConfig().setFeature("hide-empty-verses", "true");
		String html = exporter(OutputType.APP).renderPage(pub, book, chapter);
		assertFalse(html.contains("V-2"));
		assertTrue(html.contains("V-3"));
	}
}
