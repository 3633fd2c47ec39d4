/*
 * Fills a Library with book collections, books, audio, footers, features, markers, layouts and
 * page images as the base handler reports element starts and ends. Start callbacks read attributes
 * and open a context object, and end callbacks put the gathered text into it. Footer markup is
 * rebuilt as an HTML string: each inline element adds its opening tag on start and its text and
 * closing tag on end. When app-definition closes, applyAppDefinition moves display settings and
 * text direction, and may drop a placeholder audio setting. setCollection must be called before
 * parsing, since nearly every branch reads the collection.
 */
package org.renvaren.app.lib.publish;

import java.util.EnumSet;

import org.renvaren.app.lib.common.model.AudioProvider;
import org.renvaren.app.lib.common.model.AudioSetting;
import org.renvaren.app.lib.common.model.AudioSettingList;
import org.renvaren.app.lib.common.model.AudioSource;
import org.renvaren.app.lib.common.model.FileEntry;
import org.renvaren.app.lib.common.media.ImageLayout;
import org.renvaren.app.lib.common.model.Languages;
import org.renvaren.app.lib.common.media.MediaSource;
import org.renvaren.app.lib.common.model.Setting;
import org.renvaren.app.lib.common.model.PropertySet;
import org.renvaren.app.lib.common.model.TextDirection;
import org.renvaren.app.lib.common.model.styles.StyleRule;
import org.renvaren.app.lib.common.model.tree.Tree;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.common.xml.DefinitionXmlHandler;
import org.renvaren.app.lib.scripture.usfm.markers.MarkerCatalog;
import org.renvaren.app.lib.scripture.usfm.markers.MarkerFlag;
import org.renvaren.app.lib.scripture.usfm.markers.MarkerType;
import org.renvaren.app.lib.core.layout.LayoutSelection;
import org.renvaren.app.lib.scripture.layout.LayoutCollectionType;
import org.renvaren.app.lib.scripture.model.AudioStoryMode;
import org.renvaren.app.lib.reader.model.PlaybackMode;
import org.renvaren.app.lib.reader.model.BloomBook;
import org.renvaren.app.lib.scripture.model.BookCodes;
import org.renvaren.app.lib.reader.model.Publication;
import org.renvaren.app.lib.scripture.model.BookFormat;
import org.renvaren.app.lib.scripture.model.BookType;
import org.renvaren.app.lib.reader.model.AudioClip;
import org.renvaren.app.lib.scripture.model.EpubSettings;
import org.renvaren.app.lib.core.model.Library;
import org.renvaren.app.lib.core.config.LayoutMode;
import org.xml.sax.Attributes;

/**
 * SAX-style handler that fills a Library from collection XML. Parsing state lives
 * in fields that are set in startElement and consumed or cleared in endElement, so nested elements
 * depend on the current book, book collection, audio entry and layout still being set when their
 * children arrive.
 */
public class CollectionXmlHandler extends DefinitionXmlHandler {
    /**
     * Target of all parsing; set through setCollection, which also hands it to the base handler as
     * the app definition.
     */
    private Library collection;
    /**
     * Set only by a book element with an id and cleared when that book ends, so the book-level
     * branches attach data only inside such a book.
     */
    private BloomBook currentBook = null;
    /**
     * Created by each books start and cleared at its end; names, footers, text direction, fonts
     * and bc features go to it.
     */
    private Publication bookCollection = null;
    /**
     * Chapter clip of the audio element now open; when it stays null, collection-level audio goes
     * through audioSource instead.
     */
    private AudioClip audioClip = null;
    /**
     * Collection audio source used for filename elements in an audio element that lies outside any
     * book.
     */
    private AudioSource audioSource = null;
    /**
     * Epub settings of the current book, or of the book collection when no book is open; only
     * cover-filename reads it.
     */
    private EpubSettings epubSettings = null;
    private LayoutSelection layout = null;
    /**
     * Number from the last page element with an integer num; -1 until then. It also serves as the
     * default chapter for audio elements.
     */
    private int pageNumber = -1;
    /**
     * Language key shared by footer, book-collection-name and book-collection-abbrev; footer turns
     * a missing lang into "", names leave it null.
     */
    private String footerLang = null;
    /**
     * Footer HTML built up across the footer and its a, b, i and u children, then stored when the
     * footer ends.
     */
    private String footerText = null;
    /**
     * The next five fields hold attributes of the latest filename or background-filename start and
     * are read when that element ends; audioFile is reset after each filename end.
     */
    private String audioFile = null;
    private boolean chapterAudio = false;
    private int volume = 100;
    private int audioLength = 0;
    private String obfKey = null;
    /**
     * Becomes true once any text-direction element with a value is applied; from then on
     * applyDisplayDefaults takes no direction from the body style for any collection.
     */
    private boolean textDirectionSet = false;

    /**
     * Moves one setting from the app properties to the display properties under the same name and
     * value; a key not found changes nothing.
     */
    private void moveSetting(String key, PropertySet appSettings, PropertySet displaySettings) {
        Setting setting = appSettings.find(key);
        if (setting != null) {
            displaySettings.put(setting.getName(), setting.getValue());
            appSettings.remove(setting);
        }
    }

    private void applyAppDefinition() {
        // Runs only when no audio element was tied to a chapter: a lone audio setting whose
        // provider is NONE is treated as a placeholder and cleared.
        if (!chapterAudio) {
            AudioSettingList audios = collection.getConfig().getAudioSettings();
            if (audios.size() == 1) {
                if (audios.get(0).getProvider() == AudioProvider.NONE) {
                    // remove the default audio setting
                    audios.clear();
                }
            }
        }
        applyDisplayDefaults();
    }

    private void applyDisplayDefaults() {
        // Seven reference and numeral settings move from the app config to the display settings
        // before the direction check.
        PropertySet app_settings = collection.getConfig().getProperties();
        PropertySet disp_settings = collection.getDisplay().getSettings();
        moveSetting("show-scripture-refs", app_settings, disp_settings);
        moveSetting("ref-chapter-verse-separator", app_settings, disp_settings);
        moveSetting("ref-verse-range-separator", app_settings, disp_settings);
        moveSetting("ref-verse-list-separator", app_settings, disp_settings);
        moveSetting("ref-chapter-range-separator", app_settings, disp_settings);
        moveSetting("ref-chapter-list-separator", app_settings, disp_settings);
        moveSetting("numerals-type", app_settings, disp_settings);
        // get the text direction from the body style (if we haven't been overridden)
        if (!textDirectionSet) {
            // get the text direction from the body style
            String dir = collection.getConfig().getStylePropertyValue("body", "direction");
            if (StringUtils.isNotEmpty(dir)) {
                TextDirection text_dir;
                // Only "RTL" in any case gives right-to-left; any other non-empty value, such as
                // "ltr", gives left-to-right.
                text_dir = (dir.equalsIgnoreCase("RTL")) ? TextDirection.RIGHT_TO_LEFT :
                            TextDirection.LEFT_TO_RIGHT;
                // The body-style direction overwrites the direction of every book collection in
                // the library.
                for (Publication bc : collection.getBookCollections()) {
                    bc.setTextDirection(text_dir);
                }
            }
        }
    }

    /**
     * Adds the default audio source to each chapter of the current book that has no audio yet,
     * from 1 to the known chapter count. For example, a three-chapter book with audio only for
     * chapter 2 gets default entries for chapters 1 and 3; an unknown book id or a different
     * provider adds nothing.
     */
    private void fillChapterAudio() {
        // For Audio Chapters done by FCBH, we expect every chapter to have
        // its own audio
        AudioSetting defaultSetting = collection.getConfig().getAudioSettings().getDefaultSetting();
        if (defaultSetting != null) {
            if (defaultSetting.getProvider() == AudioProvider.FCBH) {
                // Get the chapter count
                boolean knownBook = BookCodes.isKnownBook(currentBook.getId());
                int num_chapters = BookCodes.getChapterCount(currentBook.getId());
                if (knownBook) {
                    for (int i = 1; i <= num_chapters; i++) {
                        if (currentBook.getChapterAudio(i) == null) {
                            // did not find a setting for the chapter, so add a default
                            currentBook.addChapterAudio(i, collection.getConfig().getAudioSettings().getDefaultSrc());
                        }
                    }
                }
            }
        }
    }

    @Override
    protected StyleRule getBookStyle(String styleName) {
        // Inside a books element, style lookups use that collection's styles; elsewhere the base
        // handler's lookup applies.
        if (bookCollection != null)
            return bookCollection.getStyles().getStyle(styleName);
        else
            return super.getBookStyle(styleName);
    }

    @Override
    protected void endElement(String localName, String tagText) {
        // The base handler handles the end first, then this handler checks the element name.
        super.endElement(localName, tagText);
        if (localName.equals("book")) {
            if (currentBook != null) {
                // Default chapter audio is filled in only when the library does not report chapter
                // audio as preset.
                if (!collection.isChapterAudioPreset()) {
                    fillChapterAudio();
                }

                // if we are set to an audio story book
                if(currentBook.isAudioStoryBook()) {
                    // An audio story book with exactly one chapter audio and no mode set becomes
                    // single-file; a mode set by audio-story-book is kept.
                    if(currentBook.getChapterAudioCount() == 1 && currentBook.getAudioStoryMode() == AudioStoryMode.NONE) {
                        currentBook.setAudioStoryMode(AudioStoryMode.SINGLE_FILE);
                    }
                }
                // Cleared so later elements outside this book are not attached to it.
                currentBook = null;
            }
        } else if (localName.equals("books")) {
            bookCollection = null;
        } else if (localName.equals("book-collection-name")) {
            if (bookCollection != null) {
                // The language comes from the element's lang attribute, e.g. lang="fr" stores the
                // text under "fr"; missing or empty uses Languages.DEFAULT. The abbrev branch
                // below follows the same rule.
                String lang = Languages.DEFAULT;
                if (StringUtils.isNotEmpty(footerLang))
                    lang = footerLang;
                bookCollection.getNames().put(lang, tagText);
            }
        } else if (localName.equals("book-collection-abbrev")) {
            if (bookCollection != null) {
                String lang = Languages.DEFAULT;
                if (StringUtils.isNotEmpty(footerLang))
                    lang = footerLang;
                bookCollection.getAbbrevs().put(lang, tagText);
            }
        } else if (localName.equals("audio")) {
            // Cleared so a filename outside the next audio element does not reach this clip.
            audioClip = null;
        } else if (localName.equals("name")) {
            // Name, abbrev, group, sub-group and source are taken here only when their parent is
            // book; under other parents these branches do nothing.
            if (getParentElement().equals("book")) {
                if (currentBook != null)
                    currentBook.setName(tagText);
            }
        } else if (localName.equals("abbrev")) {
            if (getParentElement().equals("book")) {
                if (currentBook != null)
                    currentBook.setAbbrev(tagText);
            }
        } else if (localName.equals("group")) {
            if (getParentElement().equals("book")) {
                if (currentBook != null)
                    currentBook.setGroup(tagText);
            }
        } else if (localName.equals("sub-group")) {
            if (getParentElement().equals("book")) {
                if (currentBook != null)
                    currentBook.setSubGroup(tagText);
            }
        } else if (localName.equals("source")) {
            if (getParentElement().equals("book")) {
                if (currentBook != null)
                    currentBook.setSource(tagText);
            }
        } else if (localName.equals("footer")) {
            if (bookCollection != null) {
                if (footerLang != null) {
                    // The text after the last inline element is appended before storing. For
                    // example, "See <b>this</b> now" arrives as "See " with the b start, "this"
                    // with the b end and " now" here, giving the stored string "See <b>this</b>
                    // now".
                    footerText += tagText;
                    bookCollection.getFooter().set(footerLang, footerText);
                }
            }
        } else if (localName.equals("a")) {
            footerText += (tagText + "</a>");
            // The text already added with the closing tag is cleared so it is not added again as
            // part of the parent's text.
            clearText();
        } else if (localName.equals("b")) {
            footerText += (tagText + "</b>");
            clearText();
        } else if (localName.equals("i")) {
            footerText += (tagText + "</i>");
            clearText();
        } else if (localName.equals("u")) {
            footerText += (tagText + "</u>");
            clearText();
        } else if (localName.equals("filename")) {
            // Under book this is the book's file; under audio it names the narration of a chapter
            // clip or a file of the collection audio source.
            if (getParentElement().equals("book")) {
                if (currentBook != null) {
                    currentBook.setFilename(tagText);
                }
            } else if (getParentElement().equals("audio")) {
                // Without a src attribute the default source of the audio settings is used as the
                // location.
                if (StringUtils.isEmpty(audioFile))
                    audioFile = collection.getConfig().getAudioSettings().getDefaultSrc();
                if (audioClip != null) {
                    AudioSource narration = audioClip.getNarrationFile();
                    narration.setLength(audioLength);
                    narration.setVolume(volume);
                    narration.setLocation(audioFile);
                    // A non-empty obf key replaces the element text as the narration's filename.
                    if (StringUtils.isNotEmpty(obfKey)) {
                        narration.setFilename(obfKey);
                    } else {
                        narration.setFilename(tagText);
                    }
                } else {
                    if (audioSource != null) {
                        audioSource.setLocation(audioFile);
                        audioSource.setLength(audioLength);
                        // The collection source keeps both names: the plain filename with false
                        // and the obf key with true.
                        audioSource.addFilename(tagText, false);
                        audioSource.addFilename(obfKey, true);
                    }
                }
            }
            // Reset so the next filename falls back to the default source unless it gives its own
            // src.
            audioFile = null;
        } else if (localName.equals("background-filename")) {
            // The background file follows the narration rules: length and volume from the start
            // tag, obf key over the element text, default source when no src is given.
            if (audioClip != null) {
                AudioSource background = audioClip.getBackgroundFile();
                background.setLength(audioLength);
                background.setVolume(volume);
                if (StringUtils.isNotEmpty(obfKey)) {
                    background.setFilename(obfKey);
                } else {
                    background.setFilename(tagText);
                }
                if (StringUtils.isEmpty(audioFile))
                    audioFile = collection.getConfig().getAudioSettings().getDefaultSrc();
                background.setLocation(audioFile);
            }
        } else if (localName.equals("cover-filename")) {
            if (epubSettings != null) {
                // epub cover filename
                epubSettings.setCoverFilename(tagText);
            }
        } else if (localName.equals("timing-filename")) {
            if (audioClip != null) {
                audioClip.setTimingFilename(tagText);
            }
        } else if (localName.equals("contents-filename")) {
            // The contents filename is set whatever the parent element is.
            collection.getContents().setFilename(tagText);
        } else if (localName.equals("image-filename")) {
            // The image goes to the page whose number the last page element gave.
            currentBook.getPage(pageNumber).setImageFile(tagText);
        } else if (localName.equals("layout")) {
            // Cleared so feature elements after this layout are not stored on it.
            layout = null;
        } else if (localName.equals("app-definition")) {
            // once we have finished filling the Collection, our app definition
            // needs to be applied. This will set the text direction on the collection
            // as well as move over any display settings.
            applyAppDefinition();
        }
    }

    /**
     * The super call comes first so the base handler handles its own elements before this one; the
     * element is already on the stack that getElementPath and getParentElement read.
     */
    @Override
    protected void startElement(String localName, Attributes atts) {
        super.startElement(localName, atts);
        // Each books element adds a new book collection; its language is set only when lang is
        // non-empty.
        if (localName.equals("books")) {
            bookCollection = collection.addBookCollection();
            // get the language attribute
            String lang = atts.getValue("lang");
            if (StringUtils.isNotEmpty(lang)) {
                bookCollection.setLanguage(lang);
            }
        } else if (localName.equals("book")) {
            String code = atts.getValue("id");
            // A book without an id creates nothing, so its child elements fall through the null
            // checks on currentBook.
            if (code != null) {
                currentBook = bookCollection.addBook(code);
                String book_type = atts.getValue("type");
                if (book_type != null) {
                    // A missing type attribute gives BookType.DEFAULT.
                    currentBook.setType(BookType.fromString(book_type));
                } else
                    currentBook.setType(BookType.DEFAULT);
                String group = atts.getValue("group");
                if (group != null)
                    currentBook.setGroup(group);
                String subgroup = atts.getValue("subgroup");
                if (subgroup != null)
                    currentBook.setSubGroup(subgroup);
                String book_format = atts.getValue("format");
                if(book_format != null) {
                    BookFormat book_format_val;
                    // Only "html" in any case gives HTML; any other format value gives SFM, and
                    // without the attribute the format is left as it was.
                    book_format_val = (book_format.equalsIgnoreCase("html")) ? BookFormat.HTML :
                            BookFormat.SFM;
                    currentBook.setFormat(book_format_val);
                }
            }
        } else if (localName.equals("book-collection-name") || localName.equals(
                "book-collection-abbrev")) {
            // get the language attribute
            footerLang = atts.getValue("lang");
        } else if (localName.equals("text-direction")) {
            // Ignored outside a books element; an empty value neither sets the direction nor the
            // flag.
            if (bookCollection != null) {
                String val = atts.getValue("value");
                if (StringUtils.isNotEmpty(val)) {
                    bookCollection.setTextDirection(TextDirection.fromString(val));
                    textDirectionSet = true;
                }
            }
        } else if (localName.equals("text-font")) {
            if (bookCollection != null) {
                String family = atts.getValue("family");
                if (StringUtils.isNotEmpty(family)) {
                    bookCollection.setFontFamily(family);
                }
            }
        } else if (localName.equals("audio")) {
            // Both are cleared so filenames in this audio element never reach an earlier clip or
            // source. Inside a book a chapter clip may be made; outside any book the collection
            // audio source keyed by "" is used.
            audioClip = null;
            audioSource = null;
            // attempt to get the chapter
            if (currentBook != null) {
                // The chapter defaults to the current page number and a chapter attribute
                // overrides it, e.g. chapter="5" gives 5; with neither, -1 means no clip is made.
                int chapter = pageNumber;
                String chapter_num = atts.getValue("chapter");
                if (chapter_num != null) {
                    chapter = StringUtils.toInt(chapter_num);
                }
                // if we found a chapter number
                if (chapter >= 0) {
                    // make sure a default AudioClip entry is added, in case
                    // a <filename> or <background-filename> element not found
                    audioClip = currentBook.ensureChapterAudio(chapter);
                    // Marks that chapter audio was seen, which keeps applyAppDefinition from
                    // clearing a lone NONE audio setting.
                    chapterAudio = true;
                }
                if (audioClip != null) {
                    String background = atts.getValue("background");
                    if (background != null) {
                        // The background attribute chooses the clip's playback mode.
                        audioClip.setPlaybackMode(PlaybackMode.fromString(background));
                    }
                }

                if (audioClip != null) {
                    String duration_str = atts.getValue("duration");
                    if (duration_str != null) {
                        audioClip.setDuration(duration_str);
                    }
                }
            } else {
                // find or create the audio source
                audioSource = collection.getAudioSource("");
            }
        } else if (localName.equals("audio-story-book")) {
            if (currentBook != null) {
                // get the story book mode
                String mode = atts.getValue("mode");
                if (mode != null) {
                    // Sets the story mode that the book end keeps instead of choosing single-file.
                    currentBook.setAudioStoryMode(AudioStoryMode.fromString(mode));
                }
            }
        } else if (localName.equals("count")) {
            String chapters = atts.getValue("chapters");
            if (chapters != null) {
                // Both chapter and intro counts feed the collection's running maximum; e.g.
                // chapters="50" and intro="2" give a maximum of at least 50. Integer.parseInt
                // throws NumberFormatException for a non-numeric value.
                int count = Integer.parseInt(chapters);
                currentBook.setChapterCount(count);
                // note the greatest count
                bookCollection.updateMaxCount(count);
            }
            String intro = atts.getValue("intro");
            if (intro != null) {
                int count = Integer.parseInt(intro);
                currentBook.setIntroCount(count);
                // note the greatest count
                bookCollection.updateMaxCount(count);
            }
        } else if (localName.equals("epub")) {
            if (currentBook != null) {
                // A book's epub element targets the book's settings; outside books, the
                // collection's.
                epubSettings = currentBook.getEpubSettings();
            } else {
                if (bookCollection != null) {
                    epubSettings = bookCollection.getEpubSettings();
                }
            }
        } else if (localName.equals("feature")) {
            String feature_prop_name;
            String feature_prop_value;
            feature_prop_name = atts.getValue("name");
            feature_prop_value = atts.getValue("value");
            if (feature_prop_name != null && feature_prop_value != null) {
                // The element path picks the owner: main goes to the app config, with
                // input-buttons kept apart from other features; bc goes to the book collection;
                // epub goes to the config's epub features; layout goes to the open layout. Any
                // other path, or bc and layout without an open target, goes to the current book if
                // there is one.
                String cur_elem_path = getElementPath();
                if (cur_elem_path.equals("main")) {
                    // collection settings
                    if (feature_prop_name.equals("input-buttons")) {
                        collection.getConfig().setInputButtons(feature_prop_value);
                    } else {
                        collection.getConfig().setFeature(feature_prop_name, feature_prop_value);
                    }
                } else if (cur_elem_path.equals("bc") && bookCollection != null) {
                    // book collection settings
                    bookCollection.getFeatures().put(feature_prop_name, feature_prop_value);
                } else if (cur_elem_path.equals("epub")) {
                    // epub settings
                    collection.getConfig().getEpubFeatures().put(feature_prop_name, feature_prop_value);
                } else if (cur_elem_path.equals("layout") && layout != null) {
                    // layout settings
                    layout.getFeatures().put(feature_prop_name, feature_prop_value);
                } else if (currentBook != null) {
                    // book settings
                    currentBook.getFeatures().put(feature_prop_name, feature_prop_value);
                }
            }
        } else if (localName.equals("file")) {
            // File entries are recorded only inside a book; the obf key and index are set only
            // when non-empty.
            String filename = atts.getValue("name");
            if (StringUtils.isNotEmpty(filename)) {
                // currently only supporting files specified in the currentBook
                if (currentBook != null) {
                    FileEntry entry = currentBook.getFiles().add(filename);
                    String obf_key = atts.getValue("obf");
                    if (StringUtils.isNotEmpty(obf_key)) {
                        entry.setObfuscationKey(obf_key);
                    }
                    String index = atts.getValue("index");
                    if (StringUtils.isNotEmpty(index)) {
                        entry.setIndex(index);
                    }
                }
            }
        } else if (localName.equals("filename") || localName.equals("background-filename")) {
            // Records src, length, volume and obf key for the matching end; a non-integer len
            // gives 0 and a non-integer volume gives 100.
            audioFile = atts.getValue("src");
            String len_string = atts.getValue("len");
            if (StringUtils.isInteger(len_string)) {
                audioLength = StringUtils.toInt(len_string);
            } else {
                audioLength = 0;
            }
            // get the volume
            String volume_string = atts.getValue("volume");
            if (StringUtils.isInteger(volume_string)) {
                volume = StringUtils.toInt(volume_string);
            } else {
                volume = 100;
            }
            // get the obf key
            obfKey = atts.getValue("obf");
        } else if (localName.equals("footer")) {
            // get the language attribute
            footerLang = atts.getValue("lang");
            // The footer end stores text only when footerLang is non-null, so this makes a footer
            // without lang stored under "".
            if (footerLang == null) {
                // default is an empty string
                footerLang = "";
            }

            // initialize the footer
            footerText = "";
        } else if (localName.equals("a")) {
            String link = atts.getValue("href");
            // The text gathered before the tag comes first, then the opening tag with the href
            // written as given.
            footerText += (getText() + "<a href=\"" + link + "\">");
        } else if (localName.equals("b")) {
            footerText += (getText() + "<b>");
        } else if (localName.equals("i")) {
            footerText += (getText() + "<i>");
        } else if (localName.equals("u")) {
            footerText += (getText() + "<u>");
        } else if (localName.equals("marker")) {
            String marker_name = atts.getValue("name");
            String type_name = atts.getValue("type");
            // Only named markers that have a type are added; character styles are inline,
            // paragraph styles are paragraphs, and other types get no properties.
            if (marker_name != null && type_name != null) {
                MarkerType type = MarkerType.fromString(type_name);
                // The marker is added to the config's marker table under its name and type, and
                // the returned entry receives the properties below.
                MarkerCatalog marker = collection.getConfig().getMarkerTable().add(marker_name, type);
                // determine the properties based on the type
                switch (type) {
                    case CHARACTER_STYLE:
                        marker.setProperties(EnumSet.of(MarkerFlag.CHARACTER_STYLING, MarkerFlag.INLINE));
                        break;
                    case PARAGRAPH_STYLE:
                        marker.setProperties(EnumSet.of(MarkerFlag.PARAGRAPH));
                        break;
                }
            }
        } else if (localName.equals("layouts")) {
            String default_mode_str = atts.getValue("default");
            if (default_mode_str != null) {
                // Sets the layout mode used by default when the attribute is present.
                collection.getConfig().getLayouts().setDefaultMode(LayoutMode.fromString(default_mode_str));
            }
        } else if (localName.equals("layout")) {
            String mode_str = atts.getValue("mode");
            if (mode_str != null) {
                // Picks the existing selection for the mode; Boolean.parseBoolean makes any
                // enabled value except "true" in any case disable it.
                layout = collection.getConfig().getLayouts().getSelection(LayoutMode.fromString(mode_str));
                // if we got the layout, check to see if there is the enabled
                // value
                if (layout != null) {
                    // check to see if we are enabled
                    String enable = atts.getValue("enabled");
                    if (enable != null) {
                        layout.setEnabled(Boolean.parseBoolean(enable));
                    }
                }
            }
        } else if (localName.equals("layout-collection")) {
            String collection_name = atts.getValue("name");
            String collection_type_str = atts.getValue("type");
            if (collection_name != null) {
                // A missing type gives MAIN; the collection name is added to the layout opened by
                // the last layout element.
                LayoutCollectionType collection_type = LayoutCollectionType.MAIN;
                if (collection_type_str != null) {
                    collection_type = LayoutCollectionType.fromString(collection_type_str);
                }
                layout.getCollections().add(collection_type, collection_name);
            }
        } else if (localName.equals("page")) {
            // Get the page number
            String page_number = atts.getValue("num");
            // A non-integer or missing num leaves the earlier page number in place.
            if (StringUtils.isInteger(page_number)) {
                pageNumber = StringUtils.toInt(page_number);
            }
        } else if (localName.equals("image-motion")) {
            // get the start-area att
            String start = atts.getValue("start");
            // get the end-area att
            String end = atts.getValue("end");
            if (start != null && end != null) {
                // A motion needs both start and end areas and is set on the page given by the last
                // page element.
                ImageLayout motion = new ImageLayout(start, end);
                currentBook.getPage(pageNumber).setLayout(motion);
            }
        }
    }

    /**
     * Must be called before parsing, since the element callbacks and the overrides below read this
     * collection.
     */
    public void setCollection(Library value) {
        collection = value;
        setAppDefinition(collection);
    }

    @Override
    protected MediaSource getMediaSource(String type) {
        MediaSource mediaSource = super.getMediaSource(type);
        // Only the type "sync" replaces the base result with the config's sync media source; other
        // types keep the base result.
        if (StringUtils.isNotEmpty(type)) {
            if (type.equals("sync"))
                // it is a sync type
                mediaSource = collection.getConfig().getSyncMediaSource();
        }
        return mediaSource;
    }

    @Override
    protected Tree getTreeFor(String name) {
        // Only "main" and "books" map to config trees; any other name gives null.
        Tree tree = null;

        if (name.equals("main")) {
            tree = collection.getConfig().getMainTree();
        } else if (name.equals("books")) {
            tree = collection.getConfig().getBooksTree();
        }

        return tree;
    }
}
