/*
 * Reads timing label lines (start, end and label, separated by tabs) into scripture references on
 * an audio clip. parseLines first builds the phrase pattern from the caller's phrase list;
 * parseLine depends on it and must not run before. parseLine sorts each label into phrase, verse
 * or heading level, or NONE when neither pattern matches. A reference whose end collapsed onto its
 * start takes the next line's start time as its end.
 */
package org.renvaren.app.lib.reader.parser;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.reader.model.ReferenceLevel;
import org.renvaren.app.lib.reader.model.AudioClip;
import org.renvaren.app.lib.reader.model.ScriptureReference;
import org.renvaren.app.lib.common.util.StringUtils;

public class ReferenceLineParser
{
	Pattern phrasePattern = null;
	Pattern headingPattern = null;

	public ReferenceLineParser()
	{
	}

	private Pattern getHeadingPattern()
	{
		if (headingPattern == null)
			headingPattern = Pattern.compile("^([0-9]*)([a-z]+)([0-9]+)$");

		return headingPattern;
	}

	private void buildPhrasePattern(List<String> phraseList)
	{
		StringBuilder sb = new StringBuilder();
		if (phraseList != null)
		{
			for (String str : phraseList)
			{
				if (containsLetter(str))
					sb.append(str).append("|");
			}
		}
		// Phrase entries are tried as alternatives before a plain number or range such as "3-4";
		// all-numeric entries are left out because this alternative already covers them.
		sb.append("(?:[0-9]+(?:\\-[0-9]+)?)");

		//(?:=?) zero or one literal =, lacking a capturing group
		phrasePattern = Pattern.compile("^(" + sb.toString() + ")?(?:=?)([a-z]*)(?:_([0-9]+))?([,.!?:;-]*)$");
	}

	private void parseLine(ScriptureReference reference, String id)
	{
		String trimmedId = StringUtils.trim(id);
		ReferenceLevel level = ReferenceLevel.NONE;

		Matcher matcher = phrasePattern.matcher(trimmedId);

		if (matcher.find() == true)
		{
			String verse = (matcher.group(1) != null) ? matcher.group(1) : "";
			String phrase = (matcher.group(2) != null) ? matcher.group(2) : "";
			String wordNumber = matcher.group(3);
			String punctuation = matcher.group(4);

			if (StringUtils.isNotEmpty(punctuation))
				reference.setPunctuation(punctuation);

			if (StringUtils.isNotEmpty(wordNumber))
			{
				level = ReferenceLevel.PHRASE_LEVEL;
				reference.setText(verse);
				reference.setPhrase(phrase);
				int index = StringUtils.parseNumber(wordNumber);
				// A word number of 1 (or 0) is not stored, so wordIndex stays 0 and no "_n" suffix
				// is added to the label.
				if (index > 1)
					reference.setWordIndex(index);
			}
			// Check that there is a valid phrase.
			else if (StringUtils.isNotEmpty(phrase))
			{
				level = ReferenceLevel.PHRASE_LEVEL;
				reference.setText(verse);
				reference.setPhrase(phrase);
			}
			else
			{
				level = ReferenceLevel.VERSE_LEVEL;
				reference.setText(verse);
			}
		}
		else
		{
			// Only labels that fail the phrase pattern are tried as headings; if both fail, the
			// level stays NONE.
			Matcher headerMatcher = getHeadingPattern().matcher(trimmedId);
			if (headerMatcher.find() == true)
			{
				String verse = (headerMatcher.group(1) != null) ? headerMatcher.group(1) : "";
				reference.setText(verse);
				reference.setHeading(trimmedId);
				level = ReferenceLevel.HEADING_LEVEL;
			}
		}

		reference.setLevel(level);
	}

	/**
	 * True as soon as any character is neither a digit nor a hyphen, so punctuation counts as well
	 * as letters.
	 */
	private boolean containsLetter(String str)
	{
		boolean containsLetter = false;
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			if (!Character.isDigit(c) && c != '-')
			{
				containsLetter = true;
				break;
			}
		}
		return containsLetter;
	}

	/**
	 * Each line is start TAB end TAB label. Lines without a tab, or with an empty first field,
	 * are ignored.
	 */
	public void parseLines(List<String> lines, AudioClip audioClip, List<String> phraseList)
	{
		buildPhrasePattern(phraseList);
		ScriptureReference lastReference = null;
		boolean skipEnd = false;
		for (String line : lines)
		{
			int firstTabIndex = line.indexOf("\t");
			if (firstTabIndex > 0)
			{
				String startTime = line.substring(0, firstTabIndex);
				// Runs before the label is checked, so even a skipped "-" or "." line supplies the
				// end time.
				if (skipEnd && lastReference != null)
				{
					lastReference.setEnd(startTime);
				}

				int secondTabIndex = line.indexOf("\t", firstTabIndex + 1);
				if (secondTabIndex > 0)
				{
					String endTime = line.substring(firstTabIndex + 1, secondTabIndex);
					String label = line.substring(secondTabIndex + 1).trim();
					// Entries marked with "." or "-" are skipped
					if (!label.equals("-") && !label.equals("."))
					{
						lastReference = audioClip.addReference(startTime, endTime);
						// The constructor collapses an end under 10 past the start, and this flag
						// marks that reference to take its end from the next line.
						skipEnd = lastReference.getStart() == lastReference.getEnd();
						parseLine(lastReference, label);
					}
				}
			}
		}
		// Runs once, after every reference has been added.
		audioClip.getTimings().finishLoading();
	}
}
