package org.renvaren.app.lib.core.layout;

import java.util.EnumMap;
import java.util.Map;

import org.renvaren.app.lib.core.config.LayoutMode;

/**
 * The layout of every mode, and the mode in use.
 */
public class Layouts
{
	/**
	 * Every mode gets a selection in the constructors, so getSelection returns null only for a
	 * null mode.
	 */
	private final Map<LayoutMode, LayoutSelection> selections = new EnumMap<LayoutMode, LayoutSelection>(LayoutMode.class);
	private LayoutMode defaultMode = LayoutMode.SINGLE_PANE;

	public Layouts()
	{
		for (LayoutMode mode : LayoutMode.values())
		{
			selections.put(mode, new LayoutSelection());
		}
	}

	/**
	 * A deep copy: the selections of the copy can be changed without changing these.
	 */
	public Layouts(Layouts other)
	{
		for (LayoutMode mode : LayoutMode.values())
		{
			selections.put(mode, new LayoutSelection(other.selections.get(mode)));
		}
		// The mode in use is copied, but equals ignores it, so a copy with a changed mode still
		// compares equal.
		defaultMode = other.defaultMode;
	}

	/**
	 * The layout of a mode; null only for a null mode.
	 */
	public LayoutSelection getSelection(LayoutMode mode)
	{
		return (mode != null) ? selections.get(mode) : null;
	}

	public LayoutMode getDefaultMode()
	{
		return defaultMode;
	}

	public void setDefaultMode(LayoutMode mode)
	{
		defaultMode = mode;
	}

	/**
	 * Equal when every mode's layout is equal (the mode in use is not compared).
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Layouts))
			return false;
		Layouts other = (Layouts) obj;
		return selections.equals(other.selections);
	}

	@Override
	public int hashCode()
	{
		// Uses only the selections, to match equals; hashing the mode too would break the equals
		// and hashCode contract.
		return selections.hashCode();
	}
}
