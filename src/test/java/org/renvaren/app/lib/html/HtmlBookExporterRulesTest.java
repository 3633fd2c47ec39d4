/*
 * Checks the rules behind HtmlBookExporter's rendered text, using a publication built in setUp:
 * how scripture references become links, how word-list entries find their glossary entry, how note
 * callers are chosen, and how tables, nested lists and figures are wrapped. Five tests add
 * paragraphs to one chapter and render the whole page through the page helper, then look for a
 * fragment. The other four call renderText directly and compare an exact string. JUnit runs setUp
 * before each test, so a feature that one test changes starts fresh in the next.
 */
package org.renvaren.app.lib.html;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.renvaren.app.lib.common.output.OutputType;
import org.renvaren.app.lib.core.model.Library;
import org.renvaren.app.lib.reader.model.BloomBook;
import org.renvaren.app.lib.reader.model.BloomPage;
import org.renvaren.app.lib.reader.model.Notes;
import org.renvaren.app.lib.reader.model.Paragraph;
import org.renvaren.app.lib.reader.model.Publication;
import org.renvaren.app.lib.stylesheet.ScriptureStyles;

/**
 * The rules the exporter's pages rest on: reference linking forms, glossary lemmas, note caller
 * numbering, tables, nested lists and figures.
 */
public class HtmlBookExporterRulesTest
{
	/**
	 * Rebuilt by setUp for every test; chapter is chapter 5 of MAT, the page that each page() call
	 * fills and renders.
	 */
	private Library library;
	private Publication pub;
	private BloomBook book;
	private BloomPage chapter;

	@Before
	public void setUp()
	{
		library = new Library();
		ScriptureStyles.applyStyles(library.getConfig());
		// Verse numbers, footnotes and cross references are switched on so that the verse links
		// and note callers the assertions expect are produced; hiddenNotesAreRemovedWithTheirText
		// turns two of them off again.
		for (String feature : new String[] {"show-verse-numbers", "show-footnotes", "show-cross-refs"})
			library.getConfig().setFeature(feature, "true");
		// The separators go into the display settings; the reference tests match 3:16 and 5:3, 7-9
		// against them, and periodSeparatorIsMatchedOnlyAsAPeriod overrides the first.
		library.getDisplay().getSettings().put("ref-chapter-verse-separator", ":");
		library.getDisplay().getSettings().put("ref-verse-list-separator", ",");
		pub = library.addBookCollection();
		// Reference linking is on for the collection;
		// appReferencesAreNotedAndUnshownReferencesKeepTheirText turns it off to check that the
		// reference text stays.
		pub.getProperties().put("show-scripture-refs", "true");
		// Adding the books in this order gives the 01-, 02- and 03- prefixes in the expected file
		// names; only MAT gets a full name, so "Matthew 3:16" is matched by that name while GEN
		// and JUD are matched by their ids.
		for (String id : new String[] {"GEN", "MAT", "JUD"})
			pub.addBook(id).setName(id.equals("MAT") ? "Matthew" : id);
		book = pub.getBook("MAT");
		// Paragraphs added to this page pile up across page() calls within one test.
		chapter = book.getPage(5);
	}

	/** Renders the chapter page with the lines given as marker, number, text, ... */
	private String page(OutputType type, String... fields)
	{
		// Fields are read in threes, so a count that is not a multiple of three runs past the
		// array's end; a call with no fields re-renders only what earlier calls added.
		for (int i = 0; i < fields.length; i += 3)
			chapter.getParagraphs().add(new Paragraph(fields[i], fields[i + 1], fields[i + 2]));
		// A new exporter is made on each call, so it sees the settings as they stand now; newlines
		// are stripped so that a fragment spanning output lines can be matched with contains.
		return new HtmlBookExporter(library, type).renderPage(pub, book, chapter).replace("\n", "");
	}

	private static String link(String href, String label)
	{
		// Builds the markup a linked reference is expected to have, so each assertion only states
		// the target and the label.
		return "<span class=\"reflink\"><a href=\"" + href + "\">" + label + "</a></span>";
	}

	/**
	 * "4:2" takes MAT from the reference before it and links to 02-MAT-004.html#v2; a
	 * verse-to-verse range links to its first verse, while a chapter range or a whole chapter
	 * links to the first chapter's file with no verse anchor.
	 */
	@Test
	public void referencesAreLinkedInEachForm()
	{
		// Only text between \xt and \xt* is searched for references; verse 2 names a book that no
		// book in the collection has.
		String html = page(OutputType.HTML, "p", "", "", "v", "1", "See \\xt Matthew 3:16; 4:2; GEN 3:16-4:2; GEN 2-4; "
			+ "GEN 2; GEN 5:3, 7-9; JUD 5\\xt*.", "v", "2", "Also \\xt Xyz 1:2; 3:4\\xt*.");
		// a book by name, then a reference that takes the book before it
		assertTrue(html.contains("See " + link("02-MAT-003.html#v16", "Matthew 3:16") + "; " + link("02-MAT-004.html#v2", "4:2")));
		// chapter:verse to chapter:verse, a chapter range, a whole chapter
		assertTrue(html.contains(link("01-GEN-003.html#v16", "GEN 3:16-4:2") + "; " + link("01-GEN-002.html", "GEN 2-4")
			+ "; " + link("01-GEN-002.html", "GEN 2") + ";"));
		// each part of a verse list gets its own link in the same chapter
		assertTrue(html.contains(link("01-GEN-005.html#v3", "GEN 5:3") + ", " + link("01-GEN-005.html#v7", "7-9")));
		// in a book of one chapter the number is a verse
		assertTrue(html.contains(link("03-JUD-001.html#v5", "JUD 5") + "."));
		// an unknown book is left as text, and so is the reference that would take its book
		assertTrue(html.contains("Also Xyz 1:2; 3:4."));
	}

	@Test
	public void appReferencesAreNotedAndUnshownReferencesKeepTheirText()
	{
		// In APP output a link targets an indexed id, R-0 for this first reference, instead of a
		// file name.
		String app = page(OutputType.APP, "p", "", "", "v", "1", "See \\xt GEN 2:3\\xt*.");
		assertTrue(app.contains("See " + link("R-0", "GEN 2:3") + "."));

		// The paragraphs already added are rendered again with linking off: the reference keeps
		// its words but loses its \xt markers and link.
		pub.getProperties().put("show-scripture-refs", "false");
		assertTrue(page(OutputType.APP).contains("See GEN 2:3.</div>"));
	}

	@Test
	public void periodSeparatorIsMatchedOnlyAsAPeriod()
	{
		// With "." as the separator, "GEN 3.16" is read as chapter 3 verse 16, but in "GEN 3x16"
		// only "GEN 3" is linked, as a whole chapter, and "x16" stays text; so "." is not taken as
		// a pattern that matches any character.
		library.getDisplay().getSettings().put("ref-chapter-verse-separator", ".");
		String html = page(OutputType.HTML, "p", "", "", "v", "1", "\\xt GEN 3.16\\xt* \\xt GEN 3x16\\xt*");
		assertTrue(html.contains(link("01-GEN-003.html#v16", "GEN 3.16") + " " + link("01-GEN-003.html", "GEN 3") + "x16"));
	}

	@Test
	public void glossaryWordsLinkByTheirLemma()
	{
		BloomBook glossary = pub.addBook("GLO");
		glossary.getPage(1).getParagraphs().add(new Paragraph("p", "", "\\k grace\\k* Favour."));
		HtmlBookExporter exporter = new HtmlBookExporter(library, OutputType.APP);
		// prepareBook on the GLO book fills the glossary from its \k entries, making "grace" entry
		// 0 before renderText runs.
		exporter.prepareBook(pub, glossary);
		String entry = "<span class=\"glossary\"><a href=\"G-0-0\">";
		// Both "gracious|grace" and "kind|lemma=\"grace\"" link by the lemma to G-0-0; \wj becomes
		// a plain wj span, and "other", which has no glossary entry, is left as bare text.
		assertEquals(entry + "gracious</a></span> " + entry + "kind</a></span> <span class=\"wj\">words</span> other",
			exporter.renderText(pub, "\\w gracious|grace\\w* \\w kind|lemma=\"grace\"\\w* \\wj words\\wj* \\w other\\w*", new Notes()));
	}

	/**
	 * Sets the caller mode and symbol, renders the text and rewrites each footnote-class caller
	 * span as "[id caller]", for example "[F-0 a]", so tests compare short strings; the single "."
	 * before "-" in the pattern lets both F- and X- ids match.
	 */
	private String callers(String footnoteCaller, String symbol, String text)
	{
		library.getConfig().setFeature("footnote-caller", footnoteCaller);
		library.getConfig().setFeature("footnote-caller-symbol", symbol);
		HtmlBookExporter exporter = new HtmlBookExporter(library, OutputType.APP);
		return exporter.renderText(pub, text, new Notes()).replaceAll("<span class=\"footnote\"><a href=\"(.-\\d)\"><sup>(.*?)</sup></a></span>", "[$1 $2]");
	}

	@Test
	public void notesAreNumberedByTheCallerMode()
	{
		String text = "A\\f + \\ft one\\f* B\\f * \\ft two\\f* C\\f - \\ft three\\f* D\\x + \\xo 1 \\xt GEN 1:1\\x*";
		// as written: "+" takes the next letter, "-" hides the note; cross references share the letters
		assertEquals("A[F-0 a] B[F-1 *] C D[X-0 b]", callers("", "", text));
		// With "abc" every note takes the next letter, even the one marked "-", so C is shown as c
		// and the cross reference as d.
		assertEquals("A[F-0 a] B[F-1 b] C[F-2 c] D[X-0 d]", callers("abc", "", text));
		// In symbol mode every footnote shows the given symbol, while the cross reference still
		// takes a letter, here a.
		assertEquals("A[F-0 \u2020] B[F-1 \u2020] C[F-2 \u2020] D[X-0 a]", callers("symbol", "\u2020", text));
		// In sequence mode the space-separated symbols cycle: *, then †, then * again for the
		// third note, while the cross reference takes d.
		assertEquals("A[F-0 *] B[F-1 \u2020] C[F-2 *] D[X-0 d]", callers("sequence", "* \u2020", text));
	}

	@Test
	public void hiddenNotesAreRemovedWithTheirText()
	{
		library.getConfig().setFeature("show-footnotes", "false");
		library.getConfig().setFeature("show-cross-refs", "false");
		// With both features off, each note goes along with its text, leaving only the spaces
		// between the letters.
		assertEquals("A B C", callers("", "", "A\\f + \\ft one\\f* B\\x - \\xt GEN 1:1\\x* C"));
	}

	@Test
	public void tableOpensAtTheFirstRowAndClosesAfterTheLast()
	{
		// The tr rows are split by a p paragraph, so two separate tables are expected.
		String html = page(OutputType.APP, "p", "", "Before.", "tr", "", "\\th1 Name \\th2 Age", "tr", "", "\\tc1 Adam \\tc2 930",
			"p", "", "Between.", "tr", "", "\\tc1 Seth \\tc2 912");
		// A table opens after the closing divs of the paragraph before it and closes before the
		// next p div; \th and \tc cells alike become td elements with the marker as their class.
		assertTrue(html.contains("Before.</div></div><table cellpadding=\"5\"><tr><td class=\"th1\">Name </td><td class=\"th2\">Age</td></tr>"
			+ "<tr><td class=\"tc1\">Adam </td><td class=\"tc2\">930</td></tr></table><div class=\"p\">"));
		assertTrue(html.contains("Between.</div></div><table cellpadding=\"5\"><tr><td class=\"tc1\">Seth </td><td class=\"tc2\">912</td></tr></table>"));
	}

	@Test
	public void listItemsNestByTheirLevel()
	{
		// the digit is the depth; a level is a ul or an ol as its first item says
		String html = page(OutputType.APP, "zuli1", "", "One", "zuli2", "", "One a", "zoli2", "", "One b", "zuli1", "", "Two",
			"zoli2", "", "Two a", "p", "", "After.");
		// zuli2 opens a ul under One, and zoli2 joins that same level; after Two, zoli2 starts a
		// new level, which is an ol, and the p closes every open list before its div.
		assertTrue(html.contains("<ul><li class=\"zuli1\">One</li><ul><li class=\"zuli2\">One a</li><li class=\"zoli2\">One b</li>"
			+ "</ul><li class=\"zuli1\">Two</li><ol><li class=\"zoli2\">Two a</li></ol></ul><div class=\"p\">"));
	}

	@Test
	public void captionedFiguresBecomeBlocksAndUnfoundOrUnshownOnesGo()
	{
		// Three figures: a captioned one whose Map.png matches map.jpg only by base name, one with
		// no matching image, and an uncaptioned one placed as span.
		String text = "A\\fig |Map.png|col|||The land|1:2\\fig* B\\fig |lake.png|col\\fig* C\\fig Map|map.png|span\\fig*";
		library.getConfig().setFeature("show-illustrations", "true");
		HtmlBookExporter exporter = new HtmlBookExporter(library, OutputType.APP);
		exporter.setImageNames(Arrays.asList("map.jpg"));
		// The captioned figure becomes an image-block div with its reference in parentheses after
		// the caption; lake.png finds no image and is dropped; the uncaptioned figure is a bare
		// span and takes the next id, I-1.
		assertEquals("A<div class=\"image-block\"><span class=\"image\"><a href=\"I-0\"><img src=\"illustrations/map.jpg\" /></a></span>"
			+ "<div class=\"caption\"><span class=\"caption\">The land (1:2)</span></div></div> B C"
			+ "<span class=\"image\"><a href=\"I-1\"><img src=\"illustrations/map.jpg\" /></a></span>", exporter.renderText(pub, text, new Notes()));
		library.getConfig().setFeature("show-illustrations", "false");
		// With illustrations off, every figure is removed, whether or not its image is found.
		assertEquals("A B C", new HtmlBookExporter(library, OutputType.APP).renderText(pub, text, new Notes()));
	}
}
