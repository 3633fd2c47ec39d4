package org.renvaren.app.android.common.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;

import org.renvaren.app.android.scripture.MainActivity;
import org.renvaren.app.lib.common.AppDefinition;

/**
 * Dialog fragment reaching the app's library through its host activity, with the app's localized
 * UI strings and style colours.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Throws ClassCastException unless the host activity is a MainActivity, and
     * NullPointerException before the fragment is attached.
     */
    public AppDefinition getAppLibrary() {
        return ((MainActivity) getActivity()).getLibrary();
    }

    public int getStyleColor(String style, String property) {
        // Color.parseColor throws IllegalArgumentException when the style value is not a colour it
        // understands.
        return Color.parseColor(getAppLibrary().getAppConfig().getStylePropertyValue(style, property));
    }

    /**
     * The UI string named by key (a string resource of the app).
     */
    public String getLocalizedString(String key) {
        Context context = getActivity();
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier(key, "string", context.getPackageName()));
    }

    /**
     * Subclasses override this to keep the background undimmed.
     */
    public boolean shouldDimBackground() {
        return true;
    }
}
