package org.renvaren.app.lib.common.model.styles;

import java.util.LinkedHashMap;
import java.util.Map;

import org.renvaren.app.lib.common.model.fonts.FontList;

/**
 * One style: a selector name (e.g. "body", "span.wj"), a title and its CSS properties in the
 * order given. A rule with an empty name is a category heading.
 */
public class StyleRule
{
	private final String name;
	private String title;
	private boolean isDefault;
	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	public StyleRule(String name, String title)
	{
		this.name = name;
		this.title = title;
	}

	/**
	 * A copy with its own properties.
	 */
	public StyleRule(StyleRule other)
	{
		this(other.name, other.title);
		this.isDefault = other.isDefault;
		// putAll into this rule's own map, so later property changes on either rule don't reach
		// the other.
		this.properties.putAll(other.properties);
	}

	public String getName()
	{
		return name;
	}

	public String getTitle()
	{
		return title;
	}

	void setTitle(String title)
	{
		this.title = title;
	}

	public void setDefault(boolean isDefault)
	{
		this.isDefault = isDefault;
	}

	public String getProperty(String name)
	{
		return properties.get(name);
	}

	public void setProperty(String name, String value)
	{
		properties.put(name, value);
	}

	public void removeProperty(String name)
	{
		properties.remove(name);
	}

	/**
	 * Sets the properties of a CSS declaration list such as "a:b; c: d;" or "a:b; c:d " (spaces
	 * around names and values, and the last semicolon, are optional).
	 */
	public void setProperties(String text)
	{
		for (String declaration : text.split(";"))
		{
			int colon = declaration.indexOf(':');
			// Skips pieces with no colon or starting with one; "color: red; margin-left:2em" sets
			// two properties.
			if (colon > 0)
			{
				// Only the first colon splits, so the value keeps any later colons; a name already
				// set keeps its place and gets the new value.
				setProperty(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
			}
		}
	}

	/**
	 * Mirrors the rule for the other text direction: ltr/rtl and left/right values are swapped,
	 * and so are the "-left"/"-right" properties (margins, paddings).
	 */
	void flipDirection()
	{
		// A new map is needed because keys are renamed; margin-left and margin-right swap without
		// either overwriting the other.
		Map<String, String> flipped = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> property : properties.entrySet())
		{
			flipped.put(swap(property.getKey(), "-left", "-right"), swap(swap(property.getValue(), "ltr", "rtl"), "left", "right"));
		}
		properties.clear();
		properties.putAll(flipped);
	}

	private static String swap(String text, String one, String other)
	{
		// Only endings are swapped: "margin-left" becomes "margin-right", "ltr" becomes "rtl",
		// while "left 2px" stays as written.
		if (text.endsWith(one))
		{
			return text.substring(0, text.length() - one.length()) + other;
		}
		if (text.endsWith(other))
		{
			return text.substring(0, text.length() - other.length()) + one;
		}
		return text;
	}

	/**
	 * The rule as CSS text, with the colour names of its values replaced by the colours of the
	 * given theme colours (written as given when there are none).
	 */
	public String toCss(FontList fonts, String directoryPath, CssFormat format, ThemeColors colors)
	{
		String separator = (format == CssFormat.MULTI_LINE ? "\n\t" : " ");
		StringBuilder css = new StringBuilder(name).append(" {");
		for (Map.Entry<String, String> property : properties.entrySet())
		{
			String value = (colors != null ? colors.resolve(property.getValue()) : property.getValue());
			css.append(separator).append(property.getKey()).append(": ").append(value).append(';');
		}
		css.append(format == CssFormat.MULTI_LINE ? "\n}" : " }");
		return css.toString();
	}
}
