package org.renvaren.app.lib.common.model;

/**
 * The direction of a text.
 */
public enum TextDirection
{
	LEFT_TO_RIGHT("ltr"),
	RIGHT_TO_LEFT("rtl");

	private final String value;

	private TextDirection(String value)
	{
		this.value = value;
	}

	/**
	 * The CSS value: "ltr" or "rtl".
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * "rtl" (any case) gives RIGHT_TO_LEFT, any other text LEFT_TO_RIGHT; null gives null.
	 */
	public static TextDirection fromString(String value)
	{
		if (value == null)
			return null;
		// Trimmed and case-blind: " RTL " gives RIGHT_TO_LEFT; "ltr", blank and unknown words give
		// LEFT_TO_RIGHT.
		return value.trim().equalsIgnoreCase("rtl") ? RIGHT_TO_LEFT : LEFT_TO_RIGHT;
	}
}
