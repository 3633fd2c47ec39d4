package org.renvaren.app.android.scripture.fragment;

/**
 * Implemented by the activity hosting the layouts dialog; told when OK changed the layout.
 */
public interface OnLayoutListener {

    /**
     * Called after OK changed the layout, so the host can redraw what depends on it.
     */
    void onLayoutChanged();
}
