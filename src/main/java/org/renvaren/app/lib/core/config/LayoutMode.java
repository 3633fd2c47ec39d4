package org.renvaren.app.lib.core.config;

/**
 * How the reading screen shows the book collections: one pane, two panes side by side, or the
 * collections verse by verse.
 */
public enum LayoutMode
{
	SINGLE_PANE,
	TWO_PANE,
	VERSE_BY_VERSE;

	/**
	 * The mode written as in the app definition ("single-pane", "two-pane", "verse-by-verse",
	 * any case); null for any other value.
	 */
	public static LayoutMode fromString(String value)
	{
		for (LayoutMode mode : values())
		{
			// Underscores become hyphens: "Two-Pane" matches TWO_PANE but "two_pane" does not;
			// null matches nothing.
			if (mode.name().replace('_', '-').equalsIgnoreCase(value))
				return mode;
		}
		return null;
	}
}
