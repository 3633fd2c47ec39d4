package org.renvaren.app.lib.common.model.styles;

/**
 * Layout of the CSS text that StyleRule.toCss writes.
 */
public enum CssFormat
{
	/** One declaration per line. */
	MULTI_LINE,
	/** The whole rule on one line. */
	SINGLE_LINE
}
