package org.renvaren.app.lib.stylesheet;

/**
 * Picks out the style rules that are not CSS: the app's own interface styles ("ui." names) and
 * the audio highlighting colour. They stay out of the stylesheets written for the pages.
 */
public class StyleFilter
{
	public static boolean isExcluded(String ruleName)
	{
		// Both checks are case-sensitive, so "UI.menu" or "Highlighting" stay in the stylesheets.
		return ruleName.startsWith("ui.") || ruleName.equals("highlighting");
	}
}
