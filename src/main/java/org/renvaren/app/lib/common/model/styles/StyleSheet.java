package org.renvaren.app.lib.common.model.styles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of style rules; rules with an empty name are category headings.
 */
public class StyleSheet implements Iterable<StyleRule>
{
	private final List<StyleRule> rules = new ArrayList<StyleRule>();

	public StyleSheet()
	{
	}

	/**
	 * A copy whose rules can be changed without changing the original's.
	 */
	public StyleSheet(StyleSheet other)
	{
		for (StyleRule rule : other.rules)
		{
			// Each rule is copied, so flipping or editing the copy leaves the original's rules
			// alone.
			rules.add(new StyleRule(rule));
		}
	}

	/**
	 * The rule of that name, or null.
	 */
	public StyleRule find(String name)
	{
		for (StyleRule rule : rules)
		{
			if (rule.getName().equals(name))
			{
				return rule;
			}
		}
		return null;
	}

	/**
	 * The rule of that name, added when missing (as getOrCreate; the name CollectionXmlHandler
	 * calls to fill a collection's styles).
	 */
	public StyleRule getStyle(String name)
	{
		return getOrCreate(name);
	}

	public StyleRule getOrCreate(String name)
	{
		StyleRule rule = find(name);
		if (rule == null)
		{
			// A new rule has an empty title and goes at the end of the list.
			rule = new StyleRule(name, "");
			rules.add(rule);
		}
		return rule;
	}

	public void add(StyleRule rule)
	{
		rules.add(rule);
	}

	/**
	 * Adds the style of that name, or updates it if it is there, with the title and the properties
	 * of a declaration list (see StyleRule.setProperties).
	 */
	public StyleRule addStyle(String name, String title, String properties)
	{
		// Properties not in the list stay; a rule that already existed keeps its place.
		StyleRule rule = getOrCreate(name);
		rule.setTitle(title);
		rule.setProperties(properties);
		return rule;
	}

	/**
	 * Adds a category heading, once per title.
	 */
	public void addCategory(String title)
	{
		for (StyleRule rule : rules)
		{
			// Only headings (empty name) are compared, so a style with the same title does not
			// block the heading.
			if (rule.getName().isEmpty() && rule.getTitle().equals(title))
			{
				return;
			}
		}
		rules.add(new StyleRule("", title));
	}

	/**
	 * Mirrors every rule for the other text direction.
	 */
	public void flipDirection()
	{
		for (StyleRule rule : rules)
		{
			rule.flipDirection();
		}
	}

	@Override
	public Iterator<StyleRule> iterator()
	{
		return rules.iterator();
	}
}
