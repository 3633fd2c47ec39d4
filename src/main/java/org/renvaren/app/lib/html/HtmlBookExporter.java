/*
 * Turns a library's books, chapters, notes, glossary entries and scripture-reference popups from
 * USFM-style paragraphs into HTML for app, browser HTML or EPUB output. The public render methods
 * reset the inherited output, write a head with styles and scripts, and then write a body that
 * appendChapterContent builds paragraph by paragraph. Text goes through renderText, which replaces
 * footnote, cross-reference, scripture-reference, glossary and style markers in that order and
 * records notes in the Notes given. The head's script arrays read those notes, so each body is
 * built before its head. Open-block flags, the list stack and the phrase and caller counters are
 * fields shared across calls, and they are reset for each piece of chapter content.
 */
package org.renvaren.app.lib.html;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.markup.HtmlTags;
import org.renvaren.app.lib.common.model.FileEntry;
import org.renvaren.app.lib.common.model.FileNames;
import org.renvaren.app.lib.common.model.PropertySet;
import org.renvaren.app.lib.common.model.TextDirection;
import org.renvaren.app.lib.common.model.fonts.FontList;
import org.renvaren.app.lib.common.model.styles.CssFormat;
import org.renvaren.app.lib.common.model.styles.StyleRule;
import org.renvaren.app.lib.common.model.styles.StyleSheet;
import org.renvaren.app.lib.common.output.OutputType;
import org.renvaren.app.lib.common.util.NumberDirection;
import org.renvaren.app.lib.common.util.NumberUtils;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.reader.model.AudioClip;
import org.renvaren.app.lib.reader.model.AudioTimings;
import org.renvaren.app.lib.reader.model.BloomBook;
import org.renvaren.app.lib.reader.model.BloomPage;
import org.renvaren.app.lib.reader.model.CrossReference;
import org.renvaren.app.lib.reader.model.Footnote;
import org.renvaren.app.lib.reader.model.Glossary;
import org.renvaren.app.lib.reader.model.GlossaryEntry;
import org.renvaren.app.lib.reader.model.Note;
import org.renvaren.app.lib.reader.model.Notes;
import org.renvaren.app.lib.reader.model.Paragraph;
import org.renvaren.app.lib.core.model.Library;
import org.renvaren.app.lib.reader.model.Publication;
import org.renvaren.app.lib.reader.model.ReferenceLevel;
import org.renvaren.app.lib.reader.model.ScriptureRef;
import org.renvaren.app.lib.reader.model.ScriptureReference;
import org.renvaren.app.lib.scripture.model.BookCodes;
import org.renvaren.app.lib.reader.model.VerseLines;
import org.renvaren.app.lib.stylesheet.ChapterHeadingMode;
import org.renvaren.app.lib.stylesheet.NumberingMode;
import org.renvaren.app.lib.stylesheet.Settings;
import org.renvaren.app.lib.stylesheet.StyleFilter;
import org.renvaren.app.lib.scripture.text.TextHelper;
import org.renvaren.app.lib.scripture.usfm.markers.MarkerCatalog;
import org.renvaren.app.lib.scripture.usfm.markers.MarkerFlag;
import org.renvaren.app.lib.scripture.usfm.markers.MarkerTable;
import org.renvaren.app.lib.core.config.LayoutMode;

public class HtmlBookExporter extends BookExporter {
	
	/**
	 * Display switches that loadDisplayOptions copies from the settings. When a switch is off, the
	 * matching markers are stripped or left out instead of rendered.
	 */
	private boolean showFootnotes;
	private boolean showCrossRefs;
	/**
	 * Set for each publication by loadReferenceSettings, together with refVerseSeparator, at the
	 * start of every appendChapterContent call.
	 */
	private boolean showScriptureRefs;
	private boolean showRedLetters;
	/**
	 * Numbering modes and custom symbols that getCallerLabel uses to label footnote and
	 * cross-reference callers.
	 */
	private NumberingMode footnoteCallerStyle;
	private NumberingMode crossRefCallerStyle;
	private String footnoteCallerSymbol;
	private String crossRefCallerSymbol;
	private String refVerseSeparator;
	/**
	 * Set by expandCharMarkers when the note held an xt part that was passed through the scripture
	 * linker. It is cleared again at the start of each call.
	 */
	private boolean hasCrossRefText;
	/**
	 * Chapter audio window in milliseconds. writeAudioTimings fills it for book-wide audio, and
	 * writeAudioScript reads it afterwards.
	 */
	private int audioStartTime;
	private int audioStopTime;
	
	private Library project;
	private BloomBook currentBook;
	private Settings settings;
	private BloomPage currentChapter;
	/**
	 * Marks an open paragraph or verse block div. closeVerseBlock and insertImages write a closing
	 * div only while it is true. In the plain layout it also makes the next verse start with a
	 * space.
	 */
	private boolean needsSpace;
	/**
	 * Row class number for verse-by-verse rows. closePendingSection toggles it 1, 2, 1, 2, so
	 * neighbouring rows get different classes.
	 */
	private int blockIndex;
	/**
	 * Regular expressions that are compiled on first use and then cached for the lifetime of the
	 * exporter.
	 */
	private Pattern crossRefPattern = null;
	private Pattern footnotePattern = null;
	private Pattern keywordPattern = null;
	private Pattern scriptureRefPattern = null;
	private Pattern verseRangePattern = null;
	private Pattern tagPattern = null;
	private String audioBasePath = null;
	/**
	 * True from a shown verse number until closePendingSection closes that verse's block.
	 */
	private boolean verseOpened = false;
	/**
	 * True from the table tag written for the first row until the closing tag written after the
	 * last consecutive tr row.
	 */
	private boolean tableOpen = false;
	/**
	 * True while an audio div opened by openAudioDiv still waits for its closing tag.
	 */
	private boolean audioOpen = false;
	private boolean verseByVerseMode = false;
	private boolean verseBlockLayout = false;
	private boolean includeHeadings = true;
	private boolean showChapterNumbers = true;
	private boolean showVerseNumbers = true;
	private boolean showIllustrations = false;
	private boolean linkEnabled = true;
	/**
	 * File names that findImagePath searches. While this is null, no figure resolves to an image.
	 */
	private List<String> imageNames = null;
	/**
	 * Audio files linked from the current document, in the order they appear. The list's size
	 * numbers the generated audio elements, and reset empties it.
	 */
	private List<String> audioFileNames = null;
	/**
	 * phraseIndex is the number of the next phrase suffix within the current verse. phraseOffset
	 * is the timing position where insertPhraseBreaks resumes its search.
	 */
	private int phraseIndex = 0;
	private int phraseOffset = 0;
	/**
	 * Timings of the content being built. openAudioDiv checks them in HTML output before it opens
	 * a phrase div.
	 */
	private AudioTimings currentPhraseSet = null;
	/**
	 * Shared by footnote and cross-reference callers, so in ABC mode both draw letters from one
	 * run. appendChapterContent restarts it at zero.
	 */
	private int sequenceCounter = 0;
	private String stylesheetName = "stylesheet.css";
	/**
	 * Navigation targets for the toolbar. When both links of a pair are empty, the matching book
	 * or chapter buttons are left out.
	 */
	private String nextBookLink = "";
	private String nextChapterLink = "";
	private String prevBookLink = "";
	private String prevChapterLink = "";
	private List<BloomBook> books = null;
	private boolean versePage = false;
	private boolean superscriptVerseNumbers = false;
	private DecimalFormat secondsFormat;
	private String phraseEndChars;
	private String leadingChars;
	private String trailingChars;
	private String closingQuotes;
	private String closingQuoteMarks;
	private String closingBrackets;
	/**
	 * Stack of list tags (ol or ul) that are open, one per nesting level, with the innermost last.
	 */
	private List<String> openListTags;
	
	/**
	 * setProject must run before loadDisplayOptions, because loadDisplayOptions reads the settings
	 * object that setProject takes from the library's config. The seconds format keeps at most two
	 * decimals. The character sets drive phrase splitting: leading and trailing characters that
	 * still count as part of a word, and closing quotes and brackets that stay with the phrase
	 * they end.
	 */
	public HtmlBookExporter(Library project, OutputType outType) {
		super(outType);
		setProject(project);
		loadDisplayOptions();
		secondsFormat = new DecimalFormat("#.##");
		phraseEndChars = TextHelper.parseChars(project.getConfig().getProperties().getString("audio-phrase-end-chars"));
		leadingChars = ".-'\u2019";
		trailingChars = ".,:-;";
		closingQuotes = "\u2019\u201d\u00bb\u203a\"";
		closingQuoteMarks = "\u2019\u201d\u00bb\u203a";
		closingBrackets = ")]";
		openListTags = new ArrayList<String>();
		audioFileNames = new ArrayList<String>();
	}
	
	/**
	 * Looks for the Unicode right-to-left mark. When the source has one, replaceReferences repeats
	 * it after a reference's book and chapter label.
	 */
	private boolean hasRtlMark(String text) {
		return text.contains("\u200F");
	}

	/**
	 * Reads every display switch and caller option from the settings, once, when the exporter is
	 * constructed.
	 */
	private void loadDisplayOptions() {
		showChapterNumbers = settings.getBoolean("show-chapter-numbers");
		showVerseNumbers = settings.getBoolean("show-verse-numbers");
		showIllustrations = settings.getBoolean("show-illustrations");
		showFootnotes = settings.getBoolean("show-footnotes");
		showCrossRefs = settings.getBoolean("show-cross-refs");
		showRedLetters = settings.getBoolean("show-red-letters");
		footnoteCallerStyle = settings.getFootnoteCallerStyle();
		footnoteCallerSymbol = getSetting("footnote-caller-symbol");
		crossRefCallerStyle = settings.getCrossRefCallerStyle();
		crossRefCallerSymbol = getSetting("crossref-caller-symbol");
	}

	/**
	 * Tests whether a whole tag string, as cut out by HtmlTags.getTagAt, matches the HTML tag
	 * pattern. A '<' that does not form a matching tag is treated as ordinary text.
	 */
	private boolean matchesMarkup(String tag) {
		if (tagPattern == null) {
			tagPattern = HtmlTags.getTagPattern();
		}
		return tagPattern.matcher(tag).matches();
	}
	
	/**
	 * Flattens image sources in an imported HTML page into one folder. For a png, jpg, jpeg or gif
	 * source, the path is dropped and the file name is put under "images" for HTML output or
	 * "illustrations" otherwise. For example, src="pics/a/b.png" becomes src="images/b.png". Any
	 * other source is copied unchanged.
	 */
	private String rewriteImageSources(String html) {
		StringBuffer bufData = new StringBuffer(html.length());
		boolean isHtml = (outputType == OutputType.HTML);
		// Only src or SRC in exactly those cases is matched, with single or double quotes. The
		// rewritten attribute always uses double quotes.
		Pattern imagePat = Pattern.compile("(?:src|SRC)=[\"'](.*?)[\"']");
		Matcher mat = imagePat.matcher(html);
		while (mat.find()) {
			String src = mat.group(1);
			String ext = StringUtils.getExtension(src);
			if (ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("gif")) {
				String relocSrc = StringUtils.getFileName(src);
				String subDir = (isHtml ? "images" : "illustrations");
				String imgTag = "src=\"" + subDir + "/" + relocSrc + "\"";
				mat.appendReplacement(bufData, Matcher.quoteReplacement(imgTag));
			}
			else {
				String imgTag = mat.group(0);
				mat.appendReplacement(bufData, Matcher.quoteReplacement(imgTag));
			}
		}
		mat.appendTail(bufData);
		return bufData.toString();
	}
	
	/**
	 * Writes a head with no book or chapter, for pages such as the about page.
	 */
	private void addBaseStyles() {
		Publication publication = project.getDefaultPublication();
		writeBasicHead(publication);
	}

	private boolean showsHeadings() {
		return includeHeadings;
	}

	/**
	 * Limit on how many chapters a chapter-range popup collects, counting the first chapter.
	 */
	private int getMaxRangeChapters() {
		return 3;
	}

	/**
	 * Suffix of the phrase taken most recently, which is phraseIndex minus one. After one
	 * takeNextPhrase from index 0, this is suffix 0 again.
	 */
	private String getPreviousPhrase() {
		return AudioTimings.phraseSuffix(phraseIndex - 1);
	}

	/**
	 * Returns the suffix for the current phrase number and then advances it. Two calls starting
	 * from index 0 give suffixes 0 and 1.
	 */
	private String takeNextPhrase() {
		String phrase = AudioTimings.phraseSuffix(phraseIndex);
		phraseIndex++;
		return phrase;
	}
	
	private boolean isGlossaryBook() {
		return (currentBook != null ? currentBook.isGlossary() : false);
	}
	
	/**
	 * Spacer wrapped in a vsp span, written after verse numbers and after note callers in EPUB
	 * asides.
	 */
	private String getVerseSpacer() {
		return span("vsp", spacer);
	}
	
	private MarkerTable getCharacterStyles() {
		return project.getConfig().getMarkerTable();
	}
	
	/**
	 * Writes a JavaScript fade that changes the background colour every 50 ms. A time_elapsed of
	 * 1000 gives 20 steps. Each step subtracts a twentieth of the start-to-end difference from
	 * each colour channel. After the last step, the final colour is set and the timer is cleared.
	 */
	private void addFadeScript() {
		writeLine("function fade(element, startcolor, endcolor, finalcolor, time_elapsed) {");
		writeLine("");
		writeLine("   var steps = time_elapsed / 50;");
		writeLine("   var red_change   = (startcolor[0] - endcolor[0]) / steps;");
		writeLine("   var green_change = (startcolor[1] - endcolor[1]) / steps;");
		writeLine("   var blue_change  = (startcolor[2] - endcolor[2]) / steps;");
		writeLine("");
		writeLine("\tvar currentcolor = startcolor;");
		writeLine("\tvar displaycolor = [0,0,0];");
		writeLine("\tvar stepcount = 0;");
		writeLine("");
		writeLine("\tvar timer = setInterval(function(){");
		writeLine("\t    currentcolor[0] -= red_change;");
		writeLine("\t    currentcolor[1] -= green_change;");
		writeLine("\t    currentcolor[2] -= blue_change;");
		writeLine("");
		writeLine("\t    displaycolor[0] = parseInt(currentcolor[0]);");
		writeLine("\t    displaycolor[1] = parseInt(currentcolor[1]);");
		writeLine("\t    displaycolor[2] = parseInt(currentcolor[2]);");
		writeLine("");
		writeLine("\t    element.style.backgroundColor = 'rgb(' + displaycolor.toString() + ')';");
		writeLine("\t    stepcount += 1;");
		writeLine("\t    if (stepcount >= steps) {");
		writeLine("\t        element.style.backgroundColor = finalcolor;");
		writeLine("\t        clearInterval(timer);");
		writeLine("\t    }");
		writeLine("\t}, 50);");
		writeLine("}");
	}
	
	/**
	 * Matches each footnote part: a marker starting with f, or xt, and its content up to the next
	 * such marker or the end. For "\fr 1:2 \ft text" this gives ("fr", " 1:2 ") and then ("ft", "
	 * text").
	 */
	private Pattern getFootnotePattern() {
		if (footnotePattern == null) {
			String s = "\\\\(f[a-z]+\\*?|xt\\*?)(.*?)(?=\\\\f|\\\\xt|$)";
			footnotePattern = Pattern.compile(s);
		}
		return footnotePattern;
	}
	
	/**
	 * Same splitting for cross-references. Every marker starting with x begins a new part.
	 */
	private Pattern getCrossRefPattern() {
		if (crossRefPattern == null) {
			String s = "\\\\(x[a-z]+\\*?)(.*?)(?=\\\\x|$)";
			crossRefPattern = Pattern.compile(s);
		}
		return crossRefPattern;
	}
	
	/**
	 * Book part of a reference: an optional leading 1, 2 or 3 with a space, then word characters
	 * or periods, as in "1 Jn" or "Gen.". The pattern is built and cached on first use, so it
	 * keeps the separators that were set at that time.
	 */
	private Pattern getScriptureRefPattern() {
		if (scriptureRefPattern == null) {
			String s = "(?:[123] )?[\\w.]+";
			scriptureRefPattern = buildVerseRefPattern(s);
		}
		return scriptureRefPattern;
	}
	
	/**
	 * A verse or a verse range with a hyphen or en dash: "12" gives group 1 "12", and "12-14" also
	 * gives group 2 "14".
	 */
	private Pattern getVerseRangePattern() {
		if (verseRangePattern == null) {
			String s = "(\\d{1,3})(?:[-\u2013](\\d{1,3}))?";
			verseRangePattern = Pattern.compile(s);
		}
		return verseRangePattern;
	}
	
	private boolean isVersePage() {
		return versePage;
	}

	/**
	 * Folder that image paths are built from. EPUB uses a parent-relative folder, and output types
	 * not listed here get an empty prefix.
	 */
	private String getImageDirectory() {
		String path = "";
		
		switch (outputType) {
		case APP:
			path = "illustrations";
			break;
			
		case HTML:
			path = "images";
			break;
			
		case EPUB:
			path = "../Images";
			break;

		default:
			path = "";
			break;
		}
		
		return path;
	}
	
	/**
	 * Counts the entries equal to key. appendChapterContent uses this to number headings of one
	 * kind in order.
	 */
	private int countOccurrences(List<String> list, String key) {
		int count = 0;
		for (String item : list) {
			count = (item.equals(key) ? count + 1 : count);
		}
		return count;
	}
	
	/**
	 * Converts milliseconds to seconds text: 1500 gives "1.5" and 2000 gives "2". A comma from a
	 * locale's decimal separator becomes a period, so the JavaScript timing values parse.
	 */
	private String formatSeconds(int ms) {
		return secondsFormat.format(ms / 1000.0).replace(',', '.');
	}
	
	/**
	 * Splits already rendered HTML into one audio div per timed phrase. It copies the text one
	 * character at a time and skips over tags. At each phrase end, or after the word that a
	 * word-level timing names, it closes the caller's open audio div and opens one for the next
	 * phrase. The innermost open span is closed before each break and reopened after it, so the
	 * divs nest correctly. blockKey is the verse key the timings are labelled with, and verseKey
	 * supplies extra break characters.
	 */
	private String insertPhraseBreaks(String text, String blockKey, AudioTimings phraseData, String verseKey) {
		int sLen = text.length();
		StringBuilder sbData = new StringBuilder(sLen);
		int wordIndex = 0;
		boolean foundWord = false;
		boolean withinMarkup = false;
		String openSpanTag = "";
	
		int phrasePosition = 0;
		// The caller has already opened the div for the phrase taken last, so the search looks for
		// that previous suffix, starting at phraseOffset. Saving the position lets the next
		// paragraph of the same verse resume from it.
		phrasePosition = phraseData.indexOf(blockKey, getPreviousPhrase(), phraseOffset);
		phraseOffset = phrasePosition;
		ScriptureReference phraseRef = phraseData.getPhrase(phrasePosition);
		
		for (int i = 0; i < sLen; i++) {
			char ch = text.charAt(i);
			sbData.append(ch);
			
			boolean atPhrase;
			if (phraseRef != null) {
				// Breaks are made only while the current timing entry belongs to this block. Once
				// the entries move past it, the rest of the text stays in the open div.
				atPhrase = phraseRef.getText().equals(blockKey);
			}
			else {
				atPhrase = false;
			}
			
			// renderText has turned every '<' from the source into &lt;. So a '<' here, followed
			// by a letter or '/', comes from generated markup and is checked as a tag.
			if (ch == '<' && !withinMarkup) {
				if (i < sLen - 1) {
					char ch2 = text.charAt(i + 1);
					if (Character.isLetter(ch2) || ch2 == '/') {
						String tag = HtmlTags.getTagAt(text, i);
						withinMarkup = matchesMarkup(tag);
						if (withinMarkup) {
							// Only the most recently opened span is remembered, and a closing span
							// forgets it. A break therefore reopens at most that one span.
							if (tag.startsWith("<span")) {
								openSpanTag = tag;
							}
							else if (tag.startsWith("</span>")) {
								openSpanTag = "";
							}
						}
					}
				}
			}
			else if (ch == '>' && withinMarkup) {
				withinMarkup = false;
			}
			else {
				// A word that starts at the first character counts as word one for word-level
				// timings.
				if (!withinMarkup && i == 0) {
					if (TextHelper.isWordChar(text, 0, leadingChars, trailingChars)) {
						wordIndex++;
						foundWord = true;
					}
				}
				else if (!withinMarkup && i > 0 && i < sLen - 4 && atPhrase) {
					boolean isBreak;
					isBreak = ((phraseRef.hasPhrase()) && isPhraseBoundary(ch, verseKey));
					if (isBreak) {
						// Punctuation between digits stays inside the phrase. In "3:16" the colon
						// follows 3 and comes before 1. In "12, 13" the comma is followed by a
						// space and then a digit. So neither is a break.
						if (trailingChars.indexOf(ch) >= 0 && Character.isDigit(text.charAt(i - 1))) {
							char ch1 = text.charAt(i + 1);
							char ch2 = text.charAt(i + 2);
							if (Character.isDigit(ch1) || ch1 == ' ' && Character.isDigit(ch2)) {
								isBreak = false;
							}
						}
						// A semicolon that ends &nbsp;, &lt; or &gt; within the last eight output
						// characters belongs to the entity and is not treated as a phrase end.
						if (ch == ';') {
							// at end of entity reference? ex: &nbsp;
							int entityStart = sbData.lastIndexOf("&");
							if (entityStart >= 0) {
								int sbLen = sbData.length();
								if (sbLen - entityStart < 8) {
									String entity = sbData.subSequence(entityStart, sbLen).toString();
									if (entity.equals("&nbsp;") || entity.equals("&lt;") || entity.equals("&gt;")) {
										isBreak = false;
									}
								}
							}
						}
					}
					if (isBreak) {
						// Word numbering restarts with each sentence-level phrase.
						wordIndex = 0;
					}
					boolean isWordBreak = false;
					// Word-level timing: the word count rises when the text steps into a word, and
					// isWord marks the step out of one. With getWordIndex 3, the break falls right
					// after the second word ends, so the third word starts the new phrase.
					if (!isBreak && phraseRef != null && phraseRef.hasWordIndex()) {
						// Check for transition into a word.
						boolean isWord = false;
						if (TextHelper.isWordChar(text, i + 1, leadingChars, trailingChars)) {
							if (!foundWord) {
								wordIndex++;
								foundWord = true;
							}
						}
						else if (foundWord) {
							foundWord = false;
							isWord = true;
						}
						if (isWord && wordIndex == phraseRef.getWordIndex() - 1) {
							isWordBreak = true;
						}
					}
					if (isBreak || isWordBreak) {
						// A space that ends a phrase is removed from the output and the index is
						// stepped back. The space is then collected below and written after the
						// closing div instead of inside it.
						if (ch == ' ' && isBreak) {
							sbData.setLength(sbData.length() - 1);
							i--;
						}
						else if (ch == '\u0591') {
							while (i < sLen - 1 && Character.isAlphabetic(text.charAt(i + 1))) {
								sbData.append(text.charAt(i + 1));
								i++;
							}
						}

						// Before breaking, the ending phrase takes in any closing quotes and
						// brackets, further phrase-end characters, a '>', a space followed by a
						// closing quote, bracket or '>', and a closing span. For 'end." Next' with
						// the break at the period, the quote is copied first and the break comes
						// after it.
						if (i < sLen - 1) {
							char nextCh = (i < sLen - 1 ? text.charAt(i + 1) : '\0');
							char subNextCh = (i < sLen - 2 ? text.charAt(i + 2) : '\0');
							while ((isClosingQuote(nextCh) || isClosingBracket(nextCh)) ||
									((nextCh != ' ') && isPhraseBoundary(nextCh, verseKey)) ||
									(nextCh == '>') ||
									(nextCh == ' ' && (isTrailingQuote(subNextCh) || isClosingBracket(subNextCh) || subNextCh == '>')) ||
									(nextCh == '<' && subNextCh == '/' && HtmlTags.getTagAt(text, i + 1).equals("</span>"))) {
								if (nextCh == ' ') {
									sbData.append(nextCh);
									sbData.append(subNextCh);
									i += 2;
								}
								else if (nextCh == '<') {
									// The span is closed inside the ending phrase, so it must not
									// be closed again or reopened at the div break.
									sbData.append("</span>");
									openSpanTag = "";
									i += 7;		// "</span>" length
								}
								else {
									sbData.append(nextCh);
									i++;
								}
								if (i >= sLen - 1) {
									break;
								}
								nextCh = (i < sLen - 1 ? text.charAt(i + 1) : '\0');
								subNextCh = (i < sLen - 2 ? text.charAt(i + 2) : '\0');
							}
						}

						// Check for a footnote marker.
						String subString = text.substring(i + 1);
						while (subString.startsWith("<span class=\"footnote\">")) {
							int spanEnd = subString.indexOf("</span>");
							if (spanEnd > 0) {
								spanEnd += 7;		// "</span>" length
								String spanText = subString.substring(0, spanEnd);
								sbData.append(spanText);
								i += spanText.length();
								subString = text.substring(i + 1);
							}
							else {
								break;
							}
						}

						// With fewer than four characters left, the rest is copied and i moves to
						// the end, so no new div is opened for such a short tail.
						if (sLen - i < 4) {
							// There's no room left for any additional break after leading markup or spaces.
							sbData.append(text.substring(i + 1));
							i = sLen - 1;
						}

						// Spaces after the break are held back and written between the closing div
						// and the opening div.
						StringBuilder sbSpaces = new StringBuilder();
						while (i < sLen - 1 && text.charAt(i + 1) == ' ') {
							sbSpaces.append(' ');
							i++;
						}

						if (i < sLen - 1) {
							if (StringUtils.isNotEmpty(openSpanTag)) {
								sbData.append("</span>");
							}
							sbData.append("</div>");
							sbData.append(sbSpaces.toString());
							String audioKey;
							// A sentence break takes the next suffix and looks it up from the
							// current position. A word break reuses the current entry's label and
							// moves on to the following entry.
							if (isBreak) {
								String nextPhrase = takeNextPhrase();
								audioKey = ScriptureReference.combineKey(blockKey, nextPhrase);
								phrasePosition = phraseData.indexOf(blockKey, nextPhrase, phrasePosition);
							}
							else {
								audioKey = phraseRef.label();
								phrasePosition++;
							}
							openAudioDiv(sbData, audioKey);
							if (StringUtils.isNotEmpty(openSpanTag)) {
								sbData.append(openSpanTag);
							}
							phraseRef = phraseData.getPhrase(phrasePosition);
							foundWord = false;
						}
						else {
							sbData.append(sbSpaces.toString());
						}
					}
				}
			}
		}
		return sbData.toString();
	}
	
	/**
	 * ABC numbering cycles through 26 letters. With sequenceCounter 27 the caller is "b" (27 % 26
	 * = 1). A custom sequence takes the space-separated callers of the symbol setting in turn. In
	 * default mode, a "+" caller also gets the next letter, while any other caller is shown as
	 * written.
	 */
	private String getCallerLabel(String caller, NumberingMode mode, String customSymbol) {
		String callerLabel = caller;
		
		switch (mode) {
		case CUSTOM_SYMBOL:
			// Custom symbol mode shows the same symbol for every caller and does not touch the
			// counter.
			callerLabel = customSymbol;
			break;
			
		case ABC:
			callerLabel = Character.toString((char) ('a' + (sequenceCounter % 26)));
			sequenceCounter++;
			break;

		case CUSTOM_SEQUENCE:
			String[] sequence = customSymbol.split(" ");
			// With the symbol setting "* † ‡" and the counter at 4, the index is 4 % 3 = 1, which
			// gives "†".
			callerLabel = sequence[sequenceCounter % sequence.length];
			sequenceCounter++;
			break;
			
		default:
			if (caller.equals("+")) {
				callerLabel = Character.toString((char) ('a' + (sequenceCounter % 26)));
				sequenceCounter++;
			}
			else {
				callerLabel = caller;
			}
			break;
		}
		return callerLabel;
	}
	
	/**
	 * Handles stylesheet links in an imported HTML page. A CSS link whose file is among the book's
	 * files is replaced: when isHtmlOutput is true, by an inline style element with the file's
	 * content; otherwise, by a link into the css folder. Links to other files, and CSS files the
	 * book does not carry, are copied unchanged.
	 */
	private String rewriteLinks(String html, BloomBook book, BloomPage chapter) {
		Pattern linkPat = Pattern.compile("<link.*?(?:href|HREF)=[\"'](.*?)[\"'].*?>(</link>)?");
		Matcher mat = linkPat.matcher(html);
		StringBuffer bufData = new StringBuffer(html.length());
		while (mat.find()) {
			String linkHref = mat.group(1);
			String ext = StringUtils.getExtension(linkHref);
			StringBuilder bufReplace = new StringBuilder();
			String replacement;
			
			if (ext.equalsIgnoreCase("css")) {
				String styleName = StringUtils.getFileName(linkHref);
				FileEntry cssFile = book.getFiles().find(styleName);

				// Add the CSS file into the HTML.
				if (cssFile != null) {
					if (isHtmlOutput()) {
						bufReplace.append("<style>").append(newline);
						if (cssFile.hasContent()) {
							bufReplace.append(cssFile.getContent());
						}
						bufReplace.append("</style>").append(newline);
					}
					else {
						bufReplace.append("<link rel=\"stylesheet\" ");
						bufReplace.append("href=\"").append("css/").append(styleName).append("\" type=\"text/css\" />");
					}
					replacement = bufReplace.toString();
				}
				else {
					replacement = mat.group(0);
				}
			}
			else {
				replacement = mat.group(0);
			}
			mat.appendReplacement(bufData, Matcher.quoteReplacement(replacement));
		}
		mat.appendTail(bufData);
		return bufData.toString();
	}

	/**
	 * Applies the remaining inline conversions in a fixed order: bracketed links, figures,
	 * backslash style markers, '~' to the spacer, the spacer around guillemets and before '?' and
	 * '!', word breaks for " //", and \zbr line breaks. Each step runs only when its trigger text
	 * is present.
	 */
	private String applyTextReplacements(String text, Notes notes) {
		String replacement = text;

		if (replacement.contains("[")) {
			replacement = linkifyUrls(replacement);
		}
		
		if (replacement.contains("\\fig")) {
			replacement = insertImages(replacement, notes);
		}
		
		if (replacement.contains("\\")) {
			replacement = expandStyleMarkers(replacement);
		}
		
		if (replacement.contains("~")) {
			// Every '~' becomes the spacer string.
			replacement = replacement.replaceAll("~", spacer);
		}
		
		// A space just inside a guillemet, or just before '?' or '!', is replaced by the spacer.
		// The '?' is escaped because replaceAll takes a regular expression.
		if (replacement.contains("\u00AB ")) {
			replacement = replacement.replaceAll("\u00AB ", "\u00AB" + spacer);
		}
		
		if (replacement.contains(" \u00BB")) {
			replacement = replacement.replaceAll(" \u00BB", spacer + "\u00BB");
		}

		if (replacement.contains(" ?")) {
			replacement = replacement.replaceAll(" \\?", spacer + "?");
		}
		
		if (replacement.contains(" !")) {
			replacement = replacement.replaceAll(" !", spacer + "!");
		}
		
		if (replacement.contains("//")) {
			replacement = insertWordBreaks(replacement);
		}
		
		if (replacement.contains("\\zbr")) {
			replacement = replaceBreaks(replacement);
		}

		return replacement;
	}

	/**
	 * Used by renderText for text that contains \xt. When scripture references are hidden, they
	 * are stripped. Otherwise each match of the reference-text pattern has its group 1 replaced by
	 * linked references.
	 */
	private String processScriptureRefs(String text, Notes notes, Publication project) {
		String replacement = text;

		if (!showScriptureRefs) {
			replacement = stripScriptureRefs(replacement);
		}
		else {
			Pattern refPattern = getReferenceTextPattern();
			Matcher mat = refPattern.matcher(replacement); 
			StringBuffer buffer = new StringBuffer(replacement.length());
			while (mat.find()) {
				String refText = mat.group(1);
				String refLink = linkScriptureRefs(refText, notes, project, currentBook);
				mat.appendReplacement(buffer, Matcher.quoteReplacement(refLink));
			}
			mat.appendTail(buffer);
			replacement = buffer.toString();
		}

		return replacement;
	}
	
	/**
	 * Links references in two passes. The first pass uses the generic book pattern and collects
	 * book names the publication does not recognise as keywords. Then, for each keyword, every
	 * book name the publication lists for it is turned into its own pattern, and the result is
	 * scanned again. Without notes, or with references hidden, the text is returned as it is.
	 */
	private String linkScriptureRefs(String text, Notes notes, Publication project, BloomBook book) {
		String replacement;

		if (showScriptureRefs && notes != null) {
			Pattern scrRef = getScriptureRefPattern();
			List<String> keywords = new ArrayList<String>();
			replacement = replaceReferences(scrRef, text, notes, keywords, project, book);
			StringUtils.removeDuplicates(keywords);
			for (String keyword : keywords) {
				Iterator bookTitles = project.getBookNames(keyword).iterator();
				while (bookTitles.hasNext()) {
					String titlePat = (String) bookTitles.next() + "|\\w";
					Pattern keywordPat = buildVerseRefPattern(titlePat);
					replacement = replaceReferences(keywordPat, replacement, notes, null, project, book);
				}
			}
		}
		else {
			replacement = text;
		}

		return replacement;
	}

	/**
	 * Replaces every match of findRef with reference links. Groups 2 to 7 hold a
	 * chapter:verse-chapter:verse range, and groups 8 to 11 hold a chapter with an optional verse
	 * list or chapter range, in the layout that buildVerseRefPattern builds. Matches with no
	 * resolvable book are copied unchanged.
	 */
	private String replaceReferences(Pattern findRef, String text, Notes notes, List<String> keywords, Publication project, BloomBook book) {
		Matcher mat = findRef.matcher(text);
		StringBuffer buf = new StringBuffer(text.length());
		// lastBookName carries a book forward to later references that omit one, starting with the
		// current book. In "Gen 1:3; 2:4", the second reference links into Genesis.
		String lastBookName = (book != null ? book.getId() : "");

		while (mat.find()) {
			String bookName = null;
			String bookID;
			// A match that is only a number, such as a lone "5", gets no book and is copied
			// unchanged.
			boolean isBareNumber = StringUtils.isNumber(mat.group(0));

			bookID = mat.group(1);
			if (!isBareNumber) {
				if (StringUtils.isNotEmpty(bookID)) {
					// A known book id sets the book. An unknown one is collected as a keyword for
					// a second pass. Because lastBookName is cleared, following references without
					// a book are also left unlinked.
					bookName = project.findBookId(bookID);
					lastBookName = null;
					if (bookName == null && keywords != null) {
						keywords.add(bookID);
					}
				}
				else {
					bookName = lastBookName;
					bookID = "";
				}
			}

			if (bookName != null) {
				String refText = "";
				String bookLabel;
				if (StringUtils.isEmpty(bookID)) {
					bookLabel = "";
				}
				else {
					bookLabel = bookID + " ";
				}
				// Example "Gen 1:3-2:4": start chapter 1, verse 3, end chapter 2, verse 4. The
				// label is rebuilt with refVerseSeparator between chapter and verse.
				if (mat.group(2) != null) {
					// Book Chapter:Verse-Chapter:Verse
					// group 2 = whole string of verses
					// group 3 = starting chapter number
					// group 4 = starting verse number (or first verse in a list of verses)
					// group 5 = hyphen or separator for range
					// group 6 = ending chapter number (optional)
					// group 7 = ending verse number (optional)
					String startChapter = mat.group(3);
					String startVerse = mat.group(4);
					String rangeSep = mat.group(5);
					String endingChapter = mat.group(6);
					String endingVerse = mat.group(7);
					int iStartChapter = StringUtils.parseNumber(startChapter);
					int iEndingChapter = StringUtils.parseNumber(endingChapter);
					ScriptureRef refLink = new ScriptureRef(bookName, iStartChapter, startVerse);
					refLink.setEndChapter(iEndingChapter);
					refLink.setEndVerse(endingVerse);
					String refLabel = bookLabel + startChapter + refVerseSeparator + startVerse + rangeSep + endingChapter + refVerseSeparator + endingVerse;
					String chapterLink = getReferenceLink(project, refLink, notes);
					refText = wrapRefLink(chapterLink, refLabel);
				}
				else if (mat.group(8) != null) {
					// Book Chapter[:Verses]
					// group 8 = whole reference
					// group 9 = chapter number
					// group 10 = separator
					// group 11 = verse list, or last chapter of a range
					String chapterList = mat.group(9);
					int chapter = NumberUtils.parseInt(chapterList);
					String separator;
					if (mat.group(10) != null) {
						separator = mat.group(10);
					}
					else {
						separator = "";
					}
					boolean isRange = (separator.equals("-") || separator.equals("\u2013") || separator.equals("\u2014"));
					String lastChapter = mat.group(11);
					String refLabel;
					// In a one-chapter book such as Jude, "Jude 5" moves its number into the verse
					// list, drops the chapter from the label and sets the chapter to 1. The loop
					// below then links verse 5 with the label "Jude 5".
					if (BookCodes.getChapterCount(bookName) == 1) {
						// A book with one chapter: the numbers are verses.
						if (lastChapter != null) {
							if (isRange) {
								chapterList += separator + lastChapter;
							}
							else {
								chapterList = lastChapter;
							}
						}
						refLabel = "";
						chapter = 1;
					}
					else {
						refLabel = chapterList;
						chapterList = lastChapter;
					}
					// With no verse part, as in "Gen 3", the result is one link to the whole
					// chapter, labelled "Gen 3".
					if (chapterList == null) {
						ScriptureRef refLink = new ScriptureRef(bookName, chapter, "");
						String chapterLink = getReferenceLink(project, refLink, notes);
						refText = wrapRefLink(chapterLink, bookLabel + refLabel);
					}
					else if (isRange) {
						int iLastChapter = StringUtils.parseNumber(chapterList);
						ScriptureRef refLink = new ScriptureRef(bookName, chapter, "");
						refLink.setEndChapter(iLastChapter);
						String refLabel2 = refLabel + separator + chapterList;
						String chapterLink = getReferenceLink(project, refLink, notes);
						refText = wrapRefLink(chapterLink, bookLabel + refLabel2);
					}
					else {
						// A verse list. With ":" as the chapter-verse separator and "," as the
						// list separator, "Gen 3:4,6" gives one link labelled "Gen 3:4" and a
						// second link ", 6", each pointing to its own verse.
						Pattern intPat = getVerseRangePattern();
						Matcher mat2 = intPat.matcher(chapterList);
						String rangeDash = (chapterList.contains("\u2013") ? "\u2013" : "-");
						boolean isFirst = true;
						String label;
						while (mat2.find()) {
							label = mat2.group(1);
							String endingVerse = mat2.group(2);
							if (endingVerse != null) {
								label += rangeDash + endingVerse;
							}
							ScriptureRef refLink = new ScriptureRef(bookName, chapter, label);
							String verseLink = getReferenceLink(project, refLink, notes);
							if (isFirst) {
								String refLabel2 = (bookLabel + refLabel).trim();
								if (StringUtils.isNotEmpty(label)) {
									if (hasRtlMark(text)) {
										// Add Unicode Character 'RIGHT-TO-LEFT MARK' (U+200F)
										refLabel2 = refLabel2 + "\u200F";
									}
									if (StringUtils.isEmpty(refLabel)) {
										refLabel2 += " " + label;
									}
									else {
										refLabel2 += refVerseSeparator + label;
									}
								}
								refText = wrapRefLink(verseLink, refLabel2);
								isFirst = false;
							}
							else {
								refText += ", " + wrapRefLink(verseLink, label);
							}
						}
					}
				}
				mat.appendReplacement(buf, Matcher.quoteReplacement(refText));
				// This book becomes the default for later references in the same text.
				lastBookName = bookName;
			}
			else {
				mat.appendReplacement(buf, Matcher.quoteReplacement(mat.group(0)));
			}
		}
		mat.appendTail(buf);
		return buf.toString();
	}

	/**
	 * Builds the body element for one chapter or introduction. The steps are: clear the chapter's
	 * notes; open a body with the layout class and the stylesheet's direction; in HTML, add the
	 * top toolbar and open the content div; show the story picture; add the book headers; add the
	 * content; in EPUB, add the note asides; add the footer; in HTML, close the content div and
	 * add the audio toolbar.
	 */
	private String buildBodyHtml(BloomBook book, BloomPage chapter) {
		boolean isHtml = (outputType == OutputType.HTML);
		boolean isEpub = (outputType == OutputType.EPUB);
		StringBuilder bufHtml = new StringBuilder();
		bufHtml.setLength(0);
		Publication project = this.project.getPublication(book);
		currentChapter = chapter;
		// Clearing the notes makes note indexes start from zero for this page, and
		// appendChapterContent clears them again.
		currentChapter.getNotes().clear();
		String layoutType = getLayoutClass(book);
		String direction = settings.getStyleSheet().find("body").getProperty("direction");
		bufHtml.append("<body class=\"").append(layoutType).append("\" dir=\"" + direction + "\">");
		bufHtml.append(newline).append(newline);

		if (isHtml) {
			appendToolbar(bufHtml, book, chapter);
			bufHtml.append("<div id=\"content\">").append(newline);
		}

		// Story books in HTML or EPUB show the chapter's picture at the top.
		if ((isHtml || isEpub) && book.isStory() && chapter.hasImageFile()) {
			String imagePath = getImageDirectory() + "/" + chapter.getImageFileName(); 
			bufHtml.append("<img src=\"" + imagePath + "\" />").append(newline);
		}
		
		// The book's header paragraphs appear only on pages numbered 1 or below, which are the
		// introduction and the first chapter.
		if (chapter.getNumber() <= 1) {
			appendHeaderMarkers(book, bufHtml, chapter.getNotes());
		}
		
		if (chapter.isIntroduction()) {
			appendIntroduction(project, book, bufHtml);
		}
		else {
			appendMainBody(project, book, chapter, bufHtml);
		}

		// EPUB back matter comes after the content, because the notes it lists are gathered while
		// the content is rendered.
		if (isEpubOutput()) {
			appendBackMatter(project, chapter, bufHtml);
		}

		appendFooter(project, book, bufHtml);

		bufHtml.append(newline);
		if (isHtml) {
			bufHtml.append("</div>").append(newline);
			appendBottomToolbar(bufHtml, book, chapter);
		}
		bufHtml.append("</body>");
		return bufHtml.toString();
	}

	/**
	 * Replaces each "\v 12" or "\v 12-14" left in table cells with verse-number markup from
	 * appendVerseNumber. When verse numbers are hidden, the marker is simply removed.
	 */
	private String replaceVerseMarkers(Publication project, String html) {
		String replacement = html;
		
		if (replacement.contains("\\v")) {
			String s = "\\\\v (\\d+(-\\d+)?)";
			Pattern verseBeginPat = Pattern.compile(s);
			Matcher mat = verseBeginPat.matcher(replacement); 
			StringBuffer buffer = new StringBuffer(replacement.length());
			while (mat.find()) {
				String verseNum = mat.group(1);
				StringBuilder sb = new StringBuilder();
				appendVerseNumber(project, verseNum, sb);
				mat.appendReplacement(buffer, Matcher.quoteReplacement(sb.toString()));
			}
			mat.appendTail(buffer);
			replacement = buffer.toString();
		}
		
		return replacement;
	}

	/**
	 * Renders a note whose HTML has already been expanded: glossary words are linked first, and
	 * then the general text replacements run.
	 */
	private String renderParagraph(Publication project, Note para, Notes notes, String noteHtml) {
		StringBuilder sbHtml = new StringBuilder();
		sbHtml.setLength(0);
		String rawHtml = applyTextReplacements(linkGlossaryWords(project, noteHtml, notes), notes);
		sbHtml.append(rawHtml);

		if (!hasCrossRefText) {
		}
		
		return sbHtml.toString();
	}

	/**
	 * EPUB chapter file name: the book's position in the publication plus one, padded to two
	 * places, then the book id, then the chapter padded to three places, then .xhtml. A verse adds
	 * "#v" plus the verse, matching the "v" anchor ids that appendChapterContent writes for EPUB
	 * and HTML.
	 */
	private String buildChapterFileName(Publication project, ScriptureRef link) {
		StringBuilder bldr = new StringBuilder();
		
		bldr.append(StringUtils.padNumber(project.getBookIndex(link.getBookId()) + 1, 2)).
			append("-").append(link.getBookId()).append("-").append(StringUtils.padNumber(link.getChapter(), 3)).append(".xhtml");

		if (link.hasVerse()) {
			bldr.append("#v").append(link.getVerse());
		}
		
		return bldr.toString();
	}

	/**
	 * Returns the marker of the paragraph at index, or an empty string past the end, so a
	 * look-ahead beyond the last paragraph compares against an empty string.
	 */
	private String getMarkerCode(VerseLines paragraphs, int index) {
		return (index < paragraphs.size() ? paragraphs.get(index).getMarker() : "");
	}
	
	private String renderCrossRefs(CrossReference xRef, Notes notes, Publication project) {
		return expandCharMarkers(xRef, notes, project, getCrossRefPattern(), "xt");
	}
	
	private String renderFootnoteText(Footnote footnote, Notes notes, Publication project) {
		return expandCharMarkers(footnote, notes, project, getFootnotePattern(), "ft");
	}
	
	/**
	 * Wraps each marker part of a note in a span named after the marker. After a closing marker
	 * ending in '*', the text that follows gets the default tag instead. Opening markers lose one
	 * leading space or no-break space, and xt parts go through the scripture linker. For "\xo 1:2
	 * \xt Gen 3:4", this gives an xo span with "1:2 " and an xt span whose reference is linked.
	 */
	private String expandCharMarkers(Note para, Notes notes, Publication project, Pattern findPattern, String defaultTag) {
		String rawHtml = para.getText();
		Matcher mat = findPattern.matcher(rawHtml);
		StringBuffer defBuffer = new StringBuffer(rawHtml.length());
		hasCrossRefText = false;
		while (mat.find()) {
			String tag = mat.group(1);
			String content = mat.group(2);
			if (tag.endsWith("*")) {
				tag = defaultTag;
			}
			else {
				if (content.startsWith(" ") || content.startsWith("\u00A0")) {
					content = content.substring(1);
				}
				if (tag.equals("xt")) {
					content = linkScriptureRefs(content, notes, project, para.getBook());
					hasCrossRefText = true;
				}
			}
			String extended = span(tag, content);
			mat.appendReplacement(defBuffer, Matcher.quoteReplacement(extended));
		}
		mat.appendTail(defBuffer);
		return defBuffer.toString();
	}

	/**
	 * Writes one verse of a parallel publication inside a block classed with its column index. It
	 * picks the verse paragraph whose number equals verseNum, or a range that ends at it, along
	 * with the unnumbered paragraphs that follow. Each new paragraph, poetry or list marker starts
	 * a fresh div of the same class.
	 */
	private void appendVerseByVerse(int chapterIndex, Publication publication, BloomPage chapter,
									String verseNum, StringBuilder sb, Notes notes) {
		String verseClass = "verse-by-verse-verse verse-by-verse-" + Integer.toString(chapterIndex);
		boolean isVerse;
		openVerseBlock(sb, verseClass);

		List<Paragraph> paragraphs = chapter.getParagraphs(); 
		boolean inVerse = false;
		for (Paragraph para : paragraphs) {
			String paraNumber = para.getNumber();
			String marker = para.getMarker();
			EnumSet<MarkerFlag> flags = MarkerCatalog.getFlags(getCharacterStyles().get(marker));
			
			isVerse = false;
			if (inVerse && paraNumber.equals("")) {
				isVerse = true;
			}
			if (!isVerse && flags.contains(MarkerFlag.VERSE_NUMBER)) {
				if (paraNumber.equals(verseNum)) {
					isVerse = true;
				}
				else if (paraNumber.contains("-")) {
					// A range counts as the verse it ends on: "3-5" matches verseNum "5" but not
					// "3".
					int dash = paraNumber.indexOf("-");
					if (dash > 0) {
						isVerse = verseNum.equals(Integer.toString(NumberUtils.parseInt(paraNumber.substring(dash + 1))));
					}
				}
			}
			if (isVerse) {
				// Headings and blank lines inside the verse are skipped, but the verse continues
				// past them.
				if (flags.contains(MarkerFlag.SECTION_HEADING)) {
					inVerse = true;
					continue;
				}
				if (flags.contains(MarkerFlag.BLANK_LINE)) {
					inVerse = true;
					continue;
				}
				if (flags.contains(MarkerFlag.PARAGRAPH) || flags.contains(MarkerFlag.POETRY) || flags.contains(MarkerFlag.LIST)) {
					// A new paragraph closes the current div and opens another one of the same
					// class.
					sb.append("</div><div class=\"" + verseClass + "\">");
				}
				String text = para.getText();
				if (StringUtils.isNotEmpty(text)) {
					sb.append(renderText(publication, text, notes));
				}
				inVerse = true;
				continue;
			}
			// A paragraph numbered for another verse, or one that does not follow the verse, ends
			// it.
			inVerse = false;
		}
		
		closeVerseBlockInner(sb);
	}

	/**
	 * Writes the chapter number styled as a drop capital, followed by a space, but only when
	 * chapter numbers are shown for this book.
	 */
	private void openDropCapDiv(StringBuilder sb, BloomBook book, String text) {
		if (shouldShowChapterNumbers(book)) {
			String subText = getLayoutClassStyle("c-drop", text);
			sb.append(subText).append(" ");
		}
	}

	/**
	 * Writes a chapter label styled by its marker, followed by a space, under the same book-level
	 * show rule as the drop capital.
	 */
	private void appendLabel(StringBuilder sb, BloomBook book, String text, String marker) {
		if (shouldShowChapterNumbers(book)) {
			String subText = getLayoutClassStyle(marker, text);
			sb.append(subText).append(" ");
		}
	}

	/**
	 * Writes the empty book and chapter menu divs, which the #book-menu and #chapter-menu rules of
	 * appendCssRules start hidden, followed by the top navigation bar.
	 */
	private void appendToolbar(StringBuilder sb, BloomBook book, BloomPage chapter) {
		sb.append("<div id=\"book-menu\"></div>").append(newline);
		sb.append("<div id=\"chapter-menu\"></div>").append(newline);
		sb.append(newline);
		sb.append("<div id=\"toolbar-top\">").append(newline);
		appendNavigation(sb, book, chapter, "navigation-top");
		sb.append("</div>").append(newline).append(newline);
	}

	private void appendNavigation(StringBuilder sb, BloomBook book, BloomPage chapter, String className) {
		appendNavigationBar(sb, book, chapter, className, getPrevBookLink(), getPrevChapterLink(), getNextBookLink(), getNextChapterLink());
	}

	/**
	 * Builds the navigation row. Book buttons appear when either book link is set, and chapter
	 * buttons when either chapter link is set. In the same cases the book and chapter selectors
	 * become menu links; otherwise they are plain labels. The chapter selector's onclick uses the
	 * chapters, hasIntro and baseRef variables that writeChapterList writes. An introduction page
	 * shows "i" as its chapter.
	 */
	public static void appendNavigationBar(StringBuilder sb, BloomBook book, BloomPage chapter, String className,
											String prevBookLink, String prevChapterLink, String nextBookLink, String nextChapterLink) {
		boolean allowBookNav = false;
		String bookName = book.getName();
		
		// See if we need to add a selector for book navigation.
		if (StringUtils.isNotEmpty(prevBookLink) || StringUtils.isNotEmpty(nextBookLink)) {
			allowBookNav = true;
		}

		// See if we need to add a selector for chapter navigation.
		boolean allowChapterNav = false;
		if (StringUtils.isNotEmpty(prevChapterLink) || StringUtils.isNotEmpty(nextChapterLink)) {
			allowChapterNav = true;
		}

		// Add the navigation buttons to the topbar.
		sb.append("<div class=\"" + className + "\">").append(newline);
		if (allowBookNav) {
			sb.append("  ");
			String button = "<a href='" + prevBookLink + "' title='" + getLocalizedString("Navigation_Previous_Book") + "'>&nbsp;&lt;&lt;&nbsp;</a>";
			appendSpan(sb, "button", button);
			sb.append(newline);
		}
		if (allowChapterNav) {
			sb.append("  ");
			String button = "<a href='" + prevChapterLink + "' title='" + getLocalizedString("Navigation_Previous_Chapter") + "'>" + "&nbsp;&nbsp;&lt;&nbsp;&nbsp;" + "</a>";
			appendSpan(sb, "button", button);
			sb.append(newline);
		}
		sb.append("  ");
		String spacer = "&nbsp;&nbsp;";
		String label = spacer + bookName + spacer;
		if (allowBookNav) {
			sb.append("<span id=\"book-selector\"><a href=\"#\" onclick=\"toggleBookMenu(); return false;\">").
			append(label).append("</a></span>");
		}
		else {
			sb.append("<span id=\"book-selector\"").append(">").append(label).append("</span>");
		}
		sb.append(newline);
		String chNum = (chapter.isIntroduction() ? "i" : chapter.getNumberText());
		label = spacer + chNum + spacer;
		if (allowChapterNav) {
			sb.append("<span id=\"chapter-selector\"><a href=\"#\" onclick=\"toggleChapterMenu(chapters, hasIntro, baseRef); return false;\">"
					+ label + "</a></span>");
		}
		else {
			sb.append("<span id=\"chapter-selector\"").append(">").append(label).append("</span>");
		}
		sb.append(newline);
		if (allowChapterNav) {
			sb.append("  ");
			String button = "<a href='" + nextChapterLink + "' title='" + getLocalizedString("Navigation_Next_Chapter") + "'>" + "&nbsp;&nbsp;&gt;&nbsp;&nbsp;" + "</a>";
			appendSpan(sb, "button", button);
			sb.append(newline);
		}
		if (allowBookNav) {
			sb.append("  ");
			String button = "<a href='" + nextBookLink + "' title='" + getLocalizedString("Navigation_Next_Book") + "'>&nbsp;&gt;&gt;&nbsp;</a>";
			appendSpan(sb, "button", button);
			sb.append(newline);
		}
		sb.append("</div>").append(newline);
	}
	
	/**
	 * Writes the fixed CSS for browser pages. It covers top and bottom toolbars fixed to the
	 * window edges, a centred content column whose top and bottom margins keep text clear of them,
	 * buttons, audio highlight classes, tooltips, and the book and chapter selectors and menus.
	 * For right-to-left text, the selectors' left and right margins are swapped.
	 */
	private void appendCssRules(StringBuilder bufScript, Publication project) {
		
		TextDirection dir = project.getTextDirection();

		appendLine(bufScript, "");
		appendLine(bufScript, "#toolbar-top {");
		appendLine(bufScript, "    background: #FAFAFA;");
		appendLine(bufScript, "    border-bottom: 1px solid #DDD;");
		appendLine(bufScript, "    -moz-box-shadow: 0 5px 5px -5px #CCC;");
		appendLine(bufScript, "    -webkit-box-shadow: 0 5px 5px -5px #CCC;");
		appendLine(bufScript, "    box-shadow: 0 5px 5px -5px #CCC;");
		appendLine(bufScript, "    top: 0px;");
		appendLine(bufScript, "    width: 100%;");
		appendLine(bufScript, "    position: fixed;");
		appendLine(bufScript, "    z-index: 2000;");
		appendLine(bufScript, "    text-align: center;");
		appendLine(bufScript, "}");
		appendLine(bufScript, "#content {");
		appendLine(bufScript, "    max-width: 800px;");
		appendLine(bufScript, "    height: auto;");
		appendLine(bufScript, "    padding-left: 5%;");
		appendLine(bufScript, "    padding-right: 5%;");
		appendLine(bufScript, "    margin: 80px auto 150px;");
		appendLine(bufScript, "}");
		appendLine(bufScript, "#toolbar-bottom {");
		appendLine(bufScript, "    background: #FAFAFA;");
		appendLine(bufScript, "    border-top: 1px solid #DDD;");
		appendLine(bufScript, "    -moz-box-shadow: 0 -5px 5px -5px #CCC;");
		appendLine(bufScript, "    -webkit-box-shadow: 0 -5px 5px -5px #CCC;");
		appendLine(bufScript, "    box-shadow: 0 -5px 5px -5px #CCC;");
		appendLine(bufScript, "    bottom: 0px;");
		appendLine(bufScript, "    width: 100%;");
		appendLine(bufScript, "    position: fixed;");
		appendLine(bufScript, "    text-align: center;");
		appendLine(bufScript, "}");
		appendLine(bufScript, ".audio-player {");
		appendLine(bufScript, "    padding-top: 20px;");
		appendLine(bufScript, "    padding-bottom: 12px;");
		appendLine(bufScript, "}");
		appendLine(bufScript, ".navigation-top {");
		appendLine(bufScript, "    text-align: center;");
		appendLine(bufScript, "    padding-top: 16px;");
		appendLine(bufScript, "    padding-bottom: 10px;");
		appendLine(bufScript, "}");

		// CSS rules for navigation buttons.
		appendLine(bufScript, ".button {");
		appendLine(bufScript, "    -webkit-border-radius: 4px;");
		appendLine(bufScript, "    -moz-border-radius: 4px;");
		appendLine(bufScript, "    border-radius: 4px;");
		appendLine(bufScript, "    border: solid 1px #CCCCCC;");
		appendLine(bufScript, "    background: #F0F0F0;");
		appendLine(bufScript, "    padding: 2px;");
		appendLine(bufScript, "    margin-left: 2px;");
		appendLine(bufScript, "    margin-right: 2px;");
		appendLine(bufScript, "    text-decoration: none;");
		appendLine(bufScript, "    color: #808080;");
		appendLine(bufScript, "    font-family: Arial, Helvetica, sans-serif;");
		appendLine(bufScript, "    font-weight: bold;");
		appendLine(bufScript, "    cursor: pointer;");
		appendLine(bufScript, "}");
		appendLine(bufScript, ".button:hover {");
		appendLine(bufScript, "    background: #DDDDDD;");
		appendLine(bufScript, "}");
		appendLine(bufScript, ".button a:link, .button a:visited {");
		appendLine(bufScript, "    text-decoration: none;");
		appendLine(bufScript, "    color: #808080;");
		appendLine(bufScript, "\t   font-weight: bold;");
		appendLine(bufScript, "}");

		appendLine(bufScript, ".selectable {");
		appendLine(bufScript, "    cursor: pointer;");
		appendLine(bufScript, "}");
		// The aud classes style the phrase divs written by openAudioDiv, and a selected phrase
		// gets the stronger yellow.
		appendLine(bufScript, ".aud.selected:hover {");
		appendLine(bufScript, "    background-color: #FFFF20;");
		appendLine(bufScript, "    cursor: pointer;");
		appendLine(bufScript, "}");
		appendLine(bufScript, ".aud.selected {");
		appendLine(bufScript, "    background-color: #FFFF99;");
		appendLine(bufScript, "}");
		appendLine(bufScript, ".aud:hover {");
		appendLine(bufScript, "    background-color: #EEEEEE;");
		appendLine(bufScript, "    cursor: pointer;");
		appendLine(bufScript, "}");
		appendLine(bufScript, ".tooltipster-theme {");
		appendLine(bufScript, "    border-radius: 5px;");
		appendLine(bufScript, "    background: #fff;");
		appendLine(bufScript, "    box-shadow: 0px 0px 14px rgba(0,0,0,0.3);");
		appendLine(bufScript, "    color: #2c2c2c;");
		appendLine(bufScript, "}");
		appendLine(bufScript, ".tooltipster-theme .tooltipster-content {");
		appendLine(bufScript, "    font-family: font1, 'Arial', sans-serif;");
		appendLine(bufScript, "    font-size: 15px;");
		appendLine(bufScript, "    line-height: 16px;");
		appendLine(bufScript, "    padding: 8px 10px;");
		appendLine(bufScript, "}");

		// CSS rules for book and chapter selectors.
		appendLine(bufScript, "#book-selector {");
		appendLine(bufScript, "    -webkit-border-radius: 4px;");
		appendLine(bufScript, "    -moz-border-radius: 4px;");
		appendLine(bufScript, "    border-radius: 4px;");
		appendLine(bufScript, "    border: solid 1px #CCCCCC;");
		appendLine(bufScript, "    background: #F0F0F0;");
		appendLine(bufScript, "    padding: 2px;");
		if (dir == TextDirection.RIGHT_TO_LEFT) {
			appendLine(bufScript, "    margin-left: 2px;");
			appendLine(bufScript, "    margin-right: 12px;");
		}
		else {
			appendLine(bufScript, "    margin-left: 12px;");
			appendLine(bufScript, "    margin-right: 2px;");
		}
		appendLine(bufScript, "    text-decoration: none;");
		appendLine(bufScript, "    color: #808080;");
		appendLine(bufScript, "    font-weight: bold;");
		appendLine(bufScript, "    cursor: pointer;\t");
		appendLine(bufScript, "}");
		appendLine(bufScript, "#book-selector a {");
		appendLine(bufScript, "    text-decoration:none;");
		appendLine(bufScript, "    color: inherit;");
		appendLine(bufScript, "}");
		appendLine(bufScript, "#book-selector:hover {");
		appendLine(bufScript, "    background-color: #DDDDDD;");
		appendLine(bufScript, "    cursor: pointer;");
		appendLine(bufScript, "}");
		appendLine(bufScript, "#chapter-selector {");
		appendLine(bufScript, "    -webkit-border-radius: 4px;");
		appendLine(bufScript, "    -moz-border-radius: 4px;");
		appendLine(bufScript, "    border-radius: 4px;");
		appendLine(bufScript, "    border: solid 1px #CCCCCC;");
		appendLine(bufScript, "    background: #F0F0F0;");
		appendLine(bufScript, "    padding: 2px;");
		if (dir == TextDirection.RIGHT_TO_LEFT) {
			appendLine(bufScript, "    margin-left: 12px;");
			appendLine(bufScript, "    margin-right: 2px;");
		} else {
			appendLine(bufScript, "    margin-left: 2px;");
			appendLine(bufScript, "    margin-right: 12px;");
		}
		appendLine(bufScript, "    text-decoration: none;");
		appendLine(bufScript, "    color: #808080;");
		appendLine(bufScript, "    font-weight: bold;");
		appendLine(bufScript, "    cursor: pointer;\t");
		appendLine(bufScript, "}");
		appendLine(bufScript, "#chapter-selector a {");
		appendLine(bufScript, "    text-decoration:none;");
		appendLine(bufScript, "    color: inherit;");
		appendLine(bufScript, "}");
		appendLine(bufScript, "#chapter-selector:hover {");
		appendLine(bufScript, "    background-color: #DDDDDD;");
		appendLine(bufScript, "    cursor: pointer;");
		appendLine(bufScript, "}");
		appendLine(bufScript, "#book-menu {");
		appendLine(bufScript, "    position: absolute;");
		appendLine(bufScript, "    visibility: hidden;");
		appendLine(bufScript, "    overflow: auto;");
		appendLine(bufScript, "    border: 1px solid #D0D0D0;");
		appendLine(bufScript, "    background-color: #F9F9F9;");
		appendLine(bufScript, "    padding: 5px;");
		appendLine(bufScript, "    -webkit-box-shadow: 2px 2px 5px 0px #e0e0e0;");
		appendLine(bufScript, "    -moz-box-shadow: 2px 2px 5px 0px #e0e0e0;");
		appendLine(bufScript, "    box-shadow: 2px 2px 5px 0px #e0e0e0;");
		appendLine(bufScript, "    z-index: 999;");
		appendLine(bufScript, "}");
		appendLine(bufScript, "#chapter-menu {");
		appendLine(bufScript, "    position: absolute;");
		appendLine(bufScript, "    visibility: hidden;");
		appendLine(bufScript, "    overflow: auto;");
		appendLine(bufScript, "    border: 1px solid #D0D0D0;");
		appendLine(bufScript, "    background-color: #F9F9F9;");
		appendLine(bufScript, "    padding: 5px;");
		appendLine(bufScript, "    -webkit-box-shadow: 2px 2px 5px 0px #e0e0e0;");
		appendLine(bufScript, "    -moz-box-shadow: 2px 2px 5px 0px #e0e0e0;");
		appendLine(bufScript, "    box-shadow: 2px 2px 5px 0px #e0e0e0;");
		appendLine(bufScript, "    z-index: 999;");
		appendLine(bufScript, "}");
		appendLine(bufScript, ".book-menu-item {");
		appendLine(bufScript, "    color: black;");
		appendLine(bufScript, "    padding-left: 6px;");
		appendLine(bufScript, "    padding-right: 6px;");
		appendLine(bufScript, "}");
		appendLine(bufScript, ".book-menu-item a {");
		appendLine(bufScript, "    text-decoration:none;");
		appendLine(bufScript, "    color: inherit;");
		appendLine(bufScript, "    width: 100%;");
		appendLine(bufScript, "    display: block;");
		appendLine(bufScript, "}");
		appendLine(bufScript, ".book-menu-item:hover {");
		appendLine(bufScript, "    background-color: #EEEEEE;");
		appendLine(bufScript, "    cursor: pointer;");
		appendLine(bufScript, "}");
		appendLine(bufScript, ".chapter-menu-item {");
		appendLine(bufScript, "    text-align: center;");
		appendLine(bufScript, "    display: inline;");
		appendLine(bufScript, "    color: black;");
		appendLine(bufScript, "    width: 100%;");
		appendLine(bufScript, "    display: block;");
		appendLine(bufScript, "    margin-left: 0px;");
		appendLine(bufScript, "    margin-right: 16px;");
		appendLine(bufScript, "}");
		appendLine(bufScript, ".chapter-menu-item a {");
		appendLine(bufScript, "    text-decoration:none;");
		appendLine(bufScript, "    color: inherit;");
		appendLine(bufScript, "    width: 100%;");
		appendLine(bufScript, "    display: block;");
		appendLine(bufScript, "}");
		appendLine(bufScript, ".chapter-menu-item:hover {");
		appendLine(bufScript, "    background-color: #EEEEEE;");
		appendLine(bufScript, "    cursor: pointer;");
		appendLine(bufScript, "}");
		appendLine(bufScript, ".intro-menu-item {");
		appendLine(bufScript, "    color: black;");
		appendLine(bufScript, "    text-align: center;");
		appendLine(bufScript, "    padding-left: 6px;");
		appendLine(bufScript, "    padding-right: 6px;");
		appendLine(bufScript, "}");
		appendLine(bufScript, ".intro-menu-item a {");
		appendLine(bufScript, "    text-decoration:none;");
		appendLine(bufScript, "    color: inherit;");
		appendLine(bufScript, "    width: 100%;");
		appendLine(bufScript, "    display: block;");
		appendLine(bufScript, "}");
		appendLine(bufScript, ".intro-menu-item:hover {");
		appendLine(bufScript, "    background-color: #EEEEEE;");
		appendLine(bufScript, "    cursor: pointer;");
		appendLine(bufScript, "}");
		appendLine(bufScript, ".chapter-table {");
		appendLine(bufScript, "    width: 100%;");
		appendLine(bufScript, "}");
	}
	
	/**
	 * Ends the verse that is still open. In verse-by-verse mode, it closes the paragraph block and
	 * the lang1 div, adds the parallel publications' blocks for the same verse, and then closes
	 * the row. With one verse per block, only the verse block is closed.
	 */
	private void closePendingSection(StringBuilder bufHtml, BloomPage chapter, String verseNum, Notes notes) {
		if (verseOpened) {
			verseOpened = false;

			if (verseByVerseMode) {
				closeVerseBlock(bufHtml);
				closeVerseBlockInner(bufHtml);
				appendVerseByVerseBlocks(chapter, verseNum, bufHtml, notes);
				closeVerseBlockInner(bufHtml);
				// Alternates the row class between block1 and block2 for the next verse.
				blockIndex = (blockIndex % 2) + 1;
			}
			else if (verseBlockLayout) {
				closeVerseBlock(bufHtml);
			}
		}
	}
	
	/**
	 * Writes one EPUB aside per note. The ids are the key plus the index, such as "f0" and "f1".
	 * These match the "#f" plus index hrefs that applyFootnoteMarkers writes for the callers.
	 */
	private void appendFootnotes(List<Footnote> footnotes, String noteKey, Publication project, BloomPage chapter, StringBuilder bufHtml) {
		int i = 0;
		for (Footnote footnote : footnotes) {
			String id = noteKey + Integer.toString(i);
			bufHtml.append(newline);
			String epubType = "footnote";
			bufHtml.append("<aside epub:type=\"" + epubType + "\" id=\"" + id + "\">");
			bufHtml.append("<div>");
			bufHtml.append("<sup>" + footnote.getCaller() + "</sup>" + getVerseSpacer()); 
			bufHtml.append(renderFootnoteEntry(project, footnote, null));
			bufHtml.append("</div>");
			bufHtml.append("</aside>");
			i++;
		}
	}

	/**
	 * Writes the book's header paragraphs, each with its normalized marker as both span and layout
	 * class, followed by two blank b blocks that separate them from the text.
	 */
	private void appendHeaderMarkers(BloomBook book, StringBuilder bufHtml, Notes notes) {
		List<Paragraph> headerMarkers = book.getHeaderParagraphs();
		for (Paragraph para : headerMarkers) {
			String markerCode = normalizeMarker(para.getMarker());
			String rawHtml = applyTextReplacements(para.getText(), notes);
			bufHtml.append(getLayoutClassStyle(markerCode, span(markerCode, rawHtml)));
		}
		
		bufHtml.append(getLayoutClassStyle("b", ""));
		bufHtml.append(getLayoutClassStyle("b", ""));
	}

	/**
	 * Reads the publication's reference switches. With a null publication, the previous values
	 * stay in place.
	 */
	private void loadReferenceSettings(Publication project) {
		if (project != null) {
			PropertySet properties = project.getProperties();
			showScriptureRefs = properties.getBoolean("show-scripture-refs");
			refVerseSeparator = properties.getString("ref-chapter-verse-separator");
		}
	}
	
	/**
	 * Writes a shown verse number and the spacer after it. When the publication uses right-to-left
	 * numbers in the default direction, a right-to-left mark goes before the number and before
	 * each hyphen, so "3-5" becomes "&#x200f;3&#x200f;-5" once the number has been formatted.
	 */
	private void appendVerseNumber(Publication project, String verseNum, StringBuilder sb) {
		if (showVerseNumbers) {
			String verseNumber = project.formatNumber(verseNum);
			// Add a right-to-left mark before the verse number and any range hyphen.
			if (project.hasRtlNumbers() && (project.getNumberDirection() == NumberDirection.DEFAULT)) {
				verseNumber = "&#x200f;" + verseNumber;
				if (verseNumber.contains("-") && !verseNumber.contains("&#x200f;-")) {
					verseNumber = verseNumber.replace("-", "&#x200f;-");
				}
			}
			
			// In the app, each verse number is a link to "V-" plus the unformatted verse number.
			boolean isVerseLink = (outputType == OutputType.APP);
			if (isVerseLink) {
				sb.append("<a href=\"V-" + verseNum + "\" class=\"verse-link\">");
			}
			if (superscriptVerseNumbers) {
				sb.append("<sup>").append(span("v", verseNumber)).append("</sup>");
			}
			else {
				sb.append(span("v", verseNumber));
			}
			if (isVerseLink) {
				sb.append("</a>");
			}
			sb.append(getVerseSpacer());
		}
	}

	/**
	 * Moves a glossary keyword paragraph into its entry. From "\k word\k* definition", the trimmed
	 * keyword selects the entry. The paragraph, and each following paragraph up to the next one
	 * containing \k, is added to the entry. The [\s\S] classes let the keyword and the definition
	 * span line breaks.
	 */
	private void appendKeywordLine(Publication project, String text, List<Paragraph> paragraphs, int paragraphIndex) {
		if (keywordPattern == null) {
			String s = "\\\\k ([\\s\\S]*?)\\\\k\\*([\\s\\S]*)";
			keywordPattern = Pattern.compile(s, 0);
		}
		String keyword = "";
		Matcher mat = keywordPattern.matcher(text);
		if (mat.find()) {
			keyword = mat.group(1);
			GlossaryEntry primaryEntry = project.getGlossary().findEntry(keyword.trim());
			// The whole keyword paragraph is stored as an m paragraph of the entry.
			Paragraph keywordParagraph = new Paragraph("m", "", paragraphs.get(paragraphIndex).getText());

			primaryEntry.getParagraphs().add(keywordParagraph);
			// Check for additional paragraphs belonging to same glossary entry
			for (int i = paragraphIndex + 1; i < paragraphs.size(); i++) {
				String nextText = paragraphs.get(i).getText();
				if (nextText.contains("\\k")) {
					break;
				}
				Paragraph nextParagraph = new Paragraph(paragraphs.get(i));
				primaryEntry.getParagraphs().add(nextParagraph); 
			}
		}
	}
	
	/**
	 * Writes a JavaScript object mapping keys such as "F-0" to note HTML, then calls initFootnotes
	 * with it. Nothing is written for an empty list. Footnotes and cross-references are numbered
	 * by their position in the list. Glossary references use their entry index, matching the ids
	 * of the marker spans in the body.
	 */
	private void appendScriptArray(Publication project, List<?> notes, String arrayName, String arrayTag) {
		if (notes.size() > 0) {
			writeLine("var " + arrayName + " = {");
			int i = 0;
			for (Object note : notes) {
				String noteText;
				int noteIndex;
				if (note instanceof Note) {
					Note paragraph = (Note) note;
					// With no Notes list, references inside the note stay unlinked, because
					// linkScriptureRefs links only when notes are given.
					Notes noteLists = null;
					String noteHtml = null;
					
					if (paragraph instanceof Footnote) {
						noteHtml = renderFootnoteText((Footnote) paragraph, noteLists, project);
					}
					else if (paragraph instanceof CrossReference) {
						noteHtml = renderCrossRefs((CrossReference) paragraph, noteLists, project);
					}
					
					noteText = renderParagraph(project, paragraph, noteLists, noteHtml);
					noteIndex = i;
				}
				else if (note instanceof Integer) {
					// Glossary definitions
					noteIndex = ((Integer) note).intValue();
					GlossaryEntry entry = project.getGlossary().getEntry(noteIndex);
					Notes glossaryNotes = new Notes();
					StringBuilder sbHtml = new StringBuilder();
					appendChapterContent(entry.getParagraphs(), project, null, null, sbHtml, glossaryNotes);
					noteText = sbHtml.toString();
				}
				else {
					noteIndex = 0;
					noteText = null;
				}
				if (StringUtils.isNotEmpty(noteText)) {
					noteText = noteText.replaceAll("\\r?\n", "");
					// 15 is the length of '<div class="m">', which becomes a plain div.
					if (noteText.startsWith("<div class=\"m\">")) {
						noteText = "<div>" + noteText.substring(15);
					}
					
					// Double quotes are escaped so the HTML fits inside a JavaScript string
					// literal.
					noteText = noteText.replace("\"", "\\\"");
					String line = "    \"" + arrayTag + "-" + Integer.toString(noteIndex) + "\": \"" + noteText + "\"";
					i++;
					if (i < notes.size()) {
						line += ",";
					}
					writeLine(line);
				}
			}
			writeLine("};");
			writeLine("");
			writeLine("initFootnotes(" + arrayName + ");");
			writeLine("");
		}
	}
	
	/**
	 * Appends the publication's footer text, with its bracketed links converted, in a footer div.
	 * Nothing is added without a publication or a footer.
	 */
	private void appendFooter(Publication project, BloomBook book, StringBuilder bufHtml) {
		if (project != null) {
			if (project.hasFooter()) {
				// We have footer text to append into the chapter.
				String footer = linkifyUrls(project.getFooter().getText());
				bufHtml.append("<div class=\"footer\">");
				bufHtml.append("<span class=\"footer\">" + footer + "</span>");
				bufHtml.append("</div>");
			}
		}
	}
	
	private void appendMainBody(Publication project, BloomBook book, BloomPage chapter, StringBuilder bufHtml) {
		appendChapterContent(chapter.getParagraphs(), project, book, chapter, bufHtml, chapter.getNotes());
	}

	/**
	 * Writes a spacer div, then EPUB asides for this chapter's footnotes (ids f0, f1, and so on)
	 * and, when present, endnotes (ids e0 onward).
	 */
	private void appendBackMatter(Publication project, BloomPage chapter, StringBuilder bufHtml) {
		bufHtml.append(newline);
		bufHtml.append("<div>").append("&#160;").append("</div>");
		bufHtml.append(newline);

		// Create a special marker, "f", to indicate footnote links.
		String noteMarker = "f";
		appendFootnotes(chapter.getNotes().getFootnotes(), noteMarker, project, chapter, bufHtml);

		// See if there are end notes for this chapter.
		if (chapter.getNotes().hasEndnotes()) {
			// Create a special marker, "e", to indicate end-note links.
			noteMarker = "e";
			appendFootnotes(chapter.getNotes().getEndnotes(), noteMarker, project, chapter, bufHtml);
		}
	}
	
	/**
	 * Writes one table row. Any open audio div and verse block are closed first, and the table is
	 * opened at the first row. Each cell is rendered like ordinary text, then gets verse markers
	 * and scripture links. The table is closed when the next paragraph is not a tr row, or when
	 * this is the last paragraph.
	 */
	private void appendTableRow(Publication project, VerseLines paragraphs, StringBuilder bufHtml, Notes notes,
									String tableRow, int row) {
		// Close other open sections.
		closeAudioDiv(bufHtml);
		closeVerseBlock(bufHtml);

		// Write a table tag.
		if (!tableOpen) {
			bufHtml.append(newline).append("<table cellpadding=\"5\">").append(newline);
			tableOpen = true;
		}

		// Write a table row.
		bufHtml.append("<tr>");
		
		// Parse the table row into cells and write the cells.
		Pattern cellPat = Pattern.compile("\\\\(t[c|h]r?\\d) (.*?)(?=$|\\\\t)");
		// Cells look like "\tc1 text" or "\th2 text". Each runs up to the next backslash-t or the
		// end of the row, and its code becomes the td class.
		Matcher mat = cellPat.matcher(tableRow);
		StringBuffer bufData = new StringBuffer(tableRow.length());
		while (mat.find()) {
			int i = 1;
			String cellCode = mat.group(i++);
			String cellText = mat.group(i++);
			String html = renderText(project, cellText, notes);
			html = replaceVerseMarkers(project, html);
			html = linkScriptureRefs(html, notes, project, currentBook);
			html = "<td class=\"" + cellCode + "\">" + html + "</td>";
			mat.appendReplacement(bufData, Matcher.quoteReplacement(html));
		}
		mat.appendTail(bufData);

		// Write the table row cells.
		bufHtml.append(bufData.toString());

		// Close the table row,
		bufHtml.append("</tr>").append(newline);

		// Write the table's ending tag if this is the last row.
		Paragraph nextPara;
		if (row < paragraphs.size() - 1) {
			nextPara = paragraphs.get(row + 1);
		}
		else {
			nextPara = null;
		}
		if (nextPara == null || !nextPara.getMarker().equals("tr")) {
			bufHtml.append("</table>").append(newline);
			tableOpen = false;
		}
	}
	
	/**
	 * Writes the script arrays for footnotes, endnotes, cross-references and glossary references,
	 * but only when the page has notes or glossary references.
	 */
	private void appendNoteSections(Publication project, Notes notes) {
		if (notes.hasNotes() || notes.hasGlossaryRefs()) {
			writeLine("");
			writeLine("// Footnotes and Cross-references");
			appendScriptArray(project, notes.getFootnotes(), "footnotes", "F");
			appendScriptArray(project, notes.getEndnotes(), "footnotes", "E");
			appendScriptArray(project, notes.getCrossRefs(), "crossrefs", "X");
			appendScriptArray(project, notes.getGlossaryRefs(), "glossary", "G");
		}
	}

	/**
	 * In verse-by-verse layout, the first parallel publication is the primary one, already
	 * written. Each later publication with the same book and chapter number gets its verse
	 * appended, classed by its position, which writeStyleRules styles with that publication's font
	 * and direction.
	 */
	private void appendVerseByVerseBlocks(BloomPage refChapterData, String verseNum, StringBuilder bufHtml, Notes notes) {
		// If this is verse-by-verse mode, append the other Bible translation secondary
		// blocks to this primary Bible's block.
		if (settings.getLayoutMode() == LayoutMode.VERSE_BY_VERSE) {
			List<Publication> parallelPublications = project.getParallelPublications();
			if (parallelPublications.size() > 1) {
				openVerseBlock(bufHtml, "verse-by-verse-block");
				for (int i = 1; i < parallelPublications.size(); i++) {
					Publication publication = parallelPublications.get(i);
					BloomBook otherBook = publication.getBook(currentBook.getId());
					if (otherBook != null) {
						BloomPage otherChapter = otherBook.getChapter(refChapterData.getNumber());
						if (otherChapter != null) {
							appendVerseByVerse(i, publication, otherChapter, verseNum, bufHtml, notes);
						}
					}
				}
				closeVerseBlockInner(bufHtml);
			}
		}
	}

	/**
	 * Adds a chapter's paragraphs for verses verse1 to verse2 to the list, leaving out chapter
	 * markers. With both bounds at 0, every paragraph is taken.
	 */
	private void collectVerses(BloomPage chapterData, VerseLines paragraphs, int verse1, int verse2) {
		Paragraph prevPara = null;
		int verse = 0;
		for (Paragraph para : chapterData.getParagraphs()) {
			if (verse1 == 0 && verse2 == 0) {
				if (!para.getMarker().equals("c")) {
					paragraphs.add(para);
				}
			}
			else {
				if (para.getMarker().equals("v")) {
					String verseText = para.getNumber();
					// The verse number is the leading digits of the v paragraph, so "4-6" counts
					// as verse 4. Paragraphs before the first v count as verse 0, so a range that
					// starts at 0 includes them.
					verse = Integer.parseInt(StringUtils.getLeadingDigits(verseText, 0));
				}
				if (verse >= verse1 && verse <= verse2) {
					// Check the previous paragraph to see if it should be shown.
					if (prevPara != null) {
						// Only the empty paragraph marker directly before the first collected
						// verse is added, so that verse keeps its paragraph style.
						if (paragraphs.size() == 0) {
							if (!prevPara.hasText()) {
								// Only add an empty paragraph marker that opens the first verse.
								EnumSet<MarkerFlag> flags = MarkerCatalog.getFlags(getCharacterStyles().get(prevPara.getMarker()));
								if (flags.contains(MarkerFlag.PARAGRAPH) || flags.contains(MarkerFlag.POETRY) || flags.contains(MarkerFlag.LIST)) {
									paragraphs.add(prevPara);
								}
							}
						}
					}
					if (!para.getMarker().equals("c")) {
						paragraphs.add(para);
					}
				}
			}
			prevPara = para;
		}
	}
	
	/**
	 * Drops trailing headings and empty paragraphs, so a popup never ends on a heading whose text
	 * lies outside the range.
	 */
	private void trimTrailingHeadings(VerseLines paragraphs) {
		if (paragraphs.size() > 0) {
			Paragraph lastParagraph = paragraphs.get(paragraphs.size() - 1);
			EnumSet<MarkerFlag> flags = getCharacterStyles().getFlags(lastParagraph.getMarker());
			while (lastParagraph != null && (flags.contains(MarkerFlag.SECTION_HEADING) || !lastParagraph.hasText())) {
				paragraphs.remove(paragraphs.size() - 1);
				if (paragraphs.size() > 0) {
					lastParagraph = paragraphs.get(paragraphs.size() - 1);
					flags = getCharacterStyles().getFlags(lastParagraph.getMarker());
				}
				else {
					lastParagraph = null;
				}
			}
		}
	}

	/**
	 * Renders a list of paragraphs into HTML, chosen by each marker's flags. Headings, chapter
	 * markers, lines, tables, verse numbers, blank lines, list items and paragraphs each open or
	 * close blocks. Then any text is rendered and, when timed audio is present, split into phrase
	 * divs. A paragraph start without text waits in afterVerse until a verse or text appears. Book
	 * and chapter may be null for glossary content, which then gets no audio.
	 */
	private void appendChapterContent(VerseLines paragraphs, Publication project,
												BloomBook book, BloomPage chapter, StringBuilder bufHtml, Notes notes) {
		String afterVerse = "";
		String verseNum = "";
		String dropCapText = "";
		ReferenceLevel labelMode = ReferenceLevel.NONE;
		AudioTimings phraseData = getAudioTimings(book, chapter);
		currentPhraseSet = phraseData;
		boolean phrasesAvailable = (phraseData != null && !phraseData.isEmpty());
		boolean headingTimings = (phraseData != null && phraseData.hasSectionTimings());
		String phraseChars = "";
		boolean hasVerses = paragraphs.hasVerses();
		int sectSubNum = 0;
		List<String> sectionKeys = new ArrayList<String>();
		
		// Notes restart for each piece of content, so note indexes begin at 0.
		if (notes != null) {
			notes.clear();
		}
		
		loadReferenceSettings(project);
		
		boolean hideEmptyVerses = settings.getBoolean("hide-empty-verses");
		// A verse-layout setting containing "one" puts each verse in its own verse-block div.
		verseByVerseMode = (settings.getLayoutMode() == LayoutMode.VERSE_BY_VERSE);
		verseBlockLayout = settings.getProperties().getString("verse-layout").contains("one");
		// Shared state used by the helpers restarts here, so open-block flags, caller letters and
		// phrase numbers do not carry over from earlier content.
		blockIndex = 1;
		needsSpace = false;
		previousTag = "";
		sequenceCounter = 0;
		phraseIndex = 0;
		phraseOffset = 0;
		boolean verseLevelAudio = false;
		String blockId = "";

		// When the book uses chapter ids, the chapter id prefixes every block key, and
		// phrase-level labels apply only if the timings are phrase-level. Without verses
		// (hasVerses false), paragraphs are labelled by phrase.
		if (phrasesAvailable) {
			if (BloomBook.usesChapterIds(book)) {
				blockId = chapter.getId();
				// Without a timing entry for the chapter id, no phrase labels are used and the
				// punctuation stays empty.
				ScriptureReference ref = phraseData.findPhrase(blockId);
				if (ref != null) {
					phraseChars = ref.getPunctuation();
					labelMode = (phraseData.isPhraseLevel() ? ReferenceLevel.PHRASE_LEVEL : ReferenceLevel.NONE);
				}
				else {
					phraseChars = "";
				}
			}
			else if (!hasVerses) {
				labelMode = ReferenceLevel.PHRASE_LEVEL;
			}
		}

		for (int i = 0; i < paragraphs.size(); i++) {
			Paragraph para = paragraphs.get(i);
			String markerCode = para.getMarker();
			String paraText = para.getText();
			MarkerCatalog marker = getCharacterStyles().get(markerCode);
			EnumSet<MarkerFlag> flags = MarkerCatalog.getFlags(marker);

			// Non-empty headings and major titles close everything that is open and get their own
			// block. Reference headings have their scripture references linked and never get
			// audio.
			if ((flags.contains(MarkerFlag.SECTION_HEADING) || flags.contains(MarkerFlag.MAJOR_TITLE)) && StringUtils.isNotEmpty(paraText)) {
				closeAudioDiv(bufHtml);
				closePendingSection(bufHtml, chapter, verseNum, notes);
				closeVerseBlock(bufHtml);
				String output = renderText(project, paraText, notes);
				if (flags.contains(MarkerFlag.REFERENCE)) {
					output = linkScriptureRefs(output, notes, project, currentBook);
				}
				String normalizedMarker = normalizeMarker(markerCode);
				// A blank line comes before the first of several consecutive s headings only.
				if (normalizedMarker.equals("s") && !previousTag.equals("s")) {
					bufHtml.append(newline);
				}
				openVerseBlock(bufHtml, normalizedMarker);
				boolean audioLinked = (headingTimings && !flags.contains(MarkerFlag.REFERENCE));
				// The key is the heading kind without digits plus its count so far: the second s1
				// heading of the chapter gets "s2". With chapter ids, the chapter id is put in
				// front of the key.
				String headingKind = markerCode.replaceAll("\\d", "");
				sectionKeys.add(headingKind);
				String sectionKey = headingKind + Integer.toString(countOccurrences(sectionKeys, headingKind));
				if (audioLinked) {
					if (BloomBook.usesChapterIds(book)) {
						sectionKey = chapter.getId() + sectionKey;
					}
					openAudioDiv(bufHtml, sectionKey);
				}
				else {
					bufHtml.append(String.format("<div id=\"%s\">", sectionKey));
				}
				bufHtml.append(output);
				if (audioLinked) {
					closeAudioDiv(bufHtml);
				}
				else {
					bufHtml.append(closeDiv());
				}
				closeVerseBlockInner(bufHtml);
				previousTag = normalizedMarker;
				continue;
			}
			
			if (markerCode.equals("c")) {
				// Chapter text
				closeVerseBlock(bufHtml);
				String markerNext = getMarkerCode(paragraphs, i + 1);
				// If the next marker is the chapter label, postpone processing until then.
				if (!markerNext.equals("cl")) {
					dropCapText = chapter.getLabel();
					if (StringUtils.isEmpty(dropCapText)) {
						dropCapText = project.formatNumber(para.getNumber());
					}
					// Top-of-page mode writes the label now. Otherwise dropCapText waits until the
					// next verse number in drop-cap mode, and meanwhile makes the next p paragraph
					// use class m.
					if (settings.getChapterHeadingMode() == ChapterHeadingMode.TOP_OF_PAGE) {
						appendLabel(bufHtml, book, dropCapText, "c");
						dropCapText = "";
					}
				}
			}
			else if  (markerCode.equals("cl")) {
				// Chapter label
				appendLabel(bufHtml, book, paraText, markerCode);
			}
		
			else if (flags.contains(MarkerFlag.HORIZONTAL_LINE)) {
				closeVerseBlock(bufHtml);
				bufHtml.append("<hr/>");
			}
			
			else if (flags.contains(MarkerFlag.INVISIBLE)) {
				closeVerseBlock(bufHtml);
			}
			
			else if (flags.contains(MarkerFlag.TABLE)) {
				// The whole row is parsed from the paragraph text, and tableOpen links consecutive
				// rows into one table.
				appendTableRow(project, paragraphs, bufHtml, notes, paraText, i);
			}
			
			else {
				// A verse number closes the previous verse. It is written unless hide-empty-verses
				// is on and the verse has no text.
				if (flags.contains(MarkerFlag.VERSE_NUMBER)) {
					// Check if previous verse is now ended.
					closeAudioDiv(bufHtml);
					closePendingSection(bufHtml, chapter, verseNum, notes);

					// Determine if the verse has any text.
					boolean processVerse = hasVerseText(paragraphs, paraText, i);
					if (!hideEmptyVerses) {
						processVerse = true;
					}

					if (processVerse) {
						verseNum = para.getNumber();
						// The timing entry for this verse sets its label level and extra break
						// characters, and phrase numbering restarts for the verse.
						if (chapter != null && chapter.hasAudioTimings()) {
							ScriptureReference refInfo = (phrasesAvailable ? phraseData.findPhrase(verseNum) : null);
							if (refInfo != null) {
								labelMode = refInfo.getLevel();
							}
							else {
								labelMode = ReferenceLevel.NONE;
							}
							phraseChars = (refInfo != null ? refInfo.getPunctuation() : "");
							phraseIndex = 0;
							// Verse-level audio needs an entry for the verse with an empty suffix.
							// Only then does insertPhraseBreaks run for the verse's text.
							if (labelMode == ReferenceLevel.VERSE_LEVEL) {
								verseLevelAudio = phraseData.hasPhrase(verseNum, "");
							}
							else {
								verseLevelAudio = false;
							}
						}

						// In verse-by-verse mode, each verse starts a row div with the verse as
						// its id, plus a lang1 div for the primary text.
						if (verseByVerseMode) {
							// Verse-by-verse mode, start a new row.
							String rowClass = "block" + Integer.toString(blockIndex);
							bufHtml.append("<div class=\"" + rowClass + "\" id=\"" + verseNum + "\" >");
							bufHtml.append("<div class=\"lang1\">");
						}
						else if (verseBlockLayout) {
							openVerseBlock(bufHtml, "verse-block");
						}
						else if (needsSpace) {
							bufHtml.append(" ");
						}

						switch (outputType) {
						case EPUB:
						case HTML:
							// The anchor id, "v" plus the verse as an identifier, is the target of
							// the "#v" anchors in generated chapter file names.
							String verseKey = StringUtils.toIdentifier(verseNum);
							String id = "v" + verseKey;
							bufHtml.append("<a id=\"").append(id).append("\">").append("</a>");
							break;

						default:
							break;
						}
						verseOpened = true;
					}

					// A paragraph start held back from an empty paragraph marker is written now,
					// after the verse anchor, and leaves a block open.
					if (StringUtils.isNotEmpty(afterVerse)) {
						bufHtml.append(afterVerse);
						afterVerse = "";
						needsSpace = true;
					}

					// See if we need to insert the drop-capital chapter number here.
					if (settings.getChapterHeadingMode() == ChapterHeadingMode.DROP_CAP && StringUtils.isNotEmpty(dropCapText)) {
						// The drop-capital chapter number goes right before the first shown verse
						// number after the chapter marker.
						openDropCapDiv(bufHtml, book, dropCapText);
						dropCapText = "";
					}

					if (processVerse) {
						if (!verseByVerseMode) {
							// Each verse opens its audio div. At phrase level the key combines the
							// verse with the first phrase suffix; otherwise it is the verse number
							// alone.
							if (labelMode == ReferenceLevel.PHRASE_LEVEL) {
								openAudioDiv(bufHtml, ScriptureReference.combineKey(verseNum, takeNextPhrase()));
							}
							else {
								openAudioDiv(bufHtml, verseNum);
							}
						}

						// Paragraph numbering within the verse restarts.
						sectSubNum = 0;

						// A verse number given between "\vp" and "\vp*" is displayed instead of the actual number.
						int endingPart;
						String verseLabel;
						// For "\vp 1a\vp* In the", the label becomes "1a" and the text "In the".
						// The substring starts at 4 to skip "\vp ".
						if (paraText.startsWith("\\vp") && ((endingPart = paraText.indexOf("\\vp*")) > 0)) {
							verseLabel = paraText.substring(4, endingPart).trim();
							paraText = paraText.substring(endingPart + 4).trim();
						}
						else {
							verseLabel = verseNum;
						}
						
						appendVerseNumber(project, verseLabel, bufHtml);
					}
				}
				
				else if (flags.contains(MarkerFlag.BLANK_LINE)) {
					// A blank-line marker closes open blocks and writes a spacer block classed by
					// its marker.
					closeAudioDiv(bufHtml);
					closeVerseBlock(bufHtml);
					bufHtml.append(getLayoutClassStyle(markerCode, spacer));
					previousTag = markerCode;
				}

				else if (flags.contains(MarkerFlag.LIST_ITEM)) {
					closeAudioDiv(bufHtml);
					closeVerseBlock(bufHtml);
					// The marker's number is the nesting level. With one ol open, a zoli3 item
					// opens two more ol levels, and a later zoli1 item closes two.
					int nestingLevel = StringUtils.extractNumber(markerCode);
					
					// First close levels or branches from the past.
					while (openListTags.size() > nestingLevel) {
						bufHtml.append("</" + openListTags.get(openListTags.size() - 1) + ">");
						openListTags.remove(openListTags.size() - 1);
					}
					
					// Next, start a list for the current level.
					while (openListTags.size() < nestingLevel) {
						if (markerCode.startsWith("zoli")) {
							bufHtml.append(newline).append("<ol>");
							openListTags.add("ol");
						}
						else if (markerCode.startsWith("zuli")) {
							bufHtml.append(newline).append("<ul>");
							openListTags.add("ul");
						}
					}

					// Output the list item tag (li).
					bufHtml.append(newline).append("<li class=\"" + markerCode + "\">");
					previousTag = markerCode;
				}
				
				else if (MarkerCatalog.isParagraph(marker)) {
					// A paragraph marker closes open blocks and prepares a div classed by its
					// normalized marker. The div is written at once only if the paragraph has
					// text.
					closeAudioDiv(bufHtml);
					closeVerseBlock(bufHtml);
					String paraClass = normalizeMarker(markerCode);
					if (flags.contains(MarkerFlag.POETRY) || flags.contains(MarkerFlag.LIST)) {
						// An empty poetry or list marker just before a verse gets a class for the
						// verse number's width: "9" adds "-v", and "10" adds "-vv".
						if (showVerseNumbers && StringUtils.isEmpty(paraText) && getMarkerCode(paragraphs, i + 1).equals("v")) {
							String nextVerse = paragraphs.get(i + 1).getNumber();
							if (nextVerse.length() > 1) {
								paraClass += "-vv";
							}
							else {
								paraClass += "-v";
							}
						}
						// Poetry and list paragraphs get extra top spacing unless they follow a
						// blank line, a list item or another q paragraph.
						if (!previousTag.equals("b") && !previousTag.startsWith("li") && !previousTag.startsWith("q")) {
							paraClass += " top-spacing";
						}
					}
					if (StringUtils.isNotEmpty(dropCapText)) {
						// Set a class so that the user can style the leading paragraph to fit the drop-cap.
						if (paraClass.equals("p")) {
							paraClass = "m";
						}
					}
					String paraStart = newline + "<div class=\"" + paraClass + "\">";
					// A second pending paragraph start closes the first before queuing itself.
					if (StringUtils.isNotEmpty(afterVerse)) {
						// Close the paragraph that is still pending.
						afterVerse += "</div>";
					}
					// Postpone adding this because the verse or footnote check needs it.
					afterVerse += paraStart;
					previousTag = paraClass;
					if (StringUtils.isNotEmpty(paraText)) {
						bufHtml.append(afterVerse);
						afterVerse = "";
						// The paragraph's audio div uses the verse with a phrase suffix at phrase
						// level. Otherwise it uses the verse with a running paragraph number, so
						// the second paragraph with text in verse 3 is keyed "3+2", after the
						// chapter id if there is one.
						if (StringUtils.isNotEmpty(verseNum) || !hasVerses) {
							if (labelMode == ReferenceLevel.PHRASE_LEVEL) {
								openAudioDiv(bufHtml, ScriptureReference.combineKey(blockId + verseNum, takeNextPhrase()));
							}
							else {
								sectSubNum++;
								openAudioDiv(bufHtml, blockId + verseNum + "+" + Integer.toString(sectSubNum));
							}
						}
						needsSpace = true;

						// In a glossary book, keyword lines are moved into glossary entries, and
						// any pending paragraph start is dropped.
						if (isGlossaryBook() && paraText.contains("\\k")) {
							appendKeywordLine(project, paraText, paragraphs, i);
							afterVerse = "";
						}
					}
				}
				
				if (StringUtils.isNotEmpty(paraText)) {
					String renderText = renderText(project, paraText, notes);

					// Phrase divs are inserted after full rendering, so insertPhraseBreaks sees
					// the final markup.
					if (labelMode == ReferenceLevel.PHRASE_LEVEL || verseLevelAudio) {
						renderText = insertPhraseBreaks(renderText, blockId + verseNum, phraseData, phraseChars);
					}

					// Add links for scripture references in this chapter.
					if ((chapter == null) || currentBook.isGlossary() || chapter.isIntroduction()) {
						// Scripture references inside ordinary text are linked only for glossary
						// books, introductions and content without a chapter, such as a page from
						// renderGlossary.
						renderText = linkScriptureRefs(renderText, notes, project, currentBook);
					}

					// Text that follows a d paragraph is wrapped in a d span.
					boolean beforeDropCap = previousTag.equals("d");
					if (beforeDropCap) {
						bufHtml.append("<span class=\"" + previousTag + "\">");
					}
					bufHtml.append(renderText);
					if (beforeDropCap) {
						bufHtml.append("</span>");
					}
				}
				
				// After the last item of a list run, every open list level is closed. The run ends
				// when the next paragraph is not a list item.
				if (flags.contains(MarkerFlag.LIST_ITEM)) {
					bufHtml.append("</li>");
					// Check the next tag to see if we need a closing list tag.
					String nextMarker = getMarkerCode(paragraphs, i + 1);
					if (StringUtils.isNotEmpty(nextMarker)) {
						MarkerCatalog nextMark = getCharacterStyles().get(nextMarker);
						EnumSet<MarkerFlag> nextFlags = MarkerCatalog.getFlags(nextMark);
						if (!nextFlags.contains(MarkerFlag.LIST_ITEM)) {
							while (openListTags.size() > 0) {
								bufHtml.append(newline).append("</" + openListTags.get(openListTags.size() - 1) + ">");
								openListTags.remove(openListTags.size() - 1);
							}
						}
					}
				}
			}
		}
		
		// Whatever is still open at the end of the content is closed, in the same order the loop
		// uses.
		closeAudioDiv(bufHtml);
		closePendingSection(bufHtml, chapter, verseNum, notes);
		closeVerseBlock(bufHtml);
	}

	private boolean isClosingQuote(char ch) {
		return closingQuotes.indexOf(ch) >= 0;
	}
	
	/**
	 * ch ends a phrase if it is one of the configured phrase-end characters or, when given, one of
	 * the extra characters from the timings. With end characters ".!?" and extra ",", a comma
	 * breaks too.
	 */
	private boolean isPhraseBoundary(char ch, String nextTag) {
		boolean isBreak;
		if (StringUtils.isNotEmpty(nextTag)) {
			String nextTagSuffix = phraseEndChars + nextTag;
			isBreak = nextTagSuffix.indexOf(ch) >= 0;
		}
		else {
			isBreak = phraseEndChars.indexOf(ch) >= 0;
		}
		return isBreak;
	}

	/**
	 * True if the verse has text, either on its own line or in any paragraph before the next v
	 * marker. Headings do not count. For an empty "\v 4" followed by a heading and then "\v 5",
	 * the result is false.
	 */
	private boolean hasVerseText(VerseLines paragraphs, String text, int index) {
		boolean hasText = StringUtils.isNotEmpty(text);
		Paragraph para;
		// Check to see if the next verse number marker has text following it.
		int i = index + 1;
		while (!hasText && i < paragraphs.size()) {
			para = paragraphs.get(i);
			if (para.getMarker().equals("v")) {
				return hasText;
			}
			EnumSet<MarkerFlag> flags = getCharacterStyles().getFlags(para.getMarker());
			if (flags.contains(MarkerFlag.SECTION_HEADING)) {
				hasText = false;
			}
			else {
				hasText = StringUtils.isNotEmpty(para.getText());
			}
			i++;
		}
		return hasText;
	}

	/**
	 * EPUB links point only into books that are in the export list. With no list set, no book
	 * counts as included.
	 */
	private boolean isBookIncluded(ScriptureRef targetLink) {
		boolean isIncluded = false;
		
		if (getBooks() != null) {
			for (BloomBook book : getBooks()) {
				if (book.getId().equals(targetLink.getBookId())) {
					isIncluded = true;
					break;
				}
			}
		}
		
		return isIncluded;
	}

	/**
	 * Handles script tags in an imported HTML page. A js script whose file is among the book's
	 * files is replaced by an inline script element with the file's content. Other scripts, and js
	 * files the book does not carry, keep their tags.
	 */
	private String rewriteScripts(String html, BloomBook book, BloomPage chapter) {
		Pattern orphanScriptPattern = Pattern.compile("<script.*?(?:src|SRC)=[\"'](.*?)[\"'].*?></script>");
		Matcher mat = orphanScriptPattern.matcher(html);
		StringBuffer bufData = new StringBuffer(html.length());
		while (mat.find()) {
			String src = mat.group(1);
			String ext = StringUtils.getExtension(src);
			StringBuilder bufReplace = new StringBuilder();
			String replacement;
			
			if (ext.equalsIgnoreCase("js")) {
				String scriptName = StringUtils.getFileName(src);
				FileEntry jsFile = book.getFiles().find(scriptName);

				// Add the Javascript file into the HTML.
				if (jsFile != null) {
					bufReplace.append("<script>").append(newline);
					if (jsFile.hasContent()) {
						bufReplace.append(jsFile.getContent());
					}
					bufReplace.append("</script>").append(newline);
					replacement = bufReplace.toString();
				}
				else {
					replacement = mat.group(0);
				}
			}
			else {
				replacement = mat.group(0);
			}
			mat.appendReplacement(bufData, Matcher.quoteReplacement(replacement));
		}
		mat.appendTail(bufData);
		return bufData.toString();
	}

	/**
	 * Replaces footnote and endnote markers with callers and records each note in notes. When
	 * footnotes are hidden, the markers are stripped instead. The caller pattern gives the marker
	 * in group 1, the caller in group 3 and the note text in group 4.
	 */
	private String applyFootnoteMarkers(String text, Notes notes) {
		String notedHtml;
		
		if (!showFootnotes) {
			notedHtml = stripFootnotes(text);
		}
		else {
			Pattern callerPattern = getFootnoteCallerPattern();
			Matcher mat = callerPattern.matcher(text); 
			StringBuffer buf = new StringBuffer(text.length());
			while (mat.find()) {
				boolean isEndnote = mat.group(1).equals("ef");
				String footnoteNum;
				if (mat.group(3) != null) {
					footnoteNum = mat.group(3).trim();
				}
				else {
					footnoteNum = "";
				}
				String markerText;
				// In default numbering, a "-" caller means the note has no visible caller: the
				// marker vanishes and no note is recorded.
				if (footnoteNum.equals("-") && footnoteCallerStyle == NumberingMode.DEFAULT) {
					markerText = "";
				}
				else {
					String footnoteText = mat.group(4);
					String linkNum = formatFootnoteCaller(footnoteNum);
					int footnoteIndex;
					String noteTag;
					String noteLinkName;
					if (isEndnote) {
						// The note list returns the stored note's index, which the caller uses as
						// its link or id.
						footnoteIndex = notes.addEndnote(linkNum, footnoteText, currentBook);
						noteTag = "E-";
						noteLinkName = "#e";
					}
					else {
						footnoteIndex = notes.addFootnote(linkNum, footnoteText, currentBook);
						noteTag = "F-";
						noteLinkName = "#f";
					}

					// App callers link to "F-" or "E-" plus the index. EPUB callers are noterefs
					// to the "#f" or "#e" asides. HTML callers are selectable spans whose ids
					// match the keys of the footnote script arrays.
					switch (outputType) {
					case APP:
						markerText = span("footnote", "<a href=\"" + noteTag + Integer.toString(footnoteIndex) + "\"><sup>" + linkNum + "</sup></a>");
						break;
						
					case EPUB:
						markerText = span("footnote", "<sup><a epub:type=\"noteref\" href=\"" + noteLinkName + Integer.toString(footnoteIndex) + "\">" + linkNum + "</a></sup>");
						break;
						
					case HTML:
						markerText = "<span class=\"footnote selectable\" id=\"" + noteTag + Integer.toString(footnoteIndex) + "\"><sup>" + linkNum + "</sup></span>";
						break;
						
					default:
						markerText = "";
						break;
					}
				}
				mat.appendReplacement(buf, Matcher.quoteReplacement(markerText));
			}
			mat.appendTail(buf);
			notedHtml = buf.toString();
		}
		
		return notedHtml;
	}

	private String getAudioSource(BloomBook book, BloomPage chapter) {
		String source = "";
		
		AudioClip clip = book.getTimedAudio(chapter);
		if (clip != null && clip.hasFile()) {
			String audioPath = clip.getFile().getPath();
			PropertySet audioSettings = project.getConfig().getProperties();
			String pathType = audioSettings.getString("export-html-audio-path-type");
			if (pathType.equals("path")) {
				audioPath = StringUtils.getFileName(audioPath);
				String audioFolder = audioSettings.getString("export-html-audio-path");
				source = audioFolder + "/" + audioPath;
			}
			else {
				// A bare file name is resolved against the audio base path.
				boolean isAbsolutePath = audioPath.contains("\\") || audioPath.contains("/");
				if (!isAbsolutePath && StringUtils.isNotEmpty(getAudioBasePath())) {
					audioPath = getAudioBasePath() + "/" + audioPath;
				}
				source = "file://" + audioPath.replace('\\', '/');
			}
		}
		
		return source;
	}

	/**
	 * Finishes a chapter that is already HTML. It flattens image sources and inlines CSS, builds
	 * head assets (inline styles or a stylesheet link, plus three script tags), puts them before
	 * the first "</head>", inlines scripts, and in HTML output adds the toolbar.
	 */
	private String processHtmlPage(Publication project, BloomBook book, BloomPage chapter) {
		String bodyHtml = chapter.getHtml();
		bodyHtml = rewriteImageSources(bodyHtml);
		bodyHtml = rewriteLinks(bodyHtml, book, chapter);
		
		StringBuilder bufAssets = new StringBuilder();
		
		if (this.isHtmlOutput()) {
			bufAssets.append("<style>").append(newline);
			appendStyleSheet(settings.getBaseStyles(), getSettingsName(), settings.getCustomStyles(), bufAssets);
			bufAssets.append("body { font-family: font1; font-size: " + Integer.toString(settings.getFontSize()) + "px; }").append(newline);
			appendCssRules(bufAssets, project);
			bufAssets.append("</style>").append(newline);
		}
		else {
			bufAssets.append("<link rel=\"stylesheet\" href=\"css/stylesheet.css\" type=\"text/css\" />").append(newline);
		}
		bufAssets.append(newline);

		bufAssets.append("<script type='text/javascript' src='js/jquery-1.11.3.min.js'></script>").append(newline);
		bufAssets.append("<script type='text/javascript' src='js/app-builder-menus.js'></script>").append(newline);
		bufAssets.append("<script type='text/javascript' src='js/book-names.js'></script>").append(newline);

		String headAssets = bufAssets.append("</head>").toString();
		
		// Assets go just before the first "</head>", quoted so that a '$' or '\' in the styles
		// stays as written.
		String fullHtml = bodyHtml.replaceFirst("</head>", Matcher.quoteReplacement(headAssets));
		// Scripts are handled after the injection, so the script tags just added are inlined as
		// well when the book carries files with those names. Otherwise they stay as links.
		fullHtml = rewriteScripts(fullHtml, book, chapter);
		
		if (outputType == OutputType.HTML) {
			fullHtml = insertHeader(fullHtml, book, chapter);
		}

		return fullHtml;
	}

	/**
	 * HTML chapter file name: an optional prefix and hyphen, the padded book position plus one,
	 * the book id, the padded chapter and .html, with a "#v" verse anchor when a verse is given.
	 * Its start matches the baseRef that writeChapterList writes.
	 */
	private String buildChapterHtmlName(Publication project, ScriptureRef link) {
		StringBuilder bldr = new StringBuilder();
		String prefix = project.getHtmlOptions().getFilePrefix();
		
		if (StringUtils.isNotEmpty(prefix)) {
			bldr.append(prefix).append("-");
		}
		bldr.append(StringUtils.padNumber(project.getBookIndex(link.getBookId()) + 1, 2)).
			append("-").append(link.getBookId()).append("-").append(StringUtils.padNumber(link.getChapter(), 3)).append(".html");
		
		if (link.hasVerse()) {
			bldr.append("#v").append(link.getVerse());
		}
		
		return bldr.toString();
	}

	/**
	 * Builds the body of a scripture popup. It finds the target chapter, collects the verses or
	 * chapter range, trims trailing headings, and renders them below a ref label.
	 */
	private String buildReferencePopup(Publication project, ScriptureRef targetLink, Notes notes) {
		StringBuilder bufHtml = new StringBuilder();
		bufHtml.setLength(0);
		// The popup target becomes the current book and chapter, replacing whatever the caller had
		// set.
		currentBook = project.getBook(targetLink.getBookId());
		currentChapter = (currentBook != null ? currentBook.getChapter(targetLink.getChapter()) : null);
		VerseLines paragraphs = new VerseLines();
		
		if (currentChapter != null) {
			// Build the reference output.
			if (targetLink.isChapterRange()) {
				// Chapter-to-chapter, return all verses from the beginning to the end range.
				// Build a collection of paragraphs for a range of chapters.
				BloomPage chapter = currentChapter;
				// A chapter range collects the rest of the first chapter, any whole chapters in
				// between, and the last chapter up to its end verse. getMaxRangeChapters limits this to
				// three chapters in total; a longer range stops after the third.
				int lastVerse = StringUtils.extractNumber(currentChapter.getLastVerse());
				collectVerses(chapter, paragraphs, targetLink.getVerse(), lastVerse);

				// Append from the beginning of the range to the end of the chapter.
				boolean endOfRange = false;
				int chapterCount = 1;
				while (!endOfRange && chapterCount < getMaxRangeChapters()) {
					chapter = currentBook.getNextChapter(chapter);
					if (chapter != null) {
						if (chapter.getNumber() == targetLink.getEndChapter()) {
							// At the last chapter of the range.
							collectVerses(chapter, paragraphs, 0, targetLink.getEndVerse());
							endOfRange = true;
						}
						else {
							// In the middle of the chapter range, add every verse.
							collectVerses(chapter, paragraphs, 0, 0);
						}
						chapterCount++;
					}
					else {
						break;
					}
				}
			}
			else {
				// Collect the paragraphs from the first verse to the last verse.
				int lastVerse = (targetLink.getEndVerse() == 0 ? targetLink.getVerse() : targetLink.getEndVerse());
				collectVerses(currentChapter, paragraphs, targetLink.getVerse(), lastVerse);
			}

			// Make sure the last marker isn't a section heading with no text after it.
			trimTrailingHeadings(paragraphs);
		}
		
		// Add the popup reference for the requested verses.
		String layoutType = "scrpopup";
		bufHtml.append("<body class=\"").append(layoutType).append("\">");
		String reference = this.project.getReferenceText(project, targetLink);
		reference = getLayoutClassStyle("ref", span("ref", reference));
		bufHtml.append(reference);
		
		// If the book or chapter is not found, the popup holds only the reference label.
		if (!paragraphs.isEmpty()) {
			appendChapterContent(paragraphs, project, currentBook, currentChapter, bufHtml, notes);
		}
		
		bufHtml.append("</body>");
		
		return bufHtml.toString();
	}

	/**
	 * Closes the block only when one is open, as recorded by needsSpace.
	 */
	private void closeVerseBlock(StringBuilder bufHtml) {
		if (needsSpace) {
			closeVerseBlockInner(bufHtml);
			needsSpace = false;
		}
	}

	/**
	 * The bottom toolbar with its audio player is added only when the chapter has an audio source.
	 */
	private void appendBottomToolbar(StringBuilder bufHtml, BloomBook bookData, BloomPage chapter) {
		String audioPath = getAudioSource(bookData, chapter);
		if (StringUtils.isNotEmpty(audioPath)) {
			bufHtml.append(newline);
			bufHtml.append("<div id=\"toolbar-bottom\">").append(newline);
			this.appendAudioPlayer(bufHtml, audioPath);
			bufHtml.append("</div>").append(newline).append(newline);
		}
	}

	private void writeBasicHead(Publication project) {
		writeHeadSection(project, null, null);
	}

	/**
	 * Writes JavaScript for the chapter menu: an array of runs of consecutive chapters, whether
	 * the book has an introduction, and the file name prefix. Chapters 1, 2, 3, 5 and 6 give {
	 * start: 1, end: 3 } at the gap, and { start: 5, end: 6 } at the last chapter.
	 */
	private void writeChapterList(Publication project, BloomBook book) {
		StringBuilder bufChapterList = new StringBuilder();
		List<BloomPage> chapters = book.getChapters();
		if (chapters != null) {
			int chStart = -1;
			int chEnd = -1;
			int chPrev = -1;
			boolean endOfRange = false;
			for (BloomPage chapter : chapters) {
				if (chStart < 0) {
					chStart = chapter.getNumber();
				}
				else if (chapter.getNumber() != chPrev + 1) {
					// Skipped one or more chapters: the range ends before the gap, and this
					// chapter starts the next one.
					if (bufChapterList.length() > 0) {
						bufChapterList.append(",");
					}
					bufChapterList.append(" { start: " + Integer.toString(chStart) +
											", end: " + Integer.toString(chPrev) + " }");
					chStart = chapter.getNumber();
				}
				// The last chapter always ends the current run.
				if (chapter == book.getLastChapter()) {
					chEnd = chapter.getNumber();
					endOfRange = true;
				}
				if (endOfRange) {
					if (bufChapterList.length() > 0) { 
						bufChapterList.append(",");
					}
					bufChapterList.append(" { start: " + Integer.toString(chStart) +
											", end: " + Integer.toString(chEnd) + " }");
					chStart = -1;
					chEnd = -1;
					endOfRange = false;
				}
				chPrev = chapter.getNumber();
			}
		}
		
		// The base reference is the chapter file name without its chapter part, built the same way
		// as in buildChapterHtmlName.
		StringBuilder bufBaseRef = new StringBuilder();
		String prefix = project.getHtmlOptions().getFilePrefix();		
		if (StringUtils.isNotEmpty(prefix)) {
			bufBaseRef.append(prefix).append("-");
		}
		bufBaseRef.append(StringUtils.padNumber(project.getBookIndex(book.getId()) + 1, 2)).
			append("-").append(book.getId()).append("-");
		String baseRef = bufBaseRef.toString();

		writeLine("");
		writeLine("// Chapters");
		writeLine("var chapters = [" + bufChapterList.toString() + "];");
		writeLine("var hasIntro = " + (book.hasIntroduction() ? "true;" : "false;"));
		writeLine("var baseRef  = \"" + baseRef + "\";");
		writeLine("");
	}
	
	private void appendIntroduction(Publication project, BloomBook book, StringBuilder bufHtml) {
		BloomPage chapter = book.getIntroduction();
		appendChapterContent(chapter.getParagraphs(), project, book, chapter, bufHtml, chapter.getNotes());
	}

	/**
	 * Like isClosingQuote but without the straight double quote. It is used when a space comes
	 * between the break and the quote.
	 */
	private boolean isTrailingQuote(char ch) {
		return (closingQuoteMarks.indexOf(ch) >= 0); 
	}

	/**
	 * The global chapter-number switch applies unless the book's features say "yes"/"true" or
	 * "no"/"false". Any other value keeps the global setting.
	 */
	private boolean shouldShowChapterNumbers(BloomBook book) {
		boolean showing = showChapterNumbers;
		if (book != null) {
			PropertySet bookStyles = book.getFeatures();
			String show = bookStyles.getString("show-chapter-numbers");
			if (StringUtils.isNotEmpty(show)) {
				if (show.equals("yes") || show.equals("true")) {
					showing = true;
				}
				else if (show.equals("no") || show.equals("false")) {
					showing = false;
				}
			}
		}
		return showing;
	}
	
	/**
	 * Without a link target, such as an EPUB link to a book that is not exported, only the plain
	 * caption is returned.
	 */
	private String wrapRefLink(String refLink, String caption) {
		String refText;
		if (StringUtils.isNotEmpty(refLink)) {
			refText = span("reflink", "<a href=\"" + refLink + "\">" + caption + "</a>");
		}
		else {
			refText = caption;
		}
		return refText;
	}
	
	/**
	 * After each body start tag, inserts the top toolbar and opens the content div, and puts a
	 * matching closing div before each "</body>".
	 */
	private String insertHeader(String html, BloomBook book, BloomPage chapter) {
		Pattern bodyPat = Pattern.compile("<body.*?>");
		Matcher mat = bodyPat.matcher(html);
		StringBuffer bufData = new StringBuffer(html.length()); 
		while (mat.find()) {
			StringBuilder bufReplace = new StringBuilder();
			bufReplace.append(mat.group(0));
			bufReplace.append(newline);
			appendToolbar(bufReplace, book, chapter);
			bufReplace.append("<div id=\"content\">").append(newline);
			mat.appendReplacement(bufData, Matcher.quoteReplacement(bufReplace.toString()));
		}
		mat.appendTail(bufData);
		return bufData.toString().replace("</body>", "</div></body>");
	}

	/**
	 * Replaces cross-reference markers with callers and records each one in notes. When
	 * cross-references are hidden, the markers are stripped instead. A "-" caller in default
	 * numbering vanishes without being recorded. EPUB records the note but shows no caller.
	 */
	private String applyCrossRefMarkers(String text, Notes notes) {
		String noteHtml;
		
		if (!showCrossRefs) {
			noteHtml = stripCrossRefs(text);
		}
		else {
			Pattern callerPattern = getCrossRefCallerPattern();
			Matcher mat = callerPattern.matcher(text); 
			StringBuffer buf = new StringBuffer(text.length());
			while (mat.find()) {
				String crossRefNum;
				if (mat.group(3) != null) {
					crossRefNum = mat.group(3).trim();
				}
				else {
					crossRefNum = "";
				}
				String markerText;
				if (crossRefNum.equals("-") && crossRefCallerStyle == NumberingMode.DEFAULT) {
					markerText = "";
				}
				else {
					int crossRefIndex = notes.addCrossRef(mat.group(4), currentBook);
					String linkNum = formatCrossRefCaller(crossRefNum);

					switch (outputType) {
					case APP:
						String noteTag = "X-";
						markerText = span("footnote", "<a href=\"" + noteTag + Integer.toString(crossRefIndex) + "\"><sup>" + linkNum + "</sup></a>");
						break;

					case EPUB:
						markerText = "";
						break;

					case HTML:
						noteTag = "X-";
						markerText = "<span class=\"footnote selectable\" id=\"" + noteTag + Integer.toString(crossRefIndex) + "\"><sup>" + linkNum + "</sup></span>";
						break;
						
					default:
						markerText = "";
						break;
					}
				}
				mat.appendReplacement(buf, Matcher.quoteReplacement(markerText));
			}
			mat.appendTail(buf);
			noteHtml = buf.toString();
		}
		
		return noteHtml;
	}
	
	/**
	 * Body class: "browser" for HTML output, whatever the layout. Otherwise it is
	 * "verse-by-verse", "story" or "single".
	 */
	private String getLayoutClass(BloomBook book) {
		String layoutType = "single";
		if (outputType == OutputType.HTML) {
			layoutType = "browser";
		}
		else if (settings.getLayoutMode() == LayoutMode.VERSE_BY_VERSE) {
			layoutType = "verse-by-verse";
		}
		else if (book.isStory()) {
			layoutType = "story";
		}
		return layoutType;
	}
	
	/**
	 * Builds the href for a scripture link. The app registers the target in the notes' reference
	 * list and links to "R-" plus its index. EPUB links only into exported books, HTML always
	 * links to a file name, and other outputs get an empty string.
	 */
	private String getReferenceLink(Publication project, ScriptureRef targetLink, Notes noteData) {
		String reference = "";
		
		switch (outputType) {
		case APP:
			int refIndex = noteData.getReferences().addReference(targetLink);
			reference = "R-" + Integer.toString(refIndex);
			break;
		
		case EPUB:
			if (isBookIncluded(targetLink)) {
				reference = buildChapterFileName(project, targetLink);
			}
			break;
			
		case HTML:
			reference = buildChapterHtmlName(project, targetLink);
			break;

		default:
			break;
		}
		
		return reference;
	}
	
	/**
	 * Timings of the book's timed audio for this chapter, or null without a book or clip.
	 */
	private AudioTimings getAudioTimings(BloomBook bookData, BloomPage chapter) {
		AudioClip clip = null;
		if (bookData != null) {
			clip = bookData.getTimedAudio(chapter);
		}
		return (clip != null ? clip.getTimings() : null);
	}

	/**
	 * Closes the audio div only when openAudioDiv actually opened one.
	 */
	private void closeAudioDiv(StringBuilder bufHtml) {
		if (audioOpen) {
			closeVerseBlockInner(bufHtml);
			audioOpen = false;
		}
	}
	
	/**
	 * The audio element's id "audio" is the one that the Popcorn timings and writeAudioScript look
	 * up.
	 */
	private void appendAudioPlayer(StringBuilder bufHtml, String audioPath) {
		bufHtml.append("<div class=\"audio-player\">").append(newline);
		bufHtml.append("  <audio id=\"audio\" controls>").append(newline);
		bufHtml.append("    <source id=\"audio1\" src=\"" + audioPath + "\" />").append(newline);
		bufHtml.append("  </audio>").append(newline);
		bufHtml.append("</div>").append(newline);
	}
	
	private void writeInlineStyles(Publication project) {
		writeLine("<style type=\"text/css\">");
		writeStyleRules(project);
		writeLine("</style>");
	}
	
	/**
	 * Writes the head. HTML output adds a viewport, a title and the browser scripts and
	 * stylesheets. Styles are inline or linked depending on isHtmlOutput. Page scripts follow when
	 * headings are enabled.
	 */
	private void writeHeadSection(Publication project, BloomBook book, BloomPage chapter) {
		writeLine("<head>");
		writeLine("<meta charset=\"utf-8\" />");
		
		switch (outputType) {
		case HTML:
			writeLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
			// HTML output needs both a book and a chapter here to build the title.
			String chNum = (chapter.isIntroduction() ? "i" : chapter.getNumberText());
			writeLine("<title>" + book.getName() + " " + chNum + "</title>");
			writeLine("");
			writeLine("<script type='text/javascript' src='js/jquery-1.11.3.min.js'></script>");
			writeLine("<script type='text/javascript' src='js/popcorn-complete.min.js'></script>");
			writeLine("<script type='text/javascript' src='js/jquery.tooltipster.min.js'></script>");
			writeLine("<script type='text/javascript' src='js/app-builder-audio.js'></script>");
			writeLine("<script type='text/javascript' src='js/app-builder-footnotes.js'></script>");
			writeLine("<script type='text/javascript' src='js/app-builder-menus.js'></script>");
			writeLine("<script type='text/javascript' src='js/book-names.js'></script>");
			writeLine("");
			writeLine("<link rel=\"stylesheet\" type=\"text/css\" href=\"css/tooltipster.css\" />");
			writeLine("<link rel=\"stylesheet\" type=\"text/css\" href=\"css/themes/tooltipster-shadow.css\" />");
			break;

		default:
			break;
		}
		
		if (isHtmlOutput()) {
			writeInlineStyles(project);
		}
		else {
			writeLine("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + stylesheetName + "\" />");
		}

		if (showsHeadings()) {
			writeScripts(project, book, chapter);
		}
		
		writeLine("</head>");
		writeLine("");
	}

	private boolean isClosingBracket(char ch) {
		return closingBrackets.indexOf(ch) >= 0;
	}

	/**
	 * Turns figure markers into images when illustrations are shown. Fields split on '|' give the
	 * file, caption and reference. An image found by findImagePath is registered in the notes and
	 * written inline or as a full-width block. A figure whose image is not found is removed.
	 */
	private String insertImages(String html, Notes notes) {
		String imgHtml;
		
		if (showIllustrations) {
			Pattern imageCodePat = getImageTagPattern();
			Matcher mat = imageCodePat.matcher(html);
			StringBuffer bufData = new StringBuffer(html.length());
			int startIndex = 0;
			while (mat.find()) {
				String fields = mat.group(1);
				String leftPart = html.substring(startIndex, mat.start());
				String imagePath;
				String imageFile = "";
				String figCaption = "";
				String figReference;
				// For "desc|pic.jpg|span|||A caption|1:3", the file is "pic.jpg", the caption "A
				// caption" and the reference "1:3", so the caption reads "A caption (1:3)". If the
				// second field is not a file name, the first field that is one is used.
				List<String> descParts = StringUtils.split(fields, '|');
				if (descParts != null) {
					if (descParts.size() > 1) {
						imageFile = descParts.get(1).trim();
						if (!FileNames.isFileName(imageFile)) {
							imageFile = "";
						}
					}
					// Otherwise use the first part that is a file name.
					if (StringUtils.isEmpty(imageFile)) {
						for (String figExtra : descParts) {
							figExtra = figExtra.trim();
							if (FileNames.isFileName(figExtra)) {
								imageFile = figExtra;
								break;
							}
						}
					}
					if (descParts.size() > 5) {
						figCaption = descParts.get(5).trim();
					}
					if (descParts.size() > 6) {
						figReference = descParts.get(6).trim();
					}
					else {
						figReference = "";
					}
				}
				else {
					imageFile = "";
					figReference = "";
				}
				
				imagePath = findImagePath(imageFile);
				String imgTag;
				if (imagePath != null) {
					// In the app, the index returned by the notes forms an "I-" link around the
					// image.
					int imageIndex = notes.addImage(imagePath); 

					switch(outputType) {
					case APP:
						// An image that follows an audio link since the previous figure stays
						// unlinked.
						if (leftPart.contains("audio-link")) {
							imgTag = "<img src=\"" + imagePath + "\" />";
						}
						else {
							imgTag = "<a href=\"I-" + Integer.toString(imageIndex) + "\"><img src=\"" + imagePath + "\" /></a>";
						}
						break;

					default:
						imgTag = "<img src=\"" + imagePath + "\" />";
						break;
					}

					// An image with a caption, or on a page with verses, becomes a block. Any open
					// paragraph div is closed first, and the block is closed after the caption.
					boolean isFullPage = StringUtils.isNotEmpty(figCaption) || isVersePage();
					if (isFullPage) {
						String divs = "";
						if (needsSpace) {
							divs = divs + "</div>";
							needsSpace = false;
						}
						divs += openDivTag("image-block");
						String replacement = divs + span("image", imgTag);
						if (StringUtils.isNotEmpty(figCaption)) {
							if (StringUtils.isNotEmpty(figReference)) {
								figCaption += " (" + figReference + ")";
							}
							replacement = replacement + getLayoutClassStyle("caption", span("caption", figCaption));
						}
						replacement = replacement + closeDiv();
						imgTag = replacement;
					}
					else {
						imgTag = span("image", imgTag);
					}
				}
				else {
					imgTag = "";
				}
		
				mat.appendReplacement(bufData, Matcher.quoteReplacement(imgTag));
				startIndex = mat.end();
			}
			mat.appendTail(bufData);
			imgHtml = bufData.toString();
		}
		else {
			imgHtml = html;
		}

		// Blank image tags are stripped in every case, even with illustrations off.
		imgHtml = stripBlankImageTags(imgHtml);
		return imgHtml;
	}

	private String buildIntroductionHtml(BloomBook book) {
		BloomPage chapter = book.getIntroduction();
		return buildBodyHtml(book, chapter);
	}

	/**
	 * Opens a phrase audio div. App and EPUB always write one with the key as its id. HTML writes
	 * one only if the current timings have a phrase with that key, using the id "T" plus the key
	 * with '=' turned into '-'. In every case audioOpen records whether a div was opened.
	 */
	private void openAudioDiv(StringBuilder bufHtml, String audioKey) {
		String audioSpan;
		switch(outputType) {
		case APP:
		case EPUB:
			audioSpan = "<div id=\"" + audioKey + "\"" + " class=\"aud\">";
			bufHtml.append(audioSpan);
			audioOpen = true;
			break;

		case HTML:
			ScriptureReference phrase = (currentPhraseSet != null ? currentPhraseSet.findPhrase(audioKey) : null);
			if (phrase != null) {
				audioSpan = "T" + sanitizeId(audioKey);
				bufHtml.append("<div id=\"" + audioSpan + "\"" + " class=\"aud\">");
				audioOpen = true;
			}
			else {
				audioOpen = false;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Writes the Popcorn timing list for the chapter. For book-wide audio, only phrases from this
	 * chapter are included, and the first start and last stop become the audio window.
	 */
	private void writeAudioTimings(BloomBook book, BloomPage chapter) {
		AudioTimings phrases = getAudioTimings(book, chapter);
		if (phrases != null && !phrases.isEmpty()) {
			writeLine("// Audio");
			writeLine("$(window).load(function() {");
			writeLine("");
			writeLine("var pop = Popcorn(\"#audio\");");
			writeLine("");
			writeLine("var timings = [");
			audioStartTime = -1;
			audioStopTime = 0;
			boolean hasBookAudio = book.hasBookAudio();
			int count = 0;
			for (ScriptureReference phrase : phrases) {
				if (hasBookAudio ? phrase.getChapterNumber() == chapter.getNumber() : true) {
					int startTime = phrase.getStart();
					int stopTime;
					// A phrase with an end stops 250 ms early but never before its start: 5000 to
					// 8000 gives 5 to 7.75, and 5000 to 5100 gives 5 to 5. A phrase without an end
					// gets ten seconds.
					if (phrase.getEnd() > phrase.getStart()) {
						stopTime = phrase.getEnd();
						// Stop 250ms before the end of this audio clip.
						stopTime = Math.max(stopTime - 250, phrase.getStart());
					}
					else {
						stopTime = phrase.getStart() + 10000;		// End 10 seconds after the start of this audio clip.
					}
					if (hasBookAudio) {
						if (audioStartTime < 0) {
							audioStartTime = startTime;
						}
						audioStopTime = stopTime;
					}
					String startTimeText = formatSeconds(startTime);
					String stopTimeText = formatSeconds(stopTime);
					String phraseLabel = sanitizeId(phrase.label());
					String line = "    { label: \"" + phraseLabel + "\", start: " + startTimeText + ", end: " + stopTimeText + " }";
					count++;
					if (count < phrases.size()) {
						line += ",";
					}
					writeLine(line);
				}
			}
			writeLine("];");
			writeLine("");
			writeLine("initAudioTimings(pop, timings);");
			writeLine("});");
			writeLine("");
		}
	}

	/**
	 * Writes the page's CSS. A copy of the settings style sheet is flipped to the publication's
	 * direction and given its font and size. Rules the publication overrides are replaced,
	 * excluded rules are dropped, and the remaining rules are converted to CSS in one-line or
	 * multi-line form.
	 */
	private void writeStyleRules(Publication project) {
		appendStyleSheet(settings.getBaseStyles(), getSettingsName(), settings.getCustomStyles(), output);
		
		// A copy, so the shared settings sheet keeps its direction, font and font size.
		StyleSheet styleBook = new StyleSheet(settings.getStyleSheet());
		StyleRule bodyRule = styleBook.find("body");
		if (bodyRule != null) {
			TextDirection dir = TextDirection.fromString(bodyRule.getProperty("direction"));
			// The copy is flipped when the sheet's body direction differs from the publication's
			// direction.
			if (dir != project.getTextDirection()) {
				styleBook.flipDirection();
			}
		}
		bodyRule = styleBook.find("body");
		if (bodyRule != null) {
			if (project != null) {
				bodyRule.setProperty("direction", project.getTextDirection().getValue());
				String fontName = project.getFontFamily();
				if (StringUtils.isNotEmpty(fontName)) {
					bodyRule.setProperty("font-family", fontName);
				}
			}
			if (isEpubOutput()) {
				bodyRule.removeProperty("font-size");
			}
			else {
				bodyRule.setProperty("font-size", settings.getFontSize() + "px");
			}
		}
		FontList fonts = settings.getFonts();
		String directoryPath = settings.getDirectoryPath(); 
		CssFormat cssFormat = (outputType == OutputType.HTML ? CssFormat.MULTI_LINE : CssFormat.SINGLE_LINE);
		StyleSheet styles = new StyleSheet();
		StyleSheet styleOverrides = null;
		
		if (project != null) {
			styleOverrides = project.getStyles();
		}
		// Unnamed rules and rules excluded by StyleFilter are skipped.
		for (StyleRule styleRule : styleBook) {
			String name = styleRule.getName();
			if (!StyleFilter.isExcluded(name)) {
				if (StringUtils.isNotEmpty(name)) {
					// Use the publication's own version of this style if it has one.
					StyleRule overrideRule;
					if (styleOverrides != null) {
						overrideRule = styleOverrides.find(styleRule.getName());
					}
					else {
						overrideRule = null;
					}
					
					if (overrideRule != null) {
						styles.add(overrideRule);
					}
					else {
						styles.add(styleRule);
					}
				}
			}
		}
		for (StyleRule styleRule : styles) {
			String ruleText = styleRule.toCss(fonts, directoryPath, cssFormat, getRenderOptions());
			// EPUB output drops direction declarations from every rule.
			if (isEpubOutput()) {
				ruleText = ruleText.replaceAll("direction:\\s*\\w*;", "");
			}
			// With red letters off, the words-of-Jesus rule (span.wj) is written as an empty line.
			if (!showRedLetters && styleRule.getName().equals("span.wj")) {
				ruleText = "";
			}
			writeLine(ruleText);
		}
		
		// Make for well-behaved images.
		String imgRule = "img { max-width: 100%; }";
		writeLine(imgRule);
		
		// Write the audio style.
		writeLine(".aud { display: inline; }");
		
		switch(outputType) {
		case EPUB:
			String audioActive = ".-epub-media-overlay-active { background-color: #FFFF99; }";
			writeLine(audioActive);
			break;
			
		case HTML:
			appendCssRules(output, project);
			break;

		default:
			break;
		}
		
		// In verse-by-verse layout, each parallel publication after the first gets a column rule
		// with its own font and direction. The rule is created in the shared settings style sheet.
		if (settings.getLayoutMode() == LayoutMode.VERSE_BY_VERSE) {
			List<Publication> parallelPublications = this.project.getParallelPublications();
			for (int i = 1; i < parallelPublications.size(); i++) {
				Publication otherProject = parallelPublications.get(i);
				String className = "div.verse-by-verse-" + Integer.toString(i);
				StyleRule verseRule = settings.getStyleSheet().getOrCreate(className);
				String fontName = otherProject.getFontFamily();
				if (StringUtils.isNotEmpty(fontName)) {
					verseRule.setProperty("font-family", fontName);
				}
				verseRule.setProperty("direction", otherProject.getTextDirection().getValue());
				String ruleText = verseRule.toCss(fonts, directoryPath, cssFormat, getRenderOptions()); 
				writeLine(ruleText);
			}
		}
	}

	/**
	 * Writes the page's inline script. The app gets the fade function. HTML gets audio timings,
	 * the audio window and note arrays run when the document is ready, and the chapter menu data.
	 */
	private void writeScripts(Publication project, BloomBook book, BloomPage chapter) {
		writeLine("");
		writeLine("<script type=\"text/javascript\">");
		writeLine("");

		switch (outputType) {
		case APP:
			writeAppScripts();
			break;
			
		case HTML:
			// writeAudioTimings must come first, because it sets the start and stop times that
			// writeAudioScript writes.
			writeAudioTimings(book, chapter);	// writes the scripts to set the audio start and stop times

			writeLine("$(document).ready(function() {");
			writeAudioScript(book);		// keeps playback within the start and stop times
			appendNoteSections(project, chapter.getNotes());
			writeLine("});");
			writeChapterList(project, book);
			break;

		default:
			break;
		}

		writeLine("");
		writeLine("</script>");
	}
	
	/**
	 * Written when the window starts after zero or the book has book-wide audio. The player jumps
	 * to startTime once it can play through, and pauses and rewinds when playback passes stopTime.
	 */
	private void writeAudioScript(BloomBook book) {
		if (audioStartTime > 0 || book.hasBookAudio()) {
			writeLine("// Audio start and stop times");
			writeLine("var startTime = " + formatSeconds(audioStartTime) + ";");
			writeLine("var stopTime  = " + formatSeconds(audioStopTime) + ";");
			writeLine("");
			writeLine("var audio = document.getElementById(\"audio\");");
			writeLine("audio.addEventListener('canplaythrough', function() {");
			writeLine("   if (this.currentTime < startTime) {");
			writeLine("      this.currentTime = startTime;");
			writeLine("   }");
			writeLine("});");
			writeLine("");
			writeLine("audio.addEventListener('timeupdate', function() {");
			writeLine("   if (this.currentTime > stopTime) {");
			writeLine("      this.pause();");
			writeLine("      this.currentTime = startTime;");
			writeLine("   }");
			writeLine("});");
			writeLine("");
		}
	}

	/**
	 * The Android asset URL root.
	 */
	public static String getAssetBase() {
		return "file:///android_asset/";
	}

	private String getSetting(String setting) {
		return settings.getProperties().getString(setting);
	}

	/**
	 * Maps level-1 markers to their base form, for example "s1" to "s" and "q1" to "q", and maps
	 * "st" to "mt2". Other markers, such as "s2" or "q3", are kept.
	 */
	private String normalizeMarker(String subMarker) {
		if (subMarker.endsWith("1")) {
			if (subMarker.equals("s1")) {
				subMarker = "s";
			}
			else if (subMarker.equals("li1")) {
				subMarker = "li";
			}
			else if (subMarker.equals("q1")) {
				subMarker = "q";
			}
			else if (subMarker.equals("qm1")) {
				subMarker = "qm";
			}
			else if (subMarker.equals("m1")) {
				subMarker = "m";
			}
			else if (subMarker.equals("ms1")) {
				subMarker = "ms";
			}
			else if (subMarker.equals("mt1")) {
				subMarker = "mt";
			}
			else if (subMarker.equals("mte1")) {
				subMarker = "mte";
			}
			else if (subMarker.equals("is1")) {
				subMarker = "is";
			}
			else if (subMarker.equals("im1")) {
				subMarker = "im";
			}
			else if (subMarker.equals("imt1")) {
				subMarker = "imt";
			}
			else if (subMarker.equals("imte1")) {
				subMarker = "imte";
			}
			else if (subMarker.equals("io1")) {
				subMarker = "io";
			}
		}
		else if (subMarker.equals("st")) {
			subMarker = "mt2";
		}
		return subMarker;
	}

	/**
	 * Turns '=' into '-'. The same replacement is applied to phrase div ids and timing labels, so
	 * they match.
	 */
	private String sanitizeId(String id) {
		return id.replace("=", "-");
	}

	/**
	 * Converts link markup to anchors, or to plain captions when links are disabled. Audio files
	 * become "A-" links in the app. Elsewhere they become a numbered audio element played by a
	 * click, so the third audio link of a document gets the id audio003 if padNumber pads with
	 * zeros. http and https targets are classed as web links.
	 */
	private String linkifyUrls(String text) {
		String changedText;
		
		if (!linkEnabled) {
			changedText = stripLinks(text);
		}
		else {
			Pattern linkPat = getLinkPattern();
			Matcher mat = linkPat.matcher(text);
			StringBuffer buffer = new StringBuffer(text.length());
			while (mat.find()) {
				String caption = mat.group(1);
				String filePath = mat.group(2);
				String audioSpan = "";
				String linkClass = "";
				String javaScript = "";
				if (isAudioFile(filePath)) {
					linkClass = " class=\"audio-link\"";
					if (outputType == OutputType.APP) {
						filePath = "A-" + StringUtils.getFileName(filePath);
					}
					else {
						audioFileNames.add(StringUtils.getFileName(filePath));
						String audioId = "audio" + StringUtils.padNumber(audioFileNames.size(), 3);
						String audioPath = "audio/" + StringUtils.getFileName(filePath);
						audioSpan = "<audio id=\"" + audioId + "\" src=\"" + audioPath + "\" preload=\"auto\"></audio>";
						filePath = "#";
						javaScript = " onClick=\"document.getElementById('" + audioId + "').play();\"";
					}
				}
				else if (isHttpUrl(filePath)) {
					linkClass = " class=\"web-link\"";
				}
				String newLink = audioSpan + "<a href=\"" + filePath + "\"" + javaScript + linkClass + ">" + caption + "</a>";
				mat.appendReplacement(buffer, Matcher.quoteReplacement(newLink));
			}
			mat.appendTail(buffer);
			changedText = buffer.toString();
		}
		
		return changedText;
	}

	/**
	 * Any target starting with "http" counts, which includes https.
	 */
	private boolean isHttpUrl(String url) {
		url = url.toLowerCase();
		return url.startsWith("http");
	}
	
	/**
	 * Only mp3, ogg and wav targets that do not start with http count as audio files.
	 */
	private boolean isAudioFile(String filePath) {
		boolean result = false;
		String lowerPath = filePath.toLowerCase();
		if (!lowerPath.startsWith("http")) {
			String ext = StringUtils.getExtension(lowerPath);
			if (ext != null && (ext.equals("mp3") || ext.equals("ogg") || ext.equals("wav"))) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Keeps only the caption of each link.
	 */
	private String stripLinks(String text) {
		Pattern linkPat = getLinkPattern();
		Matcher mat = linkPat.matcher(text);
		StringBuffer sb = new StringBuffer(text.length());

		while (mat.find()) {
			String replacement = mat.group(1);
			mat.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		mat.appendTail(sb);
		return sb.toString();
	}

	private String replaceBreaks(String text) {
		return text.replaceAll("\\\\zbr", "<br/>");
	}
	
	/**
	 * Only a "//" that follows a space becomes a word-break opportunity.
	 */
	private String insertWordBreaks(String text) {
		return text.replaceAll(" //", " <wbr/>");
	}

	private String formatFootnoteCaller(String caller) {
		return getCallerLabel(caller, footnoteCallerStyle, footnoteCallerSymbol);
	}

	private String formatCrossRefCaller(String caller) {
		return getCallerLabel(caller, crossRefCallerStyle, crossRefCallerSymbol);
	}
	
	/**
	 * Builds the reference pattern around bookPattern. Group 1 is the book. Group 2 is a
	 * chapter:verse-chapter:verse range, with parts in groups 3 to 7. Group 8 is a chapter with an
	 * optional separator and verse list, in groups 9 to 11. With ":" and ",", "Gen 3:4,6" gives
	 * group 1 "Gen", 9 "3", 10 ":" and 11 "4,6".
	 */
	private Pattern buildVerseRefPattern(String bookPattern) {
		// Separator between the verses of a list.
		String listSeparator = project.getDisplay().getSettings().getString("ref-verse-list-separator");
		
		// Separator between chapter and verse; a period must be escaped.
		String verseSeparator = refVerseSeparator;
		if (verseSeparator.equals(".")) {
			verseSeparator = "\\.";
		}
		else {
			verseSeparator = refVerseSeparator;
		}
		
		String rangeSep = "([-\u2013\u2014" + verseSeparator + "])";
		// The list separator from the settings is placed into the regular expression exactly as
		// written.
		String verseRange = "(\\d{1,3}(?:[-\u2013]\\d{1,3})?(?:" + listSeparator + "\\s?\\d{1,3}(?:[-\u2013]\\d{1,3})?)*)";
		String chapterVerseRange = "(\\d{1,3})" + verseSeparator + "(\\d{1,3})([-\u2013\u2014])(\\d{1,3})" + verseSeparator + "(\\d{1,3})";
		String singleVerse = "(\\d{1,3})(?:[\\u200f]?"+ rangeSep + verseRange + ")?";
		String body = "(?:(" + bookPattern + ")\\s)?" + "(?:(" + chapterVerseRange + ")|(" + singleVerse + "))";
		return Pattern.compile(body);
	}

	/**
	 * Links glossary words marked with \w. The word is group 2, and an optional lemma in group 4
	 * selects the entry. The app links to "G-", the collection index and the entry index. HTML
	 * writes a selectable span and records the entry for the glossary script array. Other outputs,
	 * and words without an entry, keep just the word.
	 */
	private String linkGlossaryWords(Publication project, String text, Notes notes) {
		if (text.contains("\\w")) {
			Glossary glossary;
			if (project != null) {
				glossary = project.getGlossary();
			}
			else {
				glossary = null;
			}
			Matcher mat = getGlossaryWordPattern().matcher(text);
			StringBuffer buffer = new StringBuffer(text.length());
			while (mat.find()) {
				String word;
				if (mat.group(2) != null) {
					word = mat.group(2);
				}
				else {
					word = "";
				}
				// An explicit lemma takes precedence over the word itself.
				String lemma = (mat.group(4) != null && !mat.group(4).equals("") ? mat.group(4) : word);
				int entryIndex;
				if (glossary != null) {
					entryIndex = glossary.indexOf(lemma);
				}
				else {
					entryIndex = -1;
				}
				if (entryIndex >= 0) {
					switch (outputType) {
					case APP:
						word = span("glossary", "<a href=\"G-" + Integer.toString(this.project.getBookCollections().indexOf(project)) + "-"
								+ Integer.toString(entryIndex) + "\">" + word + "</a>");
						break;

					case HTML:
						notes.addGlossaryRef(entryIndex);
						word = "<span class=\"footnote selectable\" id=\"G-" + Integer.toString(entryIndex) + "\">" + word + "</span>";
						break;

					default:
						break;
					}
				}
				mat.appendReplacement(buffer, Matcher.quoteReplacement(word));
			}
			mat.appendTail(buffer);
			text = buffer.toString();
		}
		return text;
	}

	/**
	 * Renders the book's introduction as a full document: the body first, then the head, the body
	 * itself, the footer, and the end of the document.
	 */
	public String renderChapter(BloomBook book) {
		currentBook = book;
		Publication project = this.project.getPublication(book);
		// Construct the HTML.
		reset();
		// The body is built first, so that the head's note scripts read the notes it fills.
		String bodyHtml = buildIntroductionHtml(book);
		writeHeadSection(project, book, book.getIntroduction());
		writeLine(bodyHtml);
		appendFooter(project, book, output);
		endDocument();
		return getHtml();
	}
	
	/**
	 * Renders one paragraph's text. It escapes '<' first, so any '<' from the source appears as
	 * text and every later '<' is markup written here. Then come footnotes, cross-references (the
	 * \x check also covers \xt), scripture references inside \xt, glossary words and the general
	 * replacements.
	 */
	public String renderText(Publication project, String text, Notes notes) {
		String html;
		html = text.replaceAll("<", "&lt;");
		if (html.contains("\\f") || html.contains("\\ef")) {
			html = applyFootnoteMarkers(html, notes);
		}
		if (html.contains("\\x") || html.contains("\\ex")) {
			html = applyCrossRefMarkers(html, notes);
		}
		if (html.contains("\\xt")) {
			html = processScriptureRefs(html, notes, project);
		}
		if (html.contains("\\w")) {
			html = linkGlossaryWords(project, html, notes);
		}
		html = applyTextReplacements(html, notes);
		return html;
	}
	
	/**
	 * versePage is set for pages with verses; isVersePage reads it when laying out figures.
	 * Built body HTML is reused from the chapter cache when caching is on.
	 */
	public String renderPage(Publication project, BloomBook book, BloomPage chapter) {
		String html;
		this.currentBook = book;
		versePage = (chapter != null ? chapter.getParagraphs().hasVerses() : false);
		
		// Chapters that are already HTML pages skip the paragraph renderer entirely.
		if (chapter.isHtmlPage()) {
			html = processHtmlPage(project, book, chapter);
		}
		else {
			// A glossary book is prepared once, when the glossary is still empty, so keyword
			// entries exist before rendering. The reset that follows clears the output that
			// preparation wrote.
			if (book.isGlossary() && project.getGlossary().isEmpty()) {
				prepareBook(project, book);
			}
			reset();
			String bodyHtml = chapter.getCachedHtml();
			if (bodyHtml == null) {
				bodyHtml = buildBodyHtml(book, chapter);
				if (isCachingEnabled()) {
					chapter.setCachedHtml(bodyHtml);
				}
			}
			writeHeadSection(project, book, chapter);
			writeLine(bodyHtml);
			endDocument();
			html = getHtml();
		}
		
		return html;
	}

	/**
	 * Renders a single cross-reference as its own small document.
	 */
	public String renderCrossReference(Publication project, CrossReference xRef, Notes notes) {
		return renderSection(project, xRef, renderCrossRefs(xRef, notes, project), "crossref", notes);
	}

	/**
	 * Renders a single footnote as its own small document.
	 */
	public String renderFootnote(Publication project, Footnote footnote, Notes notes) {
		return renderSection(project, footnote, renderFootnoteText(footnote, notes, project), "footnote", notes);
	}
	
	/**
	 * Renders a glossary entry's paragraphs without a book or chapter, so there is no audio and
	 * scripture references inside the text are linked.
	 */
	public String renderGlossary(Publication project, GlossaryEntry entry, Notes notes) {
		reset();
		writeBasicHead(project);
		writeLine("<body class=\"glossary\">");
		appendChapterContent(entry.getParagraphs(), project, null, null, output, notes);
		endBody();
		endDocument();
		return getHtml();
	}
	
	/**
	 * Wraps a rendered note in a minimal document whose body class names its kind.
	 */
	public String renderSection(Publication project, Note note, String noteHtml, String charStyleName, Notes allNotes) {
		reset();
		writeBasicHead(project);
		writeLine("<body class='" + charStyleName + "'>");
		writeLine("<div>");
		writeLine(renderParagraph(project, note, allNotes, noteHtml));
		writeLine("</div>");
		endBody();
		endDocument();
		return getHtml();
	}
	
	/**
	 * The head is written with a font size 90 percent of the setting, so 20 px becomes 18 px. The
	 * setting is restored before the body is built, so later pages keep the normal size.
	 */
	public String renderReference(Publication project, ScriptureRef targetLink, Notes notes) {
		int fontSize;

		reset();
		
		// Use a smaller font size for popup Bible references.
		fontSize = settings.getFontSize();
		settings.setFontSize((int) (fontSize * 0.9));
		
		writeBasicHead(project);
		
		// Restore the normal font size.
		settings.setFontSize(fontSize);
		
		String popupHtml = buildReferencePopup(project, targetLink, notes);
		writeLine(popupHtml);
		endDocument();
		return getHtml();
	}
	
	public void setImageNames(List<String> imageNames) {
		this.imageNames = imageNames;
	}
	
	public void setProject(Library project) {
		this.project = project;
		settings = this.project.getConfig();
	}
	
	/**
	 * Fills the publication's glossary by rendering the introduction and every chapter of the
	 * book, since appendKeywordLine moves keyword entries into the glossary during rendering. The
	 * glossary is cleared first, and the caller's current book is restored afterwards.
	 */
	public void prepareBook(Publication project, BloomBook book) {
		if (book != null) {
			BloomBook currentBookHold = currentBook;
			currentBook = book;
			
			project.getGlossary().clear();
			
			// Render the introduction and every chapter so that the glossary entries are collected.
			if (book.hasIntroduction()) {
				renderChapter(book);
			}

			for (BloomPage chapter : book.getChapters()) {
				buildBodyHtml(book, chapter);
			}
			
			currentBook = currentBookHold;
		}
	}
	
	/**
	 * Renders a footnote's parts and links without wrapping them in a document.
	 */
	public String renderFootnoteEntry(Publication project, Footnote footnote, Notes noteData) {
		return renderParagraph(project, footnote, noteData, renderFootnoteText(footnote, noteData, project));
	}

	/**
	 * Also clears the audio link list, so audio element numbering restarts with each document.
	 */
	@Override
	protected void reset() {
		super.reset();
		audioFileNames.clear();
	}
	
	/**
	 * Renders about text line by line after converting its links. Each empty line becomes a
	 * half-height spacer, and every other line gets the default layout class.
	 */
	public String renderAbout(String aboutText) {
		String contents = linkifyUrls(aboutText);
		String[] lines = contents.split("[\r]*\n");
		reset();
		addBaseStyles();
		writeLine("<body class=\"about\">");
		for (String line : lines) {
			if (StringUtils.isEmpty(line)) {
				writeLine("<div style='line-height:50%'>" + spacer + "</div>");
			}
			else {
				line = getLayoutClassStyle("", line);
				writeLine(line);
			}
		}
		endBody();
		endDocument();
		return getHtml();
	}

	/**
	 * Runs the style-marker matcher twice, the second time over the first pass's output, so
	 * markers that the first pass left unexpanded get a second chance. vp and fv become verse
	 * spans and va goes in parentheses, all superscripted when that option is set. Other markers
	 * become spans named after the marker.
	 */
	public String expandStyleMarkers(String text) {
		Matcher mat = getStyleMarkerMatcher();
		for (int i = 0; i < 2; i++) {
			mat.reset(text);
			StringBuffer bufData = new StringBuffer(text.length());
			while (mat.find()) {
				String marker = mat.group(2);
				String replacement;
				if (marker.equals("vp")) {
					replacement = span("v", mat.group(3));
					if (superscriptVerseNumbers) {
						replacement = "<sup>" + replacement + "</sup>"; 
					}
				}
				else if (marker.equals("fv")) {
					replacement = span("fv", mat.group(3));
					if (superscriptVerseNumbers) {
						replacement = "<sup>" + replacement + "</sup>"; 
					}
				}
				else if (marker.equals("va")) {
					replacement = span("va", "(" + mat.group(3) + ")");
					if (superscriptVerseNumbers) {
						replacement = "<sup>" + replacement + "</sup>"; 
					}
				}
				else {
					replacement = span(marker, mat.group(3));
				}
				mat.appendReplacement(bufData, Matcher.quoteReplacement(replacement));
			}
			mat.appendTail(bufData);
			text = bufData.toString();
		}
		return text;
	}

	/**
	 * Finds the listed image whose base name matches the figure's base name, ignoring case and
	 * extension, so "Pic.JPG" finds "pic.png". The result is prefixed with the output's image
	 * folder. Without a list or a file name, the result is null.
	 */
	public String findImagePath(String fileName) {
		if (imageNames != null && StringUtils.isNotEmpty(fileName)) {
			String imageRootName = StringUtils.getBaseName(fileName);
			for (String imageFileName : imageNames) {
				String rootName = StringUtils.getBaseName(imageFileName); 
				if (rootName.equalsIgnoreCase(imageRootName)) {
					return getImageDirectory() + "/" + imageFileName;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Script hook for app output, which writes the fade function.
	 */
	protected void writeAppScripts() {
		addFadeScript();
	}

	public String getNextBookLink() {
		return nextBookLink;
	}

	public String getNextChapterLink() {
		return nextChapterLink;
	}

	public String getPrevBookLink() {
		return prevBookLink;
	}

	public String getPrevChapterLink() {
		return prevChapterLink;
	}

	public String getAudioBasePath() {
		return audioBasePath;
	}

	public List<BloomBook> getBooks() {
		return books;
	}
}
