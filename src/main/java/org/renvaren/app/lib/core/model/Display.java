package org.renvaren.app.lib.core.model;

import org.renvaren.app.lib.common.model.PropertySet;

/**
 * How texts are shown: the display settings (reference separators, numerals, ...).
 */
public class Display
{
	/**
	 * Created once and never replaced; every collection from Library.addBookCollection gets this
	 * same object.
	 */
	private final PropertySet settings = new PropertySet();

	public PropertySet getSettings()
	{
		return settings;
	}
}
