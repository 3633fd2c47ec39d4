package org.renvaren.app.lib.common.model;

import java.util.ArrayList;

/**
 * The audio settings of an app, in order; the first is the default.
 */
public class AudioSettingList extends ArrayList<AudioSetting>
{
	private static final long serialVersionUID = 1L;

	/**
	 * The first setting, or null when there is none.
	 */
	public AudioSetting getDefaultSetting()
	{
		// The first setting is the default.
		return isEmpty() ? null : get(0);
	}

	/**
	 * The source of the default setting; "" when there is none.
	 */
	public String getDefaultSrc()
	{
		AudioSetting setting = getDefaultSetting();
		// Gives "" both for an empty list and for a default setting whose src is null.
		return (setting != null && setting.getSrc() != null) ? setting.getSrc() : "";
	}
}
