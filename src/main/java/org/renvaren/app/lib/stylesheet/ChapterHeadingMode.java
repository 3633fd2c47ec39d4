package org.renvaren.app.lib.stylesheet;

/**
 * Where a chapter's number is shown: as a heading at the top of the page, or as a drop capital
 * beside the first verse.
 */
public enum ChapterHeadingMode
{
	TOP_OF_PAGE,
	/**
	 * Settings falls back to DROP_CAP for any unrecognised "chapter-heading" value.
	 */
	DROP_CAP
}
