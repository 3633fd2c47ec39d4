/*
 * Lets the user pick two different book collections for the two-pane layout. onCreateView fills
 * two spinners with the library's collection names and gives each a listener that pushes the other
 * spinner off a duplicate pick. onResume selects the collections stored in the two-pane selection,
 * and saveSelection writes the chosen pair back in spinner order; both need onCreateView to have
 * run first.
 */
package org.renvaren.app.android.scripture.layout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.renvaren.app.android.scripture.R;
import org.renvaren.app.lib.core.config.LayoutMode;
import org.renvaren.app.lib.core.layout.LayoutSelection;
import org.renvaren.app.lib.core.model.Library;
import org.renvaren.app.lib.reader.model.Publication;

public class TwoPaneFragment extends LayoutFragment {

    /**
     * Package-private so the two listeners can read the names and move the other spinner.
     */
    Spinner collectionSpinner1;
    Spinner collectionSpinner2;
    /**
     * Spinner positions index this list, which follows the library's collection order.
     */
    List<String> collectionNames;

    public static TwoPaneFragment newInstance(Library library) {
        TwoPaneFragment fragment = new TwoPaneFragment();
        fragment.setLibrary(library);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView tv;
        View rootView = inflater.inflate(R.layout.layout_two_pane, container, false);

        // Apply text and fonts
        tv = (TextView)rootView.findViewById(R.id.lblTitle);
        tv.setText(getLocalizedText("Layout_Two_Pane"));
        applyStyle(tv, "ui.layouts.title");

        // Add the collections to the spinner
        collectionNames = getCollectionNames();
        tv = (TextView)rootView.findViewById(R.id.lblCollection1);
        tv.setText("1");
        applyStyle(tv, "ui.layouts.number");
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, collectionNames);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        collectionSpinner1 = (Spinner) rootView.findViewById(R.id.spnCollection1);
        collectionSpinner1.setAdapter(adapter1);
        // Neither listener acts on a position without a name, so a spinner with no selection never
        // forces a change.
        collectionSpinner1.setOnItemSelectedListener(
                new TwoPaneFirstListener(this));

        tv = (TextView)rootView.findViewById(R.id.lblCollection2);
        tv.setText("2");
        applyStyle(tv, "ui.layouts.number");
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, collectionNames);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        collectionSpinner2 = (Spinner) rootView.findViewById(R.id.spnCollection2);
        collectionSpinner2.setAdapter(adapter2);
        collectionSpinner2.setOnItemSelectedListener(
                new TwoPaneSecondListener(this));

        return rootView;
    }
    @Override
    public LayoutMode getPaneMode() {
        return LayoutMode.TWO_PANE;
    }
    /**
     * Clears the two-pane selection, then adds the first spinner's collection id and then the
     * second's, each only when its name lookup returns a collection. Slots 0 and 1 are what
     * onResume reads back, and a failed first lookup puts the second id in slot 0.
     */
    public void saveSelection() {
        int selectedPosition = collectionSpinner1.getSelectedItemPosition();
        String collectionName1 = (selectedPosition >= 0 ? collectionNames.get(selectedPosition) : null);
        selectedPosition = collectionSpinner2.getSelectedItemPosition();
        String collectionName2 = (selectedPosition >= 0 ? collectionNames.get(selectedPosition) : null);

        LayoutSelection selection = getLayoutSelection();
        selection.getCollections().clear();
        Publication bookCollection = getLibrary().getBookCollection(collectionName1);
        if (bookCollection != null) {
            selection.getCollections().addId(bookCollection.getId().getValue());
        }
        bookCollection = getLibrary().getBookCollection(collectionName2);
        if (bookCollection != null) {
            selection.getCollections().addId(bookCollection.getId().getValue());
        }
    }

    @Override
    public void onResume() {
        int pos;
        super.onResume();

        // Missing or stale slots fall back to the first collection, so with nothing saved both
        // spinners start on it.
        pos = findCollectionIndex(0);
        if (pos < 0) {
            pos = 0;
        }
        collectionSpinner1.setSelection(pos);

        pos = findCollectionIndex(1);
        if (pos < 0) {
            pos = 0;
        }
        // Unlike the single-pane page, no animation flag is passed and the row is not recolored
        // here; coloring happens in the listeners.
        collectionSpinner2.setSelection(pos);
    }
}
