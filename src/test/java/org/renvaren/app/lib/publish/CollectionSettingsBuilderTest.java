/*
 * Feeds app-definition XML to CollectionSettingsBuilder and checks where each element lands in the
 * Library: collections and books, audio, features, layouts, display settings, text direction,
 * markers and the base-handler hooks. The read helpers wrap a fragment in a root app-definition
 * element, call setCollection before read and return the library filled in place. Each books
 * element becomes one collection, in document order. One test reads the shipped definition file;
 * the others build a small document so that each rule is checked on its own.
 */
package org.renvaren.app.lib.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.renvaren.app.lib.common.model.AudioSource;
import org.renvaren.app.lib.common.model.TextDirection;
import org.renvaren.app.lib.core.config.LayoutMode;
import org.renvaren.app.lib.core.layout.LayoutSelection;
import org.renvaren.app.lib.core.model.Library;
import org.renvaren.app.lib.reader.model.BloomBook;
import org.renvaren.app.lib.reader.model.Publication;
import org.renvaren.app.lib.scripture.usfm.markers.MarkerTable;
import org.renvaren.app.lib.stylesheet.Settings;

public class CollectionSettingsBuilderTest
{
	/**
	 * setCollection must come before read, since read fills the library given there; passing in a
	 * prepared library lets a test set flags, such as the chapter-audio preset, first.
	 */
	private static Library read(Library library, String xml) throws Exception
	{
		CollectionSettingsBuilder builder = new CollectionSettingsBuilder();
		builder.setCollection(library);
		builder.read(new ByteArrayInputStream(("<app-definition>" + xml + "</app-definition>").getBytes(StandardCharsets.UTF_8)));
		return library;
	}

	private static Library read(String xml) throws Exception
	{
		return read(new Library(), xml);
	}

	/**
	 * Picks a book by the position of its collection and its place within that collection.
	 */
	private static BloomBook book(Library library, int collection, int book)
	{
		return library.getBookCollections().get(collection).getBooks().get(book);
	}

	@Test
	public void readsTheShippedDefinition() throws Exception
	{
		Library library = new Library();
		CollectionSettingsBuilder builder = new CollectionSettingsBuilder();
		builder.setCollection(library);
		builder.setTitle("Test");
		// A relative File resolves against the working directory, so this test must run from the
		// module root.
		builder.read(new File("src/main/assets/appdef.xml"));
		assertEquals("Test", library.getTitle());
		assertEquals(3, library.getBookCollections().size());
		Publication c03 = library.getBookCollection("C03");
		assertEquals("ar", c03.getLanguage());
		assertEquals(TextDirection.RIGHT_TO_LEFT, c03.getTextDirection());
		// A collection can be found by name as well as by id: Français resolves to C02.
		assertEquals("C02", library.getBookCollection("Français").getId().getValue());
		assertEquals("Genesis", book(library, 0, 0).getName());
		assertEquals("8f3a21c7", book(library, 0, 1).getFiles().find("44JHNeng.sfm").getObfuscationKey());
		assertEquals(3, library.getConfig().getLayouts().getSelection(LayoutMode.VERSE_BY_VERSE).getCollections().size());
	}

	@Test
	public void nameAbbrevAndFilenameDependOnTheirParent() throws Exception
	{
		// name, abbrev and filename inside epub belong to that element and do not overwrite the
		// book's own; filename inside audio sets that chapter's narration file instead.
		Library library = read("<books><book id='GEN'><name>Genesis</name><abbrev>Gen</abbrev>"
			+ "<filename>GEN.sfm</filename><epub><name>E</name><abbrev>e</abbrev><filename>x</filename></epub>"
			+ "<audio chapter='1'><filename>a1.mp3</filename></audio></book></books>");
		BloomBook gen = book(library, 0, 0);
		assertEquals("Genesis", gen.getName());
		assertEquals("Gen", gen.getAbbrev());
		assertEquals("GEN.sfm", gen.getFilename());
		assertEquals("a1.mp3", gen.getChapterAudio(1).getNarrationFile().getFilename());
	}

	@Test
	public void footerKeepsInlineMarkupInOrder() throws Exception
	{
		// Inline b, i and a tags are kept as markup in document order, with attributes requoted in
		// double quotes; a footer with no lang becomes the default text.
		Library library = read("<books><footer lang='en'>A <b>bold</b> and <i>it</i> <a href='h'>link</a> end</footer>"
			+ "<footer>plain</footer></books>");
		Publication collection = library.getBookCollections().get(0);
		assertEquals("A <b>bold</b> and <i>it</i> <a href=\"h\">link</a> end", collection.getFooter().get("en"));
		assertEquals("plain", collection.getFooter().getText());
	}

	@Test
	public void audioFilesTakeDefaultsAndObfKeys() throws Exception
	{
		Library library = read("<audio-setting provider='none' src='assets'/><books><book id='GEN'>"
			+ "<audio chapter='1' background='continue-from-previous'><filename src='web' len='12' volume='80'>a.mp3</filename>"
			+ "<background-filename len='x' obf='K2'>bg.mp3</background-filename><timing-filename>t.txt</timing-filename>"
			+ "</audio><audio chapter='2'><filename obf='K1'>b.mp3</filename></audio></book></books>"
			+ "<audio><filename obf='K3'>all.mp3</filename></audio>");
		BloomBook gen = book(library, 0, 0);
		AudioSource first = gen.getChapterAudio(1).getNarrationFile();
		// a.mp3 takes its location, length and volume from its own attributes.
		assertEquals("web/a.mp3/12/80", first.getLocation() + "/" + first.getFilename() + "/" + first.getLength() + "/" + first.getVolume());
		AudioSource background = gen.getChapterAudio(1).getBackgroundFile();
		// bg.mp3 has no src and a non-numeric len, so it falls back to the setting's src "assets",
		// length 0 and volume 100, and its obf key K2 stands in its filename.
		assertEquals("assets/K2/0/100", background.getLocation() + "/" + background.getFilename() + "/" + background.getLength() + "/" + background.getVolume());
		assertEquals("t.txt", gen.getChapterAudio(1).getTimingFilename());
		AudioSource second = gen.getChapterAudio(2).getNarrationFile();
		// b.mp3 likewise gets location assets, with K1 as its filename.
		assertEquals("assets/K1", second.getLocation() + "/" + second.getFilename());
		AudioSource collection = library.getAudioSource("");
		// The audio element outside books becomes the library's audio source under key "";
		// getFilenames(false) lists plain names and getFilenames(true) lists keys.
		assertEquals("[all.mp3] [K3]", collection.getFilenames(false) + " " + collection.getFilenames(true));
		assertEquals(1, library.getConfig().getAudioSettings().size());
	}

	@Test
	public void placeholderAudioSettingIsDroppedWithoutChapterAudio() throws Exception
	{
		// A provider='none' setting is removed when no chapter audio exists, but the other
		// provider's setting is kept even then.
		assertTrue(read("<audio-setting provider='none'/>").getConfig().getAudioSettings().isEmpty());
		assertEquals(1, read("<audio-setting provider='fcbh'/>").getConfig().getAudioSettings().size());
	}

	@Test
	public void fcbhAudioFillsEveryChapterOfKnownBooks() throws Exception
	{
		String xml = "<audio-setting provider='fcbh' src='dbp'/><books><book id='RUT'>"
			+ "<audio chapter='2'><filename src='own'>r2.mp3</filename></audio></book><book id='XYZ'/></books>";
		Library library = read(xml);
		BloomBook ruth = book(library, 0, 0);
		// RUT gets audio for all 4 of its chapters, drawn from the setting's src, except chapter
		// 2, which keeps its own; the unknown id XYZ gets none.
		assertEquals(4, ruth.getChapterAudioCount());
		assertEquals("dbp", ruth.getChapterAudio(4).getNarrationFile().getLocation());
		assertEquals("own", ruth.getChapterAudio(2).getNarrationFile().getLocation());
		assertEquals(0, book(library, 0, 1).getChapterAudioCount());

		Library preset = new Library();
		preset.setChapterAudioPreset(true);
		// With the chapter-audio preset set before reading, only the explicitly listed chapter is
		// kept, so the count is 1.
		assertEquals(1, book(read(preset, xml), 0, 0).getChapterAudioCount());
	}

	@Test
	public void featuresGoWhereTheirElementIs() throws Exception
	{
		Library library = read("<feature name='m' value='1'/><feature name='input-buttons' value='abc'/>"
			+ "<books><features><feature name='c' value='2'/></features><book id='GEN'><feature name='b' value='3'/>"
			+ "<epub><feature name='e' value='4'/></epub></book></books>"
			+ "<layouts><layout mode='two-pane'><feature name='l' value='5'/></layout></layouts>");
		Settings config = library.getConfig();
		// Top-level features go to the config properties, except input-buttons, which has its own
		// setter and leaves an empty property.
		assertEquals("1", config.getProperties().getString("m"));
		assertEquals("abc", config.getInputButtons());
		assertEquals("", config.getProperties().getString("input-buttons"));
		// Features under books/features, a book, epub and a layout each land in their own holder,
		// and the epub one is not also set on the book.
		assertEquals("2", library.getBookCollections().get(0).getFeatures().getString("c"));
		assertEquals("3", book(library, 0, 0).getFeatures().getString("b"));
		assertEquals("4", config.getEpubFeatures().getString("e"));
		assertEquals("5", config.getLayouts().getSelection(LayoutMode.TWO_PANE).getFeatures().getString("l"));
		assertEquals("", book(library, 0, 0).getFeatures().getString("e"));
	}

	@Test
	public void layoutsGetModeEnabledAndCollections() throws Exception
	{
		Library library = read("<layouts default='verse-by-verse'><layout mode='two-pane' enabled='true'>"
			+ "<layout-collection name='C02'/><layout-collection name='C01' type='main'/></layout>"
			+ "<layout mode='single-pane' enabled='false'/><layout mode='other' enabled='true'/></layouts>");
		// default picks the current layout mode; layout-collection order is kept, and the unknown
		// mode "other" is read without an exception.
		assertEquals(LayoutMode.VERSE_BY_VERSE, library.getConfig().getLayoutMode());
		LayoutSelection two = library.getConfig().getLayouts().getSelection(LayoutMode.TWO_PANE);
		assertTrue(two.isEnabled());
		assertEquals("C02", two.getCollections().get(0).getId());
		assertEquals("C01", two.getCollections().get(1).getId());
		assertFalse(library.getConfig().getLayouts().getSelection(LayoutMode.SINGLE_PANE).isEnabled());
	}

	@Test
	public void referenceSettingsMoveToTheDisplaySettings() throws Exception
	{
		Library library = read("<feature name='ref-chapter-verse-separator' value='.'/><feature name='numerals-type' value='arabic'/>"
			+ "<feature name='show-verse-numbers' value='yes'/><books><feature name='numerals-type' value='own'/></books><books/>");
		// The reference separator is removed from the config properties and put into the display
		// settings, and a collection also gets it in its own properties.
		assertNull(library.getConfig().getProperties().find("ref-chapter-verse-separator"));
		// "yes" is read as true.
		assertTrue(library.getConfig().getBoolean("show-verse-numbers"));
		assertEquals(".", library.getDisplay().getSettings().getString("ref-chapter-verse-separator"));
		assertEquals(".", library.getBookCollections().get(1).getProperties().getString("ref-chapter-verse-separator"));
		// numerals-type set inside a books element wins for that collection, while the global
		// value fills the collection that sets none.
		assertEquals("own", library.getBookCollections().get(0).getProperties().getString("numerals-type"));
		assertEquals("arabic", library.getBookCollections().get(1).getProperties().getString("numerals-type"));
	}

	@Test
	public void bodyDirectionAppliesUnlessATextDirectionWasSet() throws Exception
	{
		Library library = read("<style name='body'>direction: rtl;</style><books/><books/>");
		// The body style's rtl direction reaches a collection that sets no text direction.
		assertEquals(TextDirection.RIGHT_TO_LEFT, library.getBookCollections().get(1).getTextDirection());

		library = read("<style name='body'>direction: rtl;</style><books><text-direction value='ltr'/></books><books/>");
		// Once a collection sets ltr, both collections are expected to be left to right.
		assertEquals(TextDirection.LEFT_TO_RIGHT, library.getBookCollections().get(0).getTextDirection());
		assertEquals(TextDirection.LEFT_TO_RIGHT, library.getBookCollections().get(1).getTextDirection());
	}

	@Test
	public void namedMarkersAreKept() throws Exception
	{
		Library library = read("<marker name='tl' type='character-style'/><marker name='zp' type='paragraph-style'/><marker type='character-style'/>"
			+ "<marker name='q' type='character-style'/>");
		MarkerTable markers = library.getConfig().getMarkerTable();
		// The nameless marker is skipped, so three markers are added to the default table;
		// character-style gives CHARACTER_STYLING and INLINE, while paragraph-style gives
		// PARAGRAPH.
		assertEquals(new MarkerTable().size() + 3, markers.size());
		assertEquals("[CHARACTER_STYLING, INLINE]", markers.getFlags("tl").toString());
		assertEquals("[PARAGRAPH]", markers.getFlags("zp").toString());
		// the app's own marker stands before the standard one of that name
		assertEquals("[CHARACTER_STYLING, INLINE]", markers.getFlags("q").toString());
	}

	@Test
	public void baseHandlerCallsTheHooks() throws Exception
	{
		Library library = read("<media-source type='sync' location='s'/><media-source location='g'/>"
			+ "<tree name='main'><node id='a'><node id='b'/></node></tree><tree name='other'><node id='x'/></tree>"
			+ "<books><style name='p'>color: red</style></books>");
		// A media source of type sync goes to the config and any other to the library.
		assertEquals("s", library.getConfig().getSyncMediaSource().getLocation());
		assertEquals("g", library.getMediaSource().getLocation());
		// Only the tree named main becomes the main tree, with its nested nodes kept.
		assertEquals("b", library.getConfig().getMainTree().getChildren().get(0).getChildren().get(0).getId());
		// A style inside books belongs to that collection and is not added to the global
		// stylesheet.
		assertEquals("red", library.getBookCollections().get(0).getStyles().find("p").getProperty("color"));
		assertNull(library.getConfig().getStyleSheet().find("p"));
	}
}
