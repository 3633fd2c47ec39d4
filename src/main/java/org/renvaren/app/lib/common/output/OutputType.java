package org.renvaren.app.lib.common.output;

/**
 * What an exporter writes: pages for the app's reader, plain HTML pages for a browser, or the
 * XHTML documents of an EPUB.
 */
public enum OutputType
{
	/**
	 * Compared by identity; the constants hold no further data.
	 */
	APP,
	HTML,
	EPUB
}
