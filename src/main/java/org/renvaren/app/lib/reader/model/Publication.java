package org.renvaren.app.lib.reader.model;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.model.Footer;
import org.renvaren.app.lib.common.model.Identifier;
import org.renvaren.app.lib.common.model.LocalizedText;
import org.renvaren.app.lib.common.model.PropertySet;
import org.renvaren.app.lib.common.model.TextDirection;
import org.renvaren.app.lib.common.model.styles.StyleSheet;
import org.renvaren.app.lib.common.util.NumberDirection;
import org.renvaren.app.lib.scripture.model.EpubSettings;

/**
 * A book collection: its id, names, language, direction, font, footer, books and features.
 */
public class Publication
{
	private final Identifier id;
	private final LocalizedText names = new LocalizedText();
	private final LocalizedText abbrevs = new LocalizedText();
	private final Footer footer = new Footer();
	private final List<BloomBook> books = new ArrayList<BloomBook>();
	private final EpubSettings epubSettings = new EpubSettings();
	private final StyleSheet styles = new StyleSheet();
	private final PropertySet features;
	private String language = "";
	private TextDirection textDirection = TextDirection.LEFT_TO_RIGHT;
	private String fontFamily = "";
	private int maxCount = 0;
	private final Glossary glossary = new Glossary();
	private final HtmlOptions htmlOptions = new HtmlOptions();

	/**
	 * A collection whose features fall back to the given display settings.
	 */
	public Publication(String id, PropertySet displaySettings)
	{
		this.id = new Identifier(id);
		this.features = new PropertySet(displaySettings);
	}

	public Identifier getId()
	{
		return id;
	}

	/**
	 * The names per language; getValue() gives the display name.
	 */
	public LocalizedText getName()
	{
		// getName() and getNames() hand out the same object, so a change through either shows in
		// both.
		return names;
	}

	public LocalizedText getNames()
	{
		return names;
	}

	public LocalizedText getAbbrevs()
	{
		return abbrevs;
	}

	public Footer getFooter()
	{
		return footer;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public TextDirection getTextDirection()
	{
		return textDirection;
	}

	public void setTextDirection(TextDirection textDirection)
	{
		this.textDirection = textDirection;
	}

	public String getFontFamily()
	{
		return fontFamily;
	}

	public void setFontFamily(String fontFamily)
	{
		this.fontFamily = fontFamily;
	}

	/**
	 * The collection's own styles.
	 */
	public StyleSheet getStyles()
	{
		return styles;
	}

	public EpubSettings getEpubSettings()
	{
		return epubSettings;
	}

	/**
	 * The collection's features; the same set as getProperties().
	 */
	public PropertySet getFeatures()
	{
		return features;
	}

	/**
	 * The collection's features, falling back to the library's display settings.
	 */
	public PropertySet getProperties()
	{
		return features;
	}

	public List<BloomBook> getBooks()
	{
		return books;
	}

	/**
	 * Adds a book with the given book code (e.g. "GEN") and returns it.
	 */
	public BloomBook addBook(String code)
	{
		BloomBook book = new BloomBook();
		// Duplicate codes are not checked: a second book with the same code is added, and getBook
		// finds only the first.
		book.setId(code);
		books.add(book);
		return book;
	}

	/**
	 * The greatest chapter (or intro) count of its books.
	 */
	public int getMaxCount()
	{
		return maxCount;
	}

	/**
	 * Keeps the count when it is greater than the greatest so far.
	 */
	public void updateMaxCount(int count)
	{
		// The count only ever grows; a later book with fewer chapters leaves it unchanged.
		if (count > maxCount)
			maxCount = count;
	}

	/**
	 * The book with this code, or null.
	 */
	public BloomBook getBook(String bookId)
	{
		for (BloomBook book : books)
		{
			// Codes match exactly, case included; findBookId is the lookup that ignores case.
			if (book.getId().equals(bookId))
				return book;
		}
		return null;
	}

	/**
	 * The position of the book in the collection, or -1.
	 */
	public int getBookIndex(String bookId)
	{
		// An unknown code makes getBook return null, and indexOf(null) then gives -1 unless the
		// list holds a null.
		return books.indexOf(getBook(bookId));
	}

	/**
	 * The code of the book that the text names: its code (any case), name or abbreviation; null
	 * when no book of the collection has it.
	 */
	public String findBookId(String bookText)
	{
		for (BloomBook book : books)
		{
			// Only the code comparison ignores case, while name and abbreviation must match
			// exactly. The first matching book wins.
			if (book.getId().equalsIgnoreCase(bookText) || bookText.equals(book.getName()) || bookText.equals(book.getAbbrev()))
				return book.getId();
		}
		return null;
	}

	/**
	 * The name and abbreviation of the book with this code; empty when the collection lacks it.
	 */
	public List<String> getBookNames(String bookId)
	{
		List<String> names = new ArrayList<String>();
		BloomBook book = getBook(bookId);
		if (book != null)
		{
			// A null name or abbreviation is left out, so the list holds 0, 1 or 2 items.
			if (book.getName() != null)
				names.add(book.getName());
			if (book.getAbbrev() != null)
				names.add(book.getAbbrev());
		}
		return names;
	}

	/**
	 * The glossary, filled when the glossary book is rendered.
	 */
	public Glossary getGlossary()
	{
		return glossary;
	}

	public boolean hasFooter()
	{
		// An empty footer text counts as no footer.
		return footer.getText().length() > 0;
	}

	public HtmlOptions getHtmlOptions()
	{
		return htmlOptions;
	}

	/**
	 * The digit zero of the "numerals-type" feature (arabic, persian, devanagari); '0' otherwise.
	 */
	private char getZeroDigit()
	{
		// Matching ignores case, and any other value, "" included, keeps ASCII digits.
		String type = features.getString("numerals-type");
		if (type.equalsIgnoreCase("arabic"))
			return '\u0660';
		if (type.equalsIgnoreCase("persian"))
			return '\u06F0';
		if (type.equalsIgnoreCase("devanagari"))
			return '\u0966';
		return '0';
	}

	/**
	 * The number written in the collection's digits.
	 */
	public String formatNumber(String number)
	{
		char zero = getZeroDigit();
		StringBuilder sb = new StringBuilder(number.length());
		for (int i = 0; i < number.length(); i++)
		{
			char ch = number.charAt(i);
			// Each ASCII digit is shifted from '0' to the script's zero, since each of these
			// scripts keeps its digits 0 to 9 in consecutive code points. With U+0660, "3:16"
			// becomes U+0663 ':' U+0661 U+0666. Non-digits are copied unchanged.
			sb.append(ch >= '0' && ch <= '9' ? (char) (zero + (ch - '0')) : ch);
		}
		return sb.toString();
	}

	/**
	 * True when the collection's digits are written right to left (arabic or persian).
	 */
	public boolean hasRtlNumbers()
	{
		char zero = getZeroDigit();
		// Devanagari digits read left to right, so only the two Arabic-script zeros count.
		return zero == '\u0660' || zero == '\u06F0';
	}

	public NumberDirection getNumberDirection()
	{
		// This is always DEFAULT, whatever hasRtlNumbers reports.
		return NumberDirection.DEFAULT;
	}
}
