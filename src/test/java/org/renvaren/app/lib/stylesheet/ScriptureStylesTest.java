/*
 * Checks ScriptureStyles.applyStyles, which fills a Settings style sheet from a table of rows
 * filtered by app type, along with the StyleSheet parsing and theme colour mapping the results
 * rely on. Rules with an empty name count as categories and named rules as styles. The tests cover
 * table order, repeat runs, the per-type counts, property parsing, and how colour names turn into
 * hex values per theme.
 */
package org.renvaren.app.lib.stylesheet;

import static org.junit.Assert.*;

import org.junit.Test;
import org.renvaren.app.lib.common.model.styles.CssFormat;
import org.renvaren.app.lib.common.model.styles.StyleRule;
import org.renvaren.app.lib.common.model.styles.StyleSheet;
import org.renvaren.app.lib.common.model.styles.ThemeColors;

public class ScriptureStylesTest
{
	private static Settings applied(String appType)
	{
		Settings settings = new Settings();
		settings.setAppType(appType);
		ScriptureStyles.applyStyles(settings);
		return settings;
	}

	/**
	 * Returns {styles, categories}: a rule with an empty name counts at index 1, any other rule at
	 * index 0.
	 */
	private static int[] count(StyleSheet sheet)
	{
		int[] counts = new int[2];
		for (StyleRule rule : sheet)
		{
			counts[rule.getName().isEmpty() ? 1 : 0]++;
		}
		return counts;
	}

	@Test
	public void applyStylesFillsTheStyleSheetInTableOrder()
	{
		Settings settings = applied(Settings.SCRIPTURE_APP);
		StyleRule first = settings.getStyleSheet().iterator().next();
		// The first rule is the Main category, whose name is empty.
		assertEquals("", first.getName());
		assertEquals("Main", first.getTitle());
		assertEquals("ltr", settings.getStylePropertyValue("body", "direction"));
		assertEquals("Layouts Config Selector", settings.getStyles().find("ui.layouts.selector").getTitle());
		int[] once = count(settings.getStyles());
		// a second run updates the same styles and categories
		ScriptureStyles.applyStyles(settings);
		assertArrayEquals(once, count(settings.getStyles()));
	}

	@Test
	public void appTypeFiltersTheRows()
	{
		Settings scripture = applied("scripture");
		Settings reading = applied(Settings.READING_APP);
		assertNotNull(scripture.getStyles().find("span.wj"));
		// span.wj and ui.layouts.selector exist only for the scripture type, while div.p is
		// shared.
		assertNull(reading.getStyles().find("span.wj"));
		assertNull(reading.getStyles().find("ui.layouts.selector"));
		assertNotNull(reading.getStyles().find("div.p"));
		assertNotNull(scripture.getStyles().find("div.p"));
		// styles and categories of the "S" and the "R" rows
		assertArrayEquals(new int[] {207, 20}, count(scripture.getStyles()));
		assertArrayEquals(new int[] {140, 16}, count(reading.getStyles()));
		// neither type: nothing is added
		assertFalse(applied("Other").getStyles().iterator().hasNext());
	}

	@Test
	public void propertiesAreParsedInEverySpelling()
	{
		StyleSheet sheet = new StyleSheet();
		// Each pair is split at its colon, with spaces around names and values trimmed; inner
		// spaces stay, as in h i, and the trailing semicolon adds nothing.
		StyleRule rule = sheet.addStyle("x", "X", "a:b; c: d;e :f ; g:h i ");
		assertEquals("b", rule.getProperty("a"));
		assertEquals("d", rule.getProperty("c"));
		assertEquals("f", rule.getProperty("e"));
		assertEquals("h i", rule.getProperty("g"));
		// Adding to an existing name merges: a is overwritten and c from the first call stays.
		sheet.addStyle("x", "X", "a:z");
		assertEquals("z", sheet.find("x").getProperty("a"));
		assertEquals("d", sheet.find("x").getProperty("c"));
	}

	@Test
	public void colourNamesResolveToTheThemeColours()
	{
		Settings settings = applied(Settings.SCRIPTURE_APP);
		String normal = settings.getStylePropertyValue("ui.layouts.selector", "color");
		// Changing the theme changes the resolved colour of the same rule without running
		// applyStyles again.
		settings.setTheme("Dark");
		String dark = settings.getStylePropertyValue("ui.layouts.selector", "color");
		assertTrue(normal.matches("#[0-9A-F]{6}"));
		assertTrue(dark.matches("#[0-9A-F]{6}"));
		assertNotEquals(normal, dark);
		assertEquals(dark, settings.getStylePropertyValue("body", "color"));
		// words of a value are resolved one by one; other values pass as written
		assertTrue(settings.getStylePropertyValue("div.contents-item-block", "box-shadow").matches("1px 1px 1px #[0-9A-F]{6}"));
		assertEquals("white", settings.getStylePropertyValue("ui.selector.book", "color"));
		// An unknown style or an unknown property gives null.
		assertNull(settings.getStylePropertyValue("no.such.style", "color"));
		assertNull(settings.getStylePropertyValue("body", "no-such-property"));
		// every colour name of the rows has a colour in both themes
		for (String theme : new String[] {"Normal", "Dark"})
		{
			for (StyleRule rule : settings.getStyles())
			{
				String css = rule.toCss(null, null, CssFormat.SINGLE_LINE, ThemeColors.forTheme(theme));
				// A capitalised word ending in Color left in the CSS would be a colour name the
				// theme did not resolve.
				assertFalse(css, css.matches(".*[A-Z]\\w*Color.*"));
			}
		}
	}
}
