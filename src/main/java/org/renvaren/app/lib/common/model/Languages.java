package org.renvaren.app.lib.common.model;

/**
 * Language keys of per-language texts.
 */
public class Languages
{
	/** The key of a text given without a language. */
	public static final String DEFAULT = "";
}
