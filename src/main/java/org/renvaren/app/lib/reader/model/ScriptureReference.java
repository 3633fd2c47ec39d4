package org.renvaren.app.lib.reader.model;

import org.renvaren.app.lib.common.util.StringUtils;

/**
 * Holds a start/end pair parsed from strings plus the text pieces from which label() builds a key
 * according to the level.
 */
public class ScriptureReference
{
	//	----------------------------------------------------------------
	//	Member Variables
	//	----------------------------------------------------------------

	private int start;
	private ReferenceLevel level;
	/**
	 * Text fields default to "" so label() and combineKey() never concatenate null unless a setter
	 * is given null.
	 */
	private String text = "";
	private String audio;
	private int end;
	private String phrase = "";
	private String punctuation = "";
	private int wordIndex = 0;
	private String heading = "";

	//	----------------------------------------------------------------
	//	Construction
	//	----------------------------------------------------------------

	public ScriptureReference()
	{

	}

	public ScriptureReference(String start, String end)
	{
		setStart(start);
		setEnd(end);

		// An end that is less than 10 past the start collapses onto the start.
		if (this.end - this.start < 10)
		{
			this.end = this.start;
		}
	}
	//	----------------------------------------------------------------

	//	----------------------------------------------------------------
	//	Methods
	//	----------------------------------------------------------------

	public static String combineKey(String key1, String key2)
	{
		// An empty or numeric first key is appended directly; any other first key is joined with
		// "=". For example, "intro" and "a" give "intro=a".
		return StringUtils.isEmpty(key1) || StringUtils.isNumber(key1) ? key1 + key2 : key1 + "=" + key2;
	}

	public String label()
	{
		String label = "";

		// A switch on a null enum throws NullPointerException, so the level must be set first. Any
		// other level leaves the label empty.
		switch (level)
		{
			case PHRASE_LEVEL:
				label = combineKey(text, phrase);
				break;
			case VERSE_LEVEL:
				label = text;
				break;
			case HEADING_LEVEL:
				label = heading;
				break;
		}

		// The default word index 0 adds no suffix. A word index of 3 on label "3a" gives "3a_3".
		if (hasWordIndex())
		{
			label += "_" + Integer.toString(wordIndex);
		}
		return label;
	}

	//	----------------------------------------------------------------

	//	----------------------------------------------------------------
	//	Properties
	//	----------------------------------------------------------------

	public int getStart()
	{
		return start;
	}

	public int getEnd()
	{
		return end;
	}

	public void setEnd(int end)
	{
		this.end = end;
	}

	public ReferenceLevel getLevel()
	{
		return level;
	}

	public void setStart(String start)
	{
		this.start = StringUtils.toInt (start);
	}

	public void setEnd(String end)
	{
		this.end = StringUtils.toInt(end);
	}

	public void setLevel(ReferenceLevel level) {
		this.level = level;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getPunctuation() {
		return punctuation;
	}

	public void setPunctuation(String punctuation) {
		this.punctuation = punctuation;
	}

	public int getTextNumber()
	{
		// Returns the numeric value parsed from the text.
		return StringUtils.parseNumber(text);
	}

	public String getPhrase() {
		return phrase;
	}

	public void setPhrase(String phrase) {
		this.phrase = phrase;
	}

	public void setHeading(String heading) {
		this.heading = heading;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	/**
	 * True when a phrase is set: the exporter breaks a verse at punctuation only for such
	 * phrase-level entries.
	 */
	public boolean hasPhrase() {
		return StringUtils.isNotEmpty(phrase);
	}

	public boolean isAudioEmpty() {
		return StringUtils.isEmpty(audio);
	}

	public Integer getWordIndex() {
		return wordIndex;
	}

	public void setWordIndex(int wordIndex) {
		this.wordIndex = wordIndex;
	}

	public boolean hasWordIndex()
	{
		return (wordIndex > 0);
	}

	/**
	 * The chapter of this entry in a book-wide audio file, whose keys start with the chapter id
	 * ("2a" and "2s1" give 2); 0 when the key starts with no number.
	 */
	public int getChapterNumber()
	{
		return StringUtils.parseNumber(text);
	}
	//	----------------------------------------------------------------
}
