/*
 * Shared base for the layout pages: it turns the library's collections into spinner names, finds
 * the selection stored for the page's pane mode, and maps stored collections back to spinner
 * positions. Subclasses name their mode through getPaneMode. Every lookup follows the library's
 * collection order, so a spinner position without a blank row equals a collection index.
 */
package org.renvaren.app.android.scripture.layout;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.scripture.fragment.BaseFragment;
import org.renvaren.app.lib.core.config.LayoutMode;
import org.renvaren.app.lib.core.layout.LayoutSelection;
import org.renvaren.app.lib.core.model.Library;
import org.renvaren.app.lib.reader.model.Publication;

public abstract class LayoutFragment extends BaseFragment {

    /**
     * Static, so one value is shared by every page; only the interlinear third spinner reads it.
     */
    protected static boolean showBlankRow = true;

    /**
     * Names come out in getBookCollections order, after the optional blank row; with no library
     * the list holds at most the blank row.
     */
    protected List<String> getLayoutNames(boolean addBlankRow) {
        List<String> layoutFriendlyNames = new ArrayList<>();
        if (addBlankRow) {
            layoutFriendlyNames.add("---------");
        }
        Library library = getLibrary();
        if (library != null) {
            for (Publication bookCollection : library.getBookCollections()) {
                layoutFriendlyNames.add(bookCollection.getName().getValue());
            }
        }
        return layoutFriendlyNames;
    }
    public abstract LayoutMode getPaneMode();
    /**
     * The selected row view is cast to TextView, matching the simple_spinner_item rows the pages
     * use; a null view is skipped.
     */
    protected void applySelectorColor(View view) {
        if (view != null) {
            TextView tv = (TextView) view;
            tv.setTextColor(getSelectorColor());
        }
    }
    protected void applyStyle(TextView view, String key) {
        applyTextStyle(getLibrary(), view, key, getActivity());
    }
    protected List<String> getCollectionNames() {
        return getLayoutNames(false);
    }
    protected int getCollectionCount() {
        Library library = getLibrary();
        return (library != null ? library.getBookCollections().size() : 0);
    }
    /**
     * Looked up from the library config on each call; the pages clear and refill this object's
     * collections in place.
     */
    protected LayoutSelection getLayoutSelection() {
        LayoutSelection selection = getLibrary().getConfig().getLayouts().getSelection(getPaneMode());
        return selection;
    }
    protected int getSelectorColor() {
        return Color.parseColor(getLibrary().getConfig().getStylePropertyValue("ui.layouts.selector", "color"));
    }
    /**
     * Maps the collection saved in the given slot of this pane mode's selection to its index in
     * the library's collection list; -1 when the slot is missing or the id no longer matches a
     * collection.
     */
    protected int findCollectionIndex(int slot) {
        int index = -1;
        LayoutSelection selection = getLayoutSelection();
        if (selection.hasCollections() && selection.getCollections().size() > slot) {
            String name = selection.getCollections().get(slot).getId();
            Publication bookCollection = getLibrary().getBookCollection(name);
            if (bookCollection != null) {
                index = getLibrary().getBookCollections().indexOf(bookCollection);
            }
        }
        return index;
    }
}
