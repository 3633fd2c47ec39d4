package org.renvaren.app.lib.common.model;

import java.util.ArrayList;

/**
 * Named string values (features and settings) in the order first put. A set may have defaults:
 * getString and getBoolean fall back to them for a name the set does not hold.
 */
public class PropertySet extends ArrayList<Setting>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Read only by getString (and so getBoolean); may be null, which ends the lookup chain.
	 */
	private final PropertySet defaults;

	public PropertySet()
	{
		this(null);
	}

	public PropertySet(PropertySet defaults)
	{
		this.defaults = defaults;
	}

	/**
	 * The setting of that name held by this set (not its defaults), or null.
	 */
	public Setting find(String name)
	{
		for (Setting setting : this)
		{
			if (setting.getName().equals(name))
				return setting;
		}
		return null;
	}

	/**
	 * Sets the value of a name, replacing the value it had.
	 */
	public void put(String name, String value)
	{
		// Reusing the held setting keeps its position and stops put from adding a name twice.
		Setting setting = find(name);
		if (setting != null)
			setting.setValue(value);
		else
			add(new Setting(name, value));
	}

	/**
	 * The value of a name, from the defaults when this set does not hold it; "" when neither does.
	 */
	public String getString(String name)
	{
		Setting setting = find(name);
		if (setting != null)
			return setting.getValue();
		// Defaults may have their own defaults; the lookup walks the whole chain.
		return (defaults != null) ? defaults.getString(name) : "";
	}

	/**
	 * True when the value is "true" or "yes" (any case).
	 */
	public boolean getBoolean(String name)
	{
		String value = getString(name);
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
	}
}
