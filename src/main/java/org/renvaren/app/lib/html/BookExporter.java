package org.renvaren.app.lib.html;

import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import org.renvaren.app.lib.common.model.styles.ThemeColors;
import org.renvaren.app.lib.common.output.OutputType;

/**
 * Base of the book exporters: the document being written, the markup helpers and the patterns of
 * the USFM markers in the text (notes, references, glossary words, figures, links and character
 * styles).
 */
public abstract class BookExporter {

	/**
	 * Always "\n", whatever the platform's line separator.
	 */
	protected static final String newline = "\n";

	protected OutputType outputType;
	/** The non-breaking spacer, e.g. after a verse number or before "?" and "!". */
	protected String spacer;
	/** The marker of the last block written in the current render. */
	protected String previousTag = "";
	/** The document being written. */
	protected StringBuilder output = new StringBuilder();

	/**
	 * Shared by every exporter. Read on first use and kept from then on.
	 */
	private static Properties navigationStrings = null;

	/**
	 * Compiled on first use for each exporter and then reused.
	 */
	private Pattern footnoteCallerPattern = null;
	private Pattern crossRefCallerPattern = null;
	private Pattern referenceTextPattern = null;
	private Pattern glossaryWordPattern = null;
	private Pattern imageTagPattern = null;
	private Pattern linkPattern = null;
	private Matcher styleMarkerMatcher = null;

	/**
	 * Does not call reset(): a subclass's reset() may use its own fields, which are not set yet.
	 */
	protected BookExporter(OutputType outType) {
		outputType = outType;
		// EPUB pages are XML, which knows no &nbsp; entity.
		spacer = (outType == OutputType.EPUB ? "\u00A0" : "&nbsp;");
	}

	/**
	 * Empties the document and starts a new one: the doctype and the html element, which for
	 * EPUB is XHTML with the epub namespace (for the epub:type attributes).
	 */
	protected void reset() {
		// setLength(0) empties the buffer but keeps its capacity for the next page.
		output.setLength(0);
		if (outputType == OutputType.EPUB) {
			// The XML declaration must come first in the document, before the doctype.
			writeLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			writeLine("<!DOCTYPE html>");
			writeLine("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">");
		}
		else {
			writeLine("<!DOCTYPE html>");
			writeLine("<html>");
		}
	}

	protected void endBody() {
		writeLine("</body>");
	}

	protected void endDocument() {
		writeLine("</html>");
	}

	protected String getHtml() {
		return output.toString();
	}

	protected void writeLine(String text) {
		appendLine(output, text);
	}

	protected void appendLine(StringBuilder sb, String text) {
		sb.append(text).append(newline);
	}

	protected boolean isHtmlOutput() {
		return outputType == OutputType.HTML;
	}

	protected boolean isEpubOutput() {
		return outputType == OutputType.EPUB;
	}

	/**
	 * Rendered bodies are not cached: a chapter's cache is shared by the exporters of every
	 * output type.
	 */
	protected boolean isCachingEnabled() {
		return false;
	}

	/**
	 * The colours that the colour names in style values are written as: the exported pages use
	 * the normal (light) theme.
	 */
	protected ThemeColors getRenderOptions() {
		return ThemeColors.forTheme("Normal");
	}

	/**
	 * The heading of the custom styles in a written stylesheet.
	 */
	protected String getSettingsName() {
		return "Custom styles";
	}

	/**
	 * Appends the base CSS and then the custom CSS, headed by a comment with the settings name.
	 * Empty parts are left out.
	 */
	protected void appendStyleSheet(String baseStyles, String settingsName, String customStyles, StringBuilder sb) {
		// Neither string may be null, as isEmpty is called on both.
		if (!baseStyles.isEmpty()) {
			appendLine(sb, baseStyles);
		}
		if (!customStyles.isEmpty()) {
			appendLine(sb, "/* " + settingsName + " */");
			appendLine(sb, customStyles);
		}
	}

	// ----------------------------------------------------------------
	// Markup
	// ----------------------------------------------------------------

	protected static String span(String cssClass, String content) {
		// The class and content are written as given, so content may itself hold markup.
		return "<span class=\"" + cssClass + "\">" + content + "</span>";
	}

	protected static void appendSpan(StringBuilder sb, String cssClass, String content) {
		sb.append(span(cssClass, content));
	}

	/**
	 * The content in a block of the class; an empty class gives a plain div.
	 */
	protected String getLayoutClassStyle(String cssClass, String content) {
		// An empty class gives a bare div rather than an empty class attribute.
		return (cssClass.isEmpty() ? "<div>" : openDivTag(cssClass)) + content + closeDiv();
	}

	protected String openDivTag(String cssClass) {
		return "<div class=\"" + cssClass + "\">";
	}

	protected String closeDiv() {
		return "</div>";
	}

	protected void openVerseBlock(StringBuilder sb, String cssClass) {
		sb.append(openDivTag(cssClass));
	}

	/**
	 * Closes one div.
	 */
	protected void closeVerseBlockInner(StringBuilder sb) {
		sb.append(closeDiv());
	}

	/**
	 * The navigation string of the key (Navigation_Previous_Book, ...) from the app's one table of
	 * UI strings, res/values/strings.xml, which the build copies beside this class.
	 */
	protected static String getLocalizedString(String key) {
		if (navigationStrings == null) {
			Properties strings = new Properties();
			// A missing file gives a null stream, which parse rejects, and the catch reports it as
			// an IllegalStateException.
			try (InputStream in = BookExporter.class.getResourceAsStream("strings.xml")) {
				NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
						.getElementsByTagName("string");
				for (int i = 0; i < nodes.getLength(); i++) {
					Element node = (Element) nodes.item(i);
					// If a name is repeated, the later string wins. getTextContent takes the text
					// of any child elements too.
					strings.setProperty(node.getAttribute("name"), node.getTextContent());
				}
			}
			catch (Exception e) {
				throw new IllegalStateException("The UI strings could not be read", e);
			}
			// Set only after every string is read: a failed read leaves the table null, so the
			// next call reads the file again.
			navigationStrings = strings;
		}
		// Null for a key the file does not have.
		return navigationStrings.getProperty(key);
	}

	// ----------------------------------------------------------------
	// Marker patterns
	// ----------------------------------------------------------------

	/**
	 * A whole footnote "\f + \fr 1:2 \ft text\f*" or endnote "\ef ...\ef*". Group 1 is "f" or
	 * "ef", group 3 the caller (null when none) and group 4 the note text without the closing
	 * marker. "\fig" and the inner markers such as "\fr" do not match, as "\f" must be followed
	 * by a space.
	 */
	protected Pattern getFootnoteCallerPattern() {
		if (footnoteCallerPattern == null) {
			// The back reference \1 closes a note only with its own marker, so "\ef" ends at
			// "\ef*" and not at "\f*". The lazy (.*?) stops at the first closing marker. DOTALL
			// lets a note span lines. "\f \ft text\f*" has no caller: group 3 is null and group 4
			// is "\ft text".
			footnoteCallerPattern = Pattern.compile("\\\\(e?f)(?=\\s)(\\s+([^\\s\\\\]+))?\\s*(.*?)\\\\\\1\\*", Pattern.DOTALL);
		}
		return footnoteCallerPattern;
	}

	/**
	 * A whole cross reference "\x - \xo 1:1 \xt Mt 5:3\x*" (or "\ex ...\ex*"), groups as in
	 * getFootnoteCallerPattern. A "\xt ...\xt*" outside a cross reference does not match.
	 */
	protected Pattern getCrossRefCallerPattern() {
		if (crossRefCallerPattern == null) {
			// "\xo" and "\xt" fail the whitespace lookahead after "x", so only a real cross
			// reference starts a match.
			crossRefCallerPattern = Pattern.compile("\\\\(e?x)(?=\\s)(\\s+([^\\s\\\\]+))?\\s*(.*?)\\\\\\1\\*", Pattern.DOTALL);
		}
		return crossRefCallerPattern;
	}

	/**
	 * A reference run "\xt Mt 5:3; Lk 6:20\xt*"; group 1 is the reference text.
	 */
	protected Pattern getReferenceTextPattern() {
		if (referenceTextPattern == null) {
			// The lazy group stops at the first "\xt*", so two runs in one note match separately.
			referenceTextPattern = Pattern.compile("\\\\xt\\s+(.*?)\\\\xt\\*", Pattern.DOTALL);
		}
		return referenceTextPattern;
	}

	/**
	 * A glossary word "\w grace\w*", "\w gracious|grace\w*" or "\w gracious|lemma="grace"\w*".
	 * Group 2 is the word, group 4 the lemma (null when none). "\wj" does not match.
	 */
	protected Pattern getGlossaryWordPattern() {
		if (glossaryWordPattern == null) {
			// For "\w gracious|lemma="grace"\w*", group 2 is "gracious" and group 4 is "grace".
			// The closing quote is taken by the trailing [^\\]*. Because "\w" must be followed by
			// whitespace, "\wj" is excluded.
			glossaryWordPattern = Pattern.compile("\\\\w\\s+(([^|\\\\]*)(\\|(?:lemma=\")?([^\"\\\\]*)[^\\\\]*)?)\\\\w\\*");
		}
		return glossaryWordPattern;
	}

	/**
	 * A figure "\fig DESC|FILE|SIZE|LOC|COPY|CAP|REF\fig*"; group 1 is the fields.
	 */
	protected Pattern getImageTagPattern() {
		if (imageTagPattern == null) {
			// \s* also accepts "\fig" with no space before its fields.
			imageTagPattern = Pattern.compile("\\\\fig\\s*(.*?)\\\\fig\\*", Pattern.DOTALL);
		}
		return imageTagPattern;
	}

	/**
	 * A link "[caption](target)"; group 1 is the caption, group 2 the file or URL.
	 */
	protected Pattern getLinkPattern() {
		if (linkPattern == null) {
			// The target may not hold whitespace or ")", so "[a](b c)" is not a link. The caption
			// may not hold "]".
			linkPattern = Pattern.compile("\\[([^\\]]*)\\]\\(([^)\\s]*)\\)");
		}
		return linkPattern;
	}

	/**
	 * A character style "\nd LORD\nd*" or nested "\+nd LORD\+nd*": group 1 is the "+", group 2
	 * the marker and group 3 the content. Markers without a closing marker (such as "\zbr") do
	 * not match. The same matcher is returned each time; reset it to the text.
	 */
	protected Matcher getStyleMarkerMatcher() {
		if (styleMarkerMatcher == null) {
			// \1\2 requires the closing marker to repeat the "+" and the name, so in "\nd a \+nd
			// b\+nd* c\nd*" the outer match runs to "\nd*". Names may end in digits, such as
			// "qt1".
			Pattern pattern = Pattern.compile("\\\\(\\+?)([a-z]+\\d*)\\s+(.*?)\\\\\\1\\2\\*", Pattern.DOTALL);
			// Starts on "", so a caller must reset it to the text before matching.
			styleMarkerMatcher = pattern.matcher("");
		}
		return styleMarkerMatcher;
	}

	// ----------------------------------------------------------------
	// Strip helpers
	// ----------------------------------------------------------------

	/**
	 * Removes every footnote and endnote with its text.
	 */
	protected String stripFootnotes(String text) {
		return getFootnoteCallerPattern().matcher(text).replaceAll("");
	}

	/**
	 * Removes every cross reference with its text.
	 */
	protected String stripCrossRefs(String text) {
		return getCrossRefCallerPattern().matcher(text).replaceAll("");
	}

	/**
	 * Drops the "\xt" markers and keeps the reference text, unlinked.
	 */
	protected String stripScriptureRefs(String text) {
		// Only the replacement "$1" is parsed, so "$" or "\" in the captured reference text is
		// copied as it is.
		return getReferenceTextPattern().matcher(text).replaceAll("$1");
	}

	/**
	 * Removes the figure markers left in the text (figures not shown), so they do not reach the
	 * page as text or as a style span.
	 */
	protected String stripBlankImageTags(String html) {
		return getImageTagPattern().matcher(html).replaceAll("");
	}
}
