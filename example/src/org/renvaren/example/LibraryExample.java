/*
 * Runs a fixed series of demonstrations of the library over the files of one data folder and
 * prints each result to standard output. main takes the folder from its first argument and calls
 * the six steps in order. Each step builds its own objects, so the steps share only that folder
 * and the out/ folder that the last one writes. readLibrary serves the two steps that need the app
 * definition. An exception in any step ends main, so the later steps do not run.
 */
package org.renvaren.example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.media.ImageLayout;
import org.renvaren.app.lib.common.media.MediaSource;
import org.renvaren.app.lib.common.model.AudioSource;
import org.renvaren.app.lib.common.model.FileEntry;
import org.renvaren.app.lib.common.model.styles.StyleRule;
import org.renvaren.app.lib.common.output.OutputType;
import org.renvaren.app.lib.core.config.LayoutMode;
import org.renvaren.app.lib.core.layout.LayoutSelection;
import org.renvaren.app.lib.core.layout.Layouts;
import org.renvaren.app.lib.core.model.Library;
import org.renvaren.app.lib.html.HtmlBookExporter;
import org.renvaren.app.lib.publish.CollectionSettingsBuilder;
import org.renvaren.app.lib.reader.model.AudioClip;
import org.renvaren.app.lib.reader.model.AudioTimings;
import org.renvaren.app.lib.reader.model.BloomBook;
import org.renvaren.app.lib.reader.model.BloomPage;
import org.renvaren.app.lib.reader.model.Notes;
import org.renvaren.app.lib.reader.model.Paragraph;
import org.renvaren.app.lib.reader.model.Publication;
import org.renvaren.app.lib.reader.model.ScriptureRef;
import org.renvaren.app.lib.reader.model.ScriptureReference;
import org.renvaren.app.lib.reader.parser.BloomPageParser;
import org.renvaren.app.lib.reader.parser.ReferenceLineParser;
import org.renvaren.app.lib.reader.timing.TimingIndex;
import org.renvaren.app.lib.stylesheet.ScriptureStyles;
import org.renvaren.app.lib.stylesheet.Settings;

/**
 * Runs each part of the library on the input files in a folder (default "example/data") and
 * prints what it produced. One static method per part, each called from main.
 */
public class LibraryExample
{
	public static void main(String[] args) throws Exception
	{
		// Only the first argument is read, and a relative path such as the default resolves
		// against the working directory.
		Path dataDir = Paths.get(args.length > 0 ? args[0] : "example/data");
		readTimingLabels(dataDir);
		lookUpTimingIndex(dataDir);
		splitBloomBook(dataDir);
		applyBuiltInStyles();
		readAppDefinition(dataDir);
		// This is the only step that writes files, into out/ under the working directory.
		exportToHtml(dataDir);
	}

	/**
	 * Audio timing labels: timings.txt (start TAB end TAB label, times in ms) into references.
	 */
	static void readTimingLabels(Path dataDir) throws IOException
	{
		System.out.println("== Audio timing labels: timings.txt");
		AudioClip clip = new AudioClip();
		// Decoding as UTF-8 throws on malformed bytes, and every line, blank or not, counts in the
		// summary below.
		List<String> lines = Files.readAllLines(dataDir.resolve("timings.txt"), StandardCharsets.UTF_8);
		// This step and lookUpTimingIndex use the same parser, lines and list argument, so both
		// work from the same timings; exportToHtml passes null in place of the list.
		new ReferenceLineParser().parseLines(lines, clip, Arrays.asList("intro"));
		AudioTimings timings = clip.getTimings();
		// The header uses the row format's widths, so each title sits over its column; a value
		// longer than its width widens that row instead of being cut.
		System.out.println(String.format("%-14s %6s %6s  %-8s %s", "level", "start", "end", "label", "punctuation"));
		for (ScriptureReference ref : timings)
		{
			System.out.println(String.format("%-14s %6d %6d  %-8s %s", ref.getLevel(), ref.getStart(),
				ref.getEnd(), ref.label(), ref.getPunctuation()));
		}
		// Both counts are printed so the number of references can be compared with the number of
		// input lines.
		System.out.println(timings.size() + " references from " + lines.size() + " lines; phrase level: "
			+ timings.isPhraseLevel() + ", heading timings: " + timings.hasSectionTimings());
		System.out.println();
	}

	/**
	 * Timing index: the labels of timings.txt and the words of words.txt, each at its start time.
	 */
	static void lookUpTimingIndex(Path dataDir) throws IOException
	{
		System.out.println("== Timing index: timings.txt labels, words.txt words");
		AudioClip clip = new AudioClip();
		// Parses timings.txt again into a fresh clip instead of reusing the previous step's, so
		// this step does not depend on it.
		new ReferenceLineParser().parseLines(Files.readAllLines(dataDir.resolve("timings.txt"),
			StandardCharsets.UTF_8), clip, Arrays.asList("intro"));
		TimingIndex labels = new TimingIndex();
		for (ScriptureReference ref : clip.getTimings())
			labels.addEntry(ref.label(), ref.getStart());
		// The fixed times and keys below are printed with whatever the index returns, and nothing
		// checks them.
		System.out.println("findTimeAtOrBefore(6000) = " + labels.findTimeAtOrBefore(6000));
		System.out.println("findTimeOfKey(\"2B_3\") = " + labels.findTimeOfKey("2B_3"));
		System.out.println("findTimeOfKey(\"9\") = " + labels.findTimeOfKey("9"));
		System.out.println("findKeyAfter(2600, false) = " + labels.findKeyAfter(2600, false));
		System.out.println("containsKey(\"INTRO=A\") = " + labels.containsKey("INTRO=A"));

		TimingIndex words = new TimingIndex();
		for (String line : Files.readAllLines(dataDir.resolve("words.txt"), StandardCharsets.UTF_8))
		{
			// Each line needs at least three tab-separated fields: the third is the key, the first
			// its time, and the second is unused. So 480, 900 and "the" add "the" at 480. A blank
			// or short line throws ArrayIndexOutOfBoundsException and a non-numeric time throws
			// NumberFormatException, ending main.
			String[] fields = line.split("\t");
			words.addEntry(fields[2], Integer.parseInt(fields[0]));
		}
		// Queries the same time with the flag false, then true, and quotes each result so that an
		// empty key is visible.
		System.out.println("words: findKeyAfter(600, false) = \"" + words.findKeyAfter(600, false)
			+ "\", findKeyAfter(600, true) = \"" + words.findKeyAfter(600, true) + "\"");
		System.out.println();
	}

	/**
	 * Bloom book pages: moon-book.htm split into page documents with image, rects and audio.
	 */
	static void splitBloomBook(Path dataDir) throws IOException
	{
		System.out.println("== Bloom book pages: moon-book.htm");
		// Unlike readAllLines, new String replaces malformed bytes instead of throwing.
		String html = new String(Files.readAllBytes(dataDir.resolve("moon-book.htm")), StandardCharsets.UTF_8);
		// The literal plain page gives a contrasting case without a second file.
		System.out.println("isBloomBook(moon-book.htm) = " + BloomPageParser.isBloomBook(html)
			+ ", isBloomBook(plain page) = " + BloomPageParser.isBloomBook("<html><body>Hi</body></html>"));

		BloomBook book = new BloomBook();
		MediaSource mediaSource = new MediaSource();
		// This source goes to the parser; exportToHtml parses the same file with null in its
		// place.
		mediaSource.setLocation("audio");
		new BloomPageParser(book).parsePages(html, mediaSource);
		System.out.println("book type: " + book.getType() + ", content pages: " + book.getChapters().size());

		// Captures the id of a div whose class starts with bloom-page, when id is the very next
		// double-quoted attribute. For example, class="bloom-page numberedPage" id="p7" gives p7,
		// while another attribute order gives no match and prints "?".
		Pattern divId = Pattern.compile("<div class=\"bloom-page[^\"]*\" id=\"([^\"]*)\"");
		for (BloomPage page : book.getChapters())
		{
			Matcher matcher = divId.matcher(page.getHtml());
			String source = matcher.find() ? matcher.group(1) : "?";
			System.out.println("page " + page.getId() + " (div " + source + ", " + page.getHtml().length()
				+ " chars of html)");
			System.out.println("  image: " + page.getImageFileName());
			ImageLayout layout = page.getLayout();
			// A page with no layout prints none; otherwise both rects print as stored.
			System.out.println("  rects: " + (layout == null ? "none"
				: "initial [" + layout.getInitialRect() + "], final [" + layout.getFinalRect() + "]"));
			AudioClip audio = page.getAudioClip();
			AudioSource narration = audio.getNarrationFile();
			AudioSource background = audio.getBackgroundFile();
			// describe prints - for a source with no file name, and the background volume is added
			// only when a background file exists.
			System.out.println("  audio: narration " + describe(narration) + "; background " + describe(background)
				+ (background.getFilename() == null ? "" : " volume " + background.getVolume())
				+ "; mode " + audio.getPlaybackMode() + "; duration " + audio.getDuration());
		}
		System.out.println();
	}

	/**
	 * Built-in styles: applied for a Scripture and a reading app; the counts and a few values.
	 */
	static void applyBuiltInStyles()
	{
		System.out.println("== Built-in styles");
		// A new Settings for each app type keeps the two sets of styles apart.
		for (String appType : new String[] {Settings.SCRIPTURE_APP, Settings.READING_APP})
		{
			Settings settings = new Settings();
			settings.setAppType(appType);
			ScriptureStyles.applyStyles(settings);
			int styles = 0;
			int categories = 0;
			for (StyleRule rule : settings.getStyles())
			{
				// A rule with an empty name counts as a category and any other rule as a style; a
				// null name would throw here.
				if (rule.getName().isEmpty())
					categories++;
				else
					styles++;
			}
			System.out.println(appType + " app: " + styles + " styles, " + categories + " categories; body direction: "
				+ settings.getStylePropertyValue("body", "direction"));
			for (String theme : new String[] {"Normal", "Dark"})
			{
				// The theme changes on the same settings between lookups, so each line shows the
				// two values under one theme.
				settings.setTheme(theme);
				System.out.println("  " + theme + " theme: ui.layouts.selector color = "
					+ settings.getStylePropertyValue("ui.layouts.selector", "color") + ", ui.dialog background-color = "
					+ settings.getStylePropertyValue("ui.dialog", "background-color"));
			}
		}
		System.out.println();
	}

	/**
	 * A library with the built-in styles, read from src/main/assets/appdef.xml (beside example/).
	 */
	private static Library readLibrary(Path dataDir, String title) throws Exception
	{
		// The styles go into the config before the definition is read, in the same order
		// MainActivity.onCreate uses.
		Library library = new Library();
		ScriptureStyles.applyStyles(library.getConfig());
		CollectionSettingsBuilder builder = new CollectionSettingsBuilder();
		builder.setCollection(library);
		builder.setTitle(title);
		// Climbs two folders from the absolute data folder: with working directory w and the
		// default example/data, the file read is w/src/main/assets/appdef.xml.
		builder.read(dataDir.toAbsolutePath().getParent().getParent().resolve("src/main/assets/appdef.xml").toFile());
		return library;
	}

	/**
	 * App definition: src/main/assets/appdef.xml (beside example/) read into a library that has the
	 * built-in styles.
	 */
	static void readAppDefinition(Path dataDir) throws Exception
	{
		System.out.println("== App definition: src/main/assets/appdef.xml");
		Library library = readLibrary(dataDir, "Example Bible");
		System.out.println("title: " + library.getTitle());
		for (Publication collection : library.getBookCollections())
		{
			System.out.println("collection " + collection.getId().getValue() + " \"" + collection.getName().getValue()
				+ "\" (" + collection.getAbbrevs().getValue() + "), language " + collection.getLanguage() + ", "
				+ collection.getTextDirection() + ", font " + collection.getFontFamily() + ", max count "
				+ collection.getMaxCount());
			// The footer line appears only for a collection whose footer is not empty.
			if (!collection.getFooter().isEmpty())
				System.out.println("  footer: " + collection.getFooter().getText());
			for (BloomBook book : collection.getBooks())
			{
				StringBuilder files = new StringBuilder();
				for (FileEntry file : book.getFiles())
					files.append(" ").append(file.getName()).append(" (obf key ").append(file.getObfuscationKey()).append(")");
				System.out.println("  book " + book.getId() + " " + book.getName() + " (" + book.getAbbrev() + "), file "
					+ book.getFilename() + ", " + book.getChapterCount() + " chapters"
					+ (files.length() > 0 ? ", files:" + files : ""));
				for (BloomPage page : book.getChapters())
				{
					AudioClip audio = page.getAudioClip();
					if (audio != null)
						System.out.println("    chapter " + page.getId() + " audio: " + describe(audio.getNarrationFile())
							+ ", length " + audio.getNarrationFile().getLength() + ", volume "
							+ audio.getNarrationFile().getVolume() + ", timings " + audio.getTimingFilename());
				}
			}
		}
		Layouts layouts = library.getConfig().getLayouts();
		System.out.println("layouts: default mode " + library.getConfig().getLayoutMode());
		// Lists every layout mode, enabled or not, with the ids of its chosen collections in
		// order.
		for (LayoutMode mode : LayoutMode.values())
		{
			StringBuilder ids = new StringBuilder();
			for (LayoutSelection.Entry entry : layouts.getSelection(mode).getCollections())
				ids.append(" ").append(entry.getId());
			System.out.println("  " + mode + (layouts.getSelection(mode).isEnabled() ? " enabled," : " disabled,")
				+ " collections:" + ids);
		}
		// The lines below use this collection, its first book and marker tl with no checks, so the
		// definition must hold a collection C01 with at least one book.
		Publication first = library.getBookCollection("C01");
		System.out.println("app features: show-verse-numbers = " + library.getConfig().getBoolean("show-verse-numbers")
			+ ", verse-layout = " + library.getConfig().getProperties().getString("verse-layout"));
		System.out.println("C01 settings: show-red-letters = " + first.getProperties().getBoolean("show-red-letters")
			+ ", show-scripture-refs = " + first.getProperties().getBoolean("show-scripture-refs")
			+ ", ref-chapter-verse-separator = \"" + first.getProperties().getString("ref-chapter-verse-separator") + "\"");
		System.out.println("GEN feature show-chapter-numbers = " + first.getBooks().get(0).getFeatures().getString("show-chapter-numbers")
			+ "; marker tl: " + library.getConfig().getMarkerTable().get("tl").getType() + " "
			+ library.getConfig().getMarkerTable().getFlags("tl"));
		System.out.println();
	}

	/**
	 * Export to HTML: GEN 1 of appdef.xml, given its text here, with the chapter's timing file, written
	 * to out/ as pages, popups, the about box, a Bloom page (moon-book.htm) and a verse-by-verse page.
	 */
	static void exportToHtml(Path dataDir) throws Exception
	{
		System.out.println("== Export to HTML: GEN 1 of appdef.xml, into out/");
		Library library = readLibrary(dataDir, "");
		// These features are set on the config before any exporter below is made.
		library.getConfig().setFeature("show-illustrations", "true");
		library.getConfig().setFeature("hide-empty-verses", "true");
		Publication english = library.getBookCollection("C01");

		// The chapter's text (World English Bible), as the lines a USFM reader gives.
		BloomBook genesis = english.getBook("GEN");
		BloomPage chapter = genesis.getChapter(1);
		// Each row is a marker, a number (empty when the marker has none) and the text; the
		// backslash sequences stay in the text as written.
		String[][] lines = {
			{"c", "1", ""},
			{"s1", "", "The Creation"},
			{"p", "", ""},
			{"v", "1", "In the beginning, God\\f + \\fr 1:1 \\ft The Hebrew word for \u201cGod\u201d is \\fq Elohim\\fq*.\\f* created the heavens and the earth."},
			{"v", "2", "The earth was formless and empty. Darkness was on the surface of the deep,\\x + \\xo 1:2 \\xt Jn 1:1-3\\x* and God\u2019s \\w Spirit\\w* was hovering over the surface of the waters."},
			{"v", "3", "God said, \u201cLet there be light,\u201d and there was light.\\fig The light|light.png|col|||Let there be light|1:3\\fig*"},
			{"q1", "", ""},
			{"v", "4", "God saw the light, and saw that it was good."},
			{"q2", "", "God divided the light from the darkness."},
			{"p", "", ""},
			{"v", "5", "God called the light \u201cday\u201d, and the darkness he called \u201cnight\u201d (see \\xt Gen 1:14-16\\xt*)."},
			{"tr", "", "\\th1 Day \\th2 Made"},
			{"tr", "", "\\tc1 1 \\tc2 Light"},
			{"zoli1", "", "Light and darkness"},
			{"zoli2", "", "Day and night"},
			{"zoli1", "", "The sky"},
			{"p", "", "The whole text is at [ebible.org](https://ebible.org)."},
			{"v", "6", ""},
			{"v", "7", "God made the expanse, and divided the waters."}};
		for (String[] line : lines)
			chapter.getParagraphs().add(new Paragraph(line[0], line[1], line[2]));
		AudioClip audio = chapter.getAudioClip();
		// The timing file named by the chapter's clip resolves against the data folder and is
		// parsed into that same clip, with null where the other steps pass a list.
		new ReferenceLineParser().parseLines(Files.readAllLines(dataDir.resolve(audio.getTimingFilename()),
			StandardCharsets.UTF_8), audio, null);

		// A glossary book, whose keywords are gathered by prepareBook.
		BloomBook glossary = english.addBook("GLO");
		glossary.setName("Glossary");
		glossary.getPage(1).getParagraphs().add(new Paragraph("p", "",
			"\\k Spirit\\k* The breath of God, his power and presence."));

		Path outDir = Paths.get("out");
		// Does nothing when out/ already exists as a folder; a plain file named out makes it
		// throw.
		Files.createDirectories(outDir);
		// Insertion order keeps the written files and the report in render order, and a repeated
		// name would replace the earlier page.
		Map<String, String> pages = new LinkedHashMap<String, String>();
		for (OutputType type : OutputType.values())
		{
			// Each output type gets a new, separately prepared exporter, and the page name
			// lowercases the type, so APP gives GEN-1-app.html.
			HtmlBookExporter exporter = new HtmlBookExporter(library, type);
			exporter.setImageNames(Arrays.asList("light.jpg"));
			exporter.prepareBook(english, glossary);
			pages.put("GEN-1-" + type.name().toLowerCase() + ".html", exporter.renderPage(english, genesis, chapter));
			if (type == OutputType.APP)
			{
				pages.put("popup-reference-GEN-1-1-2.html", exporter.renderReference(english,
					new ScriptureRef("GEN", 1, "1-2"), new Notes()));
				pages.put("popup-footnote-1.html", exporter.renderFootnote(english, chapter.getNotes().getFootnotes().get(0),
					chapter.getNotes()));
				pages.put("about.html", exporter.renderAbout(new String(Files.readAllBytes(dataDir.resolve("about.txt")),
					StandardCharsets.UTF_8)));
			}
		}

		// A page of the Bloom book, as an HTML page.
		BloomBook moon = new BloomBook();
		moon.setName("The Moon");
		// FileList.add returns the new entry, so its content is set in the same chain.
		moon.getFiles().add("basePage.css").setContent(new String(Files.readAllBytes(dataDir.resolve("basePage.css")),
			StandardCharsets.UTF_8));
		new BloomPageParser(moon).parsePages(new String(Files.readAllBytes(dataDir.resolve("moon-book.htm")),
			StandardCharsets.UTF_8), null);
		// A separate HTML-type exporter, on which prepareBook is never called, renders the book's
		// first page under the English collection.
		pages.put("bloom-page-1.html", new HtmlBookExporter(library, OutputType.HTML).renderPage(english, moon, moon.getChapters().get(0)));

		// Verse by verse: GEN 1:1-3 of the French and Arabic collections beside the English.
		String[][] parallel = {
			{"C02", "Au commencement, Dieu cr\u00e9a les cieux et la terre.",
				"La terre \u00e9tait informe et vide: il y avait des t\u00e9n\u00e8bres \u00e0 la surface de l\u2019ab\u00eeme, et l\u2019esprit de Dieu se mouvait au-dessus des eaux.",
				"Dieu dit: Que la lumi\u00e8re soit! Et la lumi\u00e8re fut."},
			{"C03", "\u0641\u064a \u0627\u0644\u0628\u062f\u0621 \u062e\u0644\u0642 \u0627\u0644\u0644\u0647 \u0627\u0644\u0633\u0645\u0627\u0648\u0627\u062a \u0648\u0627\u0644\u0627\u0631\u0636.",
				"\u0648\u0643\u0627\u0646\u062a \u0627\u0644\u0627\u0631\u0636 \u062e\u0631\u0628\u0629 \u0648\u062e\u0627\u0644\u064a\u0629.",
				"\u0648\u0642\u0627\u0644 \u0627\u0644\u0644\u0647 \u0644\u064a\u0643\u0646 \u0646\u0648\u0631 \u0641\u0643\u0627\u0646 \u0646\u0648\u0631."}};
		for (String[] verses : parallel)
		{
			// Fills page 1 of GEN in C02 and C03 with one paragraph and three verses. v starts at
			// 1 because index 0 holds the collection id, so each verse's number equals its
			// position, e.g. verses[2] becomes verse 2.
			BloomPage other = library.getBookCollection(verses[0]).getBook("GEN").getPage(1);
			other.getParagraphs().add(new Paragraph("p", "", ""));
			for (int v = 1; v < verses.length; v++)
				other.getParagraphs().add(new Paragraph("v", Integer.toString(v), verses[v]));
		}
		// Set after all other pages are rendered, so only this page uses verse-by-verse; the mode
		// stays set on the library afterwards.
		library.getConfig().setLayoutMode(LayoutMode.VERSE_BY_VERSE);
		pages.put("GEN-1-verse-by-verse.html", new HtmlBookExporter(library, OutputType.APP).renderPage(english, genesis, chapter));

		for (Map.Entry<String, String> page : pages.entrySet())
		{
			// Files.write creates or truncates each file, so a rerun replaces the pages; the
			// reported length counts chars, which can be fewer than the UTF-8 bytes.
			Files.write(outDir.resolve(page.getKey()), page.getValue().getBytes(StandardCharsets.UTF_8));
			System.out.println("wrote " + outDir.resolve(page.getKey()) + " (" + page.getValue().length() + " chars)");
		}
		System.out.println();
	}

	/**
	 * Always joins location and name with a slash, unlike AudioSource.getPath, and gives - when
	 * there is no file name.
	 */
	private static String describe(AudioSource file)
	{
		return (file.getFilename() == null) ? "-" : file.getLocation() + "/" + file.getFilename();
	}
}
