package org.renvaren.app.lib.common.model.styles;

import java.util.HashMap;
import java.util.Map;

/**
 * The colours that the colour names in style values stand for, in the Normal and the Dark theme.
 */
public class ThemeColors
{
	/** The theme whose colours are the second column of the table. */
	public static final String DARK = "Dark";

	// name, Normal theme, Dark theme
	private static final String[][] colors = new String[][]
	{
		{"BackgroundColor",               "#FFFFFF", "#121212"},
		{"ActionBarTopColor",             "#3F51B5", "#263238"},
		{"ActionBarBottomColor",          "#303F9F", "#1C262B"},
		{"AudioBarTopColor",              "#3F51B5", "#263238"},
		{"AudioBarBottomColor",           "#303F9F", "#1C262B"},
		{"DialogBackgroundColor",         "#F5F5F5", "#212121"},
		{"Pane1BackgroundColor",          "#FFFFFF", "#121212"},
		{"Pane2BackgroundColor",          "#FAFAF5", "#1A1A1A"},
		{"Pane1NameTextColor",            "#3F51B5", "#9FA8DA"},
		{"Pane2NameTextColor",            "#3F51B5", "#9FA8DA"},
		{"PaneNameBorderColor",           "#C5CAE9", "#424242"},
		{"PaneSeparatorColor",            "#BDBDBD", "#424242"},
		{"PaneSeparatorHandleColor",      "#9E9E9E", "#616161"},
		{"PaneSeparatorHandleGripColor",  "#616161", "#BDBDBD"},
		{"TextColor",                     "#000000", "#E0E0E0"},
		{"TitlesColor",                   "#1A237E", "#9FA8DA"},
		{"LinkColor",                     "#1565C0", "#82B1FF"},
		{"TextHighlightColor",            "#FFF59D", "#5D4037"},
		{"VerseNumberColor",              "#757575", "#9E9E9E"},
		{"FootnoteBackgroundColor",       "#FFF8E1", "#2C2C2C"},
		{"FooterBackgroundColor",         "#EEEEEE", "#262626"},
		{"BookButtonTextColor",           "#FFFFFF", "#FFFFFF"},
		{"BookListDefaultColor",          "#5C6BC0", "#37474F"},
		{"BookButtonDefaultColor",        "#5C6BC0", "#37474F"},
		{"ChapterButtonTextColor",        "#FFFFFF", "#FFFFFF"},
		{"ChapterButtonColor",            "#5C6BC0", "#37474F"},
		{"ChapterButtonIntroColor",       "#7986CB", "#455A64"},
		{"SearchTextColor",               "#000000", "#E0E0E0"},
		{"SearchButtonTextColor",         "#FFFFFF", "#FFFFFF"},
		{"SearchButtonColor",             "#5C6BC0", "#37474F"},
		{"SearchProgressButtonTextColor", "#FFFFFF", "#FFFFFF"},
		{"SearchProgressButtonColor",     "#5C6BC0", "#37474F"},
		{"ContentsBackgroundColor",       "#FFFFFF", "#121212"},
		{"ContentsItemBlockShadowColor",  "#BDBDBD", "#000000"},
		{"ContentsItemBlockRefColor",     "#F5F5F5", "#1E1E1E"},
		{"ContentsItemBlockScreenColor",  "#E8EAF6", "#263238"},
		{"ContentsItemTouchColor",        "#C5CAE9", "#37474F"},
		{"ContentsTitleColor",            "#1A237E", "#9FA8DA"},
		{"ContentsSubtitleColor",         "#424242", "#BDBDBD"},
		{"ContentsReferenceColor",        "#757575", "#9E9E9E"},
		{"VerseByVerseColor1",            "#1B5E20", "#A5D6A7"},
		{"VerseByVerseColor2",            "#4A148C", "#CE93D8"},
	};

	private final Map<String, String> table = new HashMap<String, String>();

	/**
	 * column is 1 for the Normal and 2 for the Dark colours; every row needs three entries or
	 * building the Dark table throws ArrayIndexOutOfBoundsException.
	 */
	private ThemeColors(int column)
	{
		for (String[] row : colors)
		{
			// A name repeated in the table would keep the colour of its last row.
			table.put(row[0], row[column]);
		}
	}

	/**
	 * The colours of a theme: "Dark" gives the dark colours, any other theme the normal ones.
	 */
	public static ThemeColors forTheme(String theme)
	{
		// Case-sensitive and null-safe: only exactly "Dark" picks column 2; null, "dark" or
		// "Normal" give column 1. Each call builds a new table.
		return new ThemeColors(DARK.equals(theme) ? 2 : 1);
	}

	/**
	 * Replaces each space-separated word of a style value that names a colour with the colour
	 * ("#RRGGBB"); other words pass as written. Null gives null.
	 */
	public String resolve(String value)
	{
		if (value == null)
		{
			return null;
		}
		// The -1 limit keeps empty words, so double and trailing spaces survive the join
		// unchanged.
		String[] words = value.split(" ", -1);
		for (int i = 0; i < words.length; i++)
		{
			// Whole words only and case-sensitive: "1px solid PaneSeparatorColor" gives "1px solid
			// #BDBDBD" in the Normal theme, while "TextColor," is left as written.
			String color = table.get(words[i]);
			if (color != null)
			{
				words[i] = color;
			}
		}
		return String.join(" ", words);
	}
}
