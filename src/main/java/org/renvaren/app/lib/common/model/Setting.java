/*
 * A name with a changeable value, kept in a PropertySet; its put overwrites an existing name's
 * value through setValue instead of adding a second setting.
 */
package org.renvaren.app.lib.common.model;

import java.util.Objects;

/**
 * A named value of a PropertySet.
 */
public class Setting
{
	private final String name;
	private String value;

	public Setting(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Setting))
			return false;
		Setting other = (Setting) obj;
		// Name and value both count, and either may be null.
		return Objects.equals(name, other.name) && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(name, value);
	}
}
