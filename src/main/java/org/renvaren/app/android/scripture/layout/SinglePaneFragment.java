/*
 * Lets the user pick one book collection for the single-pane layout. onCreateView fills a spinner
 * with the library's collection names in library order. onResume selects the collection stored in
 * the single-pane selection, and saveSelection replaces that selection with the chosen collection,
 * so onCreateView must run before the other two.
 */
package org.renvaren.app.android.scripture.layout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.renvaren.app.android.scripture.R;
import org.renvaren.app.lib.core.config.LayoutMode;
import org.renvaren.app.lib.core.layout.LayoutSelection;
import org.renvaren.app.lib.core.model.Library;
import org.renvaren.app.lib.reader.model.Publication;

public class SinglePaneFragment extends LayoutFragment {

    private Spinner collectionSpinner;
    /**
     * Kept so saveSelection can turn the spinner position back into a name.
     */
    private List<String> collectionNames;

    public static SinglePaneFragment newInstance(Library library) {
        SinglePaneFragment fragment = new SinglePaneFragment();
        fragment.setLibrary(library);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.layout_single_pane, container, false);

        // Apply text and fonts
        TextView tv = (TextView)rootView.findViewById(R.id.lblTitle);
        tv.setText(getLocalizedText("Layout_Single_Pane"));
        applyStyle(tv, "ui.layouts.title");

        // Add the layouts (collections) to the spinner
        collectionNames = getCollectionNames();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, collectionNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        collectionSpinner = (Spinner) rootView.findViewById(R.id.spnCollection1);
        collectionSpinner.setAdapter(adapter);
        // Each selection repaints the shown row in the selector color.
        collectionSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        applySelectorColor(view);
                   }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        return rootView;
    }
    @Override
    public LayoutMode getPaneMode() {
        return LayoutMode.SINGLE_PANE;
    }
    /**
     * The stored list is cleared first, so it ends with one id at most: none when nothing is
     * selected (position -1 gives a null name) or when the name lookup returns no collection.
     */
    public void saveSelection() {
        int selectedPosition = collectionSpinner.getSelectedItemPosition();
        String collectionName = (selectedPosition >= 0 ? collectionNames.get(selectedPosition) : null);

        LayoutSelection selection = getLayoutSelection();
        selection.getCollections().clear();
        Publication bookCollection = getLibrary().getBookCollection(collectionName);
        if (bookCollection != null) {
            selection.getCollections().addId(bookCollection.getId().getValue());
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // A missing or stale saved collection falls back to the first entry.
        int pos = findCollectionIndex(0);
        if (pos < 0) {
            pos = 0;
        }
        // The second argument asks the spinner to animate the change.
        collectionSpinner.setSelection(pos, true);
        // The selected row is colored here directly, as well as by the listener.
        TextView tv = (TextView) collectionSpinner.getSelectedView();
        tv.setTextColor(getSelectorColor());
    }
}
