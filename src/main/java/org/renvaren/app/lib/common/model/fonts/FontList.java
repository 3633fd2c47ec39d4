package org.renvaren.app.lib.common.model.fonts;

/**
 * The fonts of the app's settings, handed to the style rules when they are written as CSS.
 */
public class FontList
{
}
