/*
 * Runs tab-separated timing lines (start, end, label) through ReferenceLineParser.parseLines and
 * checks the references stored in an AudioClip's timings. The shape of each label picks its level,
 * and the parser also splits off trailing punctuation and a word index; the phrase list is null in
 * most tests.
 */
package org.renvaren.app.lib.reader.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.renvaren.app.lib.reader.model.AudioClip;
import org.renvaren.app.lib.reader.model.AudioTimings;
import org.renvaren.app.lib.reader.model.ReferenceLevel;
import org.renvaren.app.lib.reader.model.ScriptureReference;

public class ReferenceLineParserTest
{
	private AudioTimings parse(List<String> phrases, String... lines)
	{
		AudioClip clip = new AudioClip();
		new ReferenceLineParser().parseLines(Arrays.asList(lines), clip, phrases);
		return clip.getTimings();
	}

	private void check(ScriptureReference ref, ReferenceLevel level, int start, int end, String label)
	{
		assertEquals(level, ref.getLevel());
		assertEquals(start, ref.getStart());
		assertEquals(end, ref.getEnd());
		assertEquals(label, ref.label());
	}

	@Test
	public void labelLinesBecomeReferences()
	{
		// Here s1 becomes a heading, 1 a verse, and 2a a phrase whose trailing comma is kept apart
		// as punctuation.
		AudioTimings t = parse(null, "0\t1500\ts1", "1500\t4000\t1", "4000\t7000\t2a,");
		assertEquals(3, t.size());
		check(t.get(0), ReferenceLevel.HEADING_LEVEL, 0, 1500, "s1");
		check(t.get(1), ReferenceLevel.VERSE_LEVEL, 1500, 4000, "1");
		check(t.get(2), ReferenceLevel.PHRASE_LEVEL, 4000, 7000, "2a");
		assertEquals(",", t.get(2).getPunctuation());
		assertTrue(t.isPhraseLevel() && t.hasSectionTimings());
	}

	@Test
	public void phraseAndHeadingPatterns()
	{
		AudioTimings t = parse(Arrays.asList("intro"), "0\t100\tintro=b", "100\t200\t2-3c_4!?",
			"200\t300\t12s2", "300\t400\tb", "400\t500\tHello");
		check(t.get(0), ReferenceLevel.PHRASE_LEVEL, 0, 100, "intro=b");
		// The label is rebuilt in a normal form: 2-3c_4 comes back as 2-3=c_4, with !? split off
		// as punctuation.
		check(t.get(1), ReferenceLevel.PHRASE_LEVEL, 100, 200, "2-3=c_4");
		assertEquals("!?", t.get(1).getPunctuation());
		check(t.get(2), ReferenceLevel.HEADING_LEVEL, 200, 300, "12s2");
		// the chapter of a book-wide audio key is its leading number
		assertEquals(12, t.get(2).getChapterNumber());
		check(t.get(3), ReferenceLevel.PHRASE_LEVEL, 300, 400, "b");
		// Hello fits no pattern, yet it is kept with level NONE and an empty label rather than
		// dropped.
		check(t.get(4), ReferenceLevel.NONE, 400, 500, "");
	}

	@Test
	public void wordIndexZeroAndOneNotStored()
	{
		// Word indexes 0 and 1 are not stored, so those labels lose their suffix, while index 2 is
		// kept as 3a_2.
		AudioTimings t = parse(null, "0\t100\t3a_0", "100\t200\t3a_1", "200\t300\t3a_2");
		assertEquals("3a", t.get(0).label());
		assertEquals("3a", t.get(1).label());
		assertEquals("3a_2", t.get(2).label());
		assertEquals(2, (int) t.get(2).getWordIndex());
	}

	@Test
	public void skippedLinesAndCollapsedEnds()
	{
		// "1" collapses (end < start + 10) and takes the next line's start; "-", "." and
		// tabless lines add nothing.
		AudioTimings t = parse(null, "1000\t1005\t1", "2000\t3000\t2", "3000\t3000\t.", "no tab",
			"\t1\t3", "4000\t5000\t-", "5000\t6000\t3");
		// Seven lines give three references, so the line with an empty start field is dropped as
		// well.
		assertEquals(3, t.size());
		check(t.get(0), ReferenceLevel.VERSE_LEVEL, 1000, 2000, "1");
		check(t.get(1), ReferenceLevel.VERSE_LEVEL, 2000, 3000, "2");
		// Verse 3 keeps its own 5000 to 6000 span; the dropped dash line before it does not change
		// it.
		check(t.get(2), ReferenceLevel.VERSE_LEVEL, 5000, 6000, "3");
	}
}
