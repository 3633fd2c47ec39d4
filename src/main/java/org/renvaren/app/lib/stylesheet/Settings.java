package org.renvaren.app.lib.stylesheet;

import org.renvaren.app.lib.common.media.MediaSource;
import org.renvaren.app.lib.common.model.AudioSettingList;
import org.renvaren.app.lib.common.model.PropertySet;
import org.renvaren.app.lib.common.model.fonts.FontList;
import org.renvaren.app.lib.common.model.styles.StyleRule;
import org.renvaren.app.lib.common.model.styles.StyleSheet;
import org.renvaren.app.lib.common.model.styles.ThemeColors;
import org.renvaren.app.lib.common.model.tree.Tree;
import org.renvaren.app.lib.core.config.LayoutMode;
import org.renvaren.app.lib.core.layout.Layouts;
import org.renvaren.app.lib.scripture.usfm.markers.MarkerTable;

/**
 * The settings of an app: its type, theme and styles (and what the other parts of the app keep
 * here).
 */
public class Settings
{
	/** The app type of a Scripture app. */
	public static final String SCRIPTURE_APP = "Scripture";
	/** The app type of a reading app. */
	public static final String READING_APP = "Reading";

	/**
	 * A new Settings is a Scripture app in the Normal theme until told otherwise.
	 */
	private String appType = SCRIPTURE_APP;
	private String theme = "Normal";
	private final StyleSheet styleSheet = new StyleSheet();
	private final PropertySet properties = new PropertySet();
	private final PropertySet epubFeatures = new PropertySet();
	private final AudioSettingList audioSettings = new AudioSettingList();
	private final MarkerTable markerTable = new MarkerTable();
	private final Layouts layouts = new Layouts();
	private final MediaSource syncMediaSource = new MediaSource();
	private final Tree mainTree = new Tree();
	private final Tree booksTree = new Tree();
	private String inputButtons = "";
	private final FontList fonts = new FontList();
	/**
	 * These three are final and empty, so their getters always return "".
	 */
	private final String baseStyles = "";
	private final String customStyles = "";
	private final String directoryPath = "";
	/**
	 * The text size defaults to 20 pixels until setFontSize changes it.
	 */
	private int fontSize = 20;

	/**
	 * Sets the app type: SCRIPTURE_APP or READING_APP (any case).
	 */
	public void setAppType(String appType)
	{
		// The value is stored as given. The checks ignore case, and any other value makes both
		// isScriptureApp() and isReadingApp() false.
		this.appType = appType;
	}

	public boolean isScriptureApp()
	{
		return SCRIPTURE_APP.equalsIgnoreCase(appType);
	}

	public boolean isReadingApp()
	{
		return READING_APP.equalsIgnoreCase(appType);
	}

	/**
	 * The theme: "Normal" (the default) or "Dark".
	 */
	public String getTheme()
	{
		return theme;
	}

	public void setTheme(String theme)
	{
		this.theme = theme;
	}

	/**
	 * The style store; the same stylesheet as getStyleSheet().
	 */
	public StyleSheet getStyles()
	{
		// Both style getters return one stylesheet, so a rule added through either shows in both.
		return styleSheet;
	}

	public StyleSheet getStyleSheet()
	{
		return styleSheet;
	}

	/**
	 * The value of a style's property, with colour names given as the colours of the current
	 * theme ("#RRGGBB"); null when the style or property is missing.
	 */
	public String getStylePropertyValue(String style, String property)
	{
		StyleRule rule = styleSheet.find(style);
		if (rule == null)
		{
			return null;
		}
		// Colours follow the theme current at call time, so the same rule can give other values
		// after setTheme.
		return ThemeColors.forTheme(theme).resolve(rule.getProperty(property));
	}

	/**
	 * The app settings: the features given at the app (main) level.
	 */
	public PropertySet getProperties()
	{
		return properties;
	}

	/**
	 * True when the app feature is "true" or "yes".
	 */
	public boolean getBoolean(String name)
	{
		// This reads the same set that setFeature writes.
		return properties.getBoolean(name);
	}

	public void setFeature(String name, String value)
	{
		properties.put(name, value);
	}

	public String getInputButtons()
	{
		return inputButtons;
	}

	public void setInputButtons(String inputButtons)
	{
		this.inputButtons = inputButtons;
	}

	public PropertySet getEpubFeatures()
	{
		return epubFeatures;
	}

	public AudioSettingList getAudioSettings()
	{
		return audioSettings;
	}

	public MarkerTable getMarkerTable()
	{
		return markerTable;
	}

	/**
	 * The layout of every mode; getLayoutMode() is its default mode.
	 */
	public Layouts getLayouts()
	{
		return layouts;
	}

	public LayoutMode getLayoutMode()
	{
		// The mode is kept in the Layouts object, so a change through setLayoutMode also shows
		// through getLayouts().
		return layouts.getDefaultMode();
	}

	public void setLayoutMode(LayoutMode mode)
	{
		layouts.setDefaultMode(mode);
	}

	public MediaSource getSyncMediaSource()
	{
		return syncMediaSource;
	}

	public Tree getMainTree()
	{
		return mainTree;
	}

	public Tree getBooksTree()
	{
		return booksTree;
	}

	/**
	 * How footnote callers are numbered: the "footnote-caller" feature (abc, symbol, sequence);
	 * DEFAULT otherwise.
	 */
	public NumberingMode getFootnoteCallerStyle()
	{
		return toNumberingMode(properties.getString("footnote-caller"));
	}

	/**
	 * How cross reference callers are numbered: the "crossref-caller" feature, as for footnotes.
	 */
	public NumberingMode getCrossRefCallerStyle()
	{
		return toNumberingMode(properties.getString("crossref-caller"));
	}

	private static NumberingMode toNumberingMode(String value)
	{
		// Matching ignores case, so "ABC" also gives ABC. The value must not be null.
		if (value.equalsIgnoreCase("abc"))
			return NumberingMode.ABC;
		if (value.equalsIgnoreCase("symbol"))
			return NumberingMode.CUSTOM_SYMBOL;
		if (value.equalsIgnoreCase("sequence"))
			return NumberingMode.CUSTOM_SEQUENCE;
		return NumberingMode.DEFAULT;
	}

	/**
	 * Where chapter numbers go: TOP_OF_PAGE when the "chapter-heading" feature is "top-of-page",
	 * otherwise DROP_CAP.
	 */
	public ChapterHeadingMode getChapterHeadingMode()
	{
		// Any value other than "top-of-page", "" included, gives DROP_CAP.
		return properties.getString("chapter-heading").equalsIgnoreCase("top-of-page") ? ChapterHeadingMode.TOP_OF_PAGE : ChapterHeadingMode.DROP_CAP;
	}

	/**
	 * CSS text written before the styles; "" for none.
	 */
	public String getBaseStyles()
	{
		return baseStyles;
	}

	/**
	 * The app's own CSS text written after the base styles; "" for none.
	 */
	public String getCustomStyles()
	{
		return customStyles;
	}

	/**
	 * The text size in pixels.
	 */
	public int getFontSize()
	{
		return fontSize;
	}

	public void setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
	}

	public FontList getFonts()
	{
		return fonts;
	}

	/**
	 * The folder that the style rules' files (fonts) are found in; "" for the output folder.
	 */
	public String getDirectoryPath()
	{
		return directoryPath;
	}
}
