package org.renvaren.app.lib.scripture.model;

/**
 * The book codes of the Bible (USFM) and their chapter counts.
 */
public class BookCodes
{
	// code, number of chapters
	private static final Object[][] books = new Object[][]
	{
		{"GEN", 50}, {"EXO", 40}, {"LEV", 27}, {"NUM", 36}, {"DEU", 34}, {"JOS", 24},
		{"JDG", 21}, {"RUT", 4}, {"1SA", 31}, {"2SA", 24}, {"1KI", 22}, {"2KI", 25},
		{"1CH", 29}, {"2CH", 36}, {"EZR", 10}, {"NEH", 13}, {"EST", 10}, {"JOB", 42},
		{"PSA", 150}, {"PRO", 31}, {"ECC", 12}, {"SNG", 8}, {"ISA", 66}, {"JER", 52},
		{"LAM", 5}, {"EZK", 48}, {"DAN", 12}, {"HOS", 14}, {"JOL", 3}, {"AMO", 9},
		{"OBA", 1}, {"JON", 4}, {"MIC", 7}, {"NAM", 3}, {"HAB", 3}, {"ZEP", 3},
		{"HAG", 2}, {"ZEC", 14}, {"MAL", 4}, {"MAT", 28}, {"MRK", 16}, {"LUK", 24},
		{"JHN", 21}, {"ACT", 28}, {"ROM", 16}, {"1CO", 16}, {"2CO", 13}, {"GAL", 6},
		{"EPH", 6}, {"PHP", 4}, {"COL", 4}, {"1TH", 5}, {"2TH", 3}, {"1TI", 6},
		{"2TI", 4}, {"TIT", 3}, {"PHM", 1}, {"HEB", 13}, {"JAS", 5}, {"1PE", 5},
		{"2PE", 3}, {"1JN", 5}, {"2JN", 1}, {"3JN", 1}, {"JUD", 1}, {"REV", 22},
	};

	public static boolean isKnownBook(String code)
	{
		// Every listed book has at least one chapter, so a count above 0 means the code is in the
		// table.
		return getChapterCount(code) > 0;
	}

	/**
	 * The number of chapters of a book; 0 for an unknown code.
	 */
	public static int getChapterCount(String code)
	{
		// A linear search over the 66 entries; for example, getChapterCount("PSA") is 150.
		for (Object[] book : books)
		{
			// Codes match exactly, so "gen" is unknown and only "GEN" counts. The counts are boxed
			// Integers, hence the cast.
			if (book[0].equals(code))
				return (Integer) book[1];
		}
		return 0;
	}
}
