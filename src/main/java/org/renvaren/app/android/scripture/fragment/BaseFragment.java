package org.renvaren.app.android.scripture.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.core.model.Library;

/**
 * Fragment holding the library it shows, with the app's localized UI strings and text styles.
 */
public class BaseFragment extends Fragment {

    /**
     * Null until setLibrary is called; the fragment's creator must set it before use.
     */
    private Library library;

    public Library getLibrary() {
        return library;
    }

    public void setLibrary(Library library) {
        this.library = library;
    }

    /**
     * The UI string named by key (a string resource of the app).
     */
    public String getLocalizedText(String key) {
        Context context = getActivity();
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier(key, "string", context.getPackageName()));
    }

    /**
     * Gives the view the colour and weight of the library's style.
     */
    public void applyTextStyle(Library lib, TextView view, String styleKey, Context context) {
        String color = lib.getConfig().getStylePropertyValue(styleKey, "color");
        // With no colour in the style, the view keeps the colour it already has.
        if (StringUtils.isNotEmpty(color)) {
            view.setTextColor(Color.parseColor(color));
        }
        boolean bold = "bold".equals(lib.getConfig().getStylePropertyValue(styleKey, "font-weight"));
        // The weight is always set, so any value but "bold" clears an earlier bold.
        view.setTypeface(Typeface.create(view.getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL));
    }
}
