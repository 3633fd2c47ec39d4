/*
 * Lets the user pick up to three book collections for the verse-by-verse layout, one per spinner.
 * onCreateView fills the first two spinners from the library's collection names. It fills the
 * third, only when the library has more than two collections, from a list that starts with a blank
 * row. onResume then selects the collections stored in the verse-by-verse selection, and
 * saveSelection writes the chosen collections back in spinner order, so onCreateView must have run
 * before either.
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

public class InterlinearFragment extends LayoutFragment {

    private Spinner spinner1;
    private Spinner spinner2;
    private Spinner spinner3;
    private List<String> collectionNames;
    /**
     * Names for the third spinner. Unlike collectionNames it begins with the blank row while
     * showBlankRow holds, so its positions sit one above the library's collection indexes.
     */
    private List<String> thirdNames;

    public static InterlinearFragment newInstance(Library library) {
        InterlinearFragment fragment = new InterlinearFragment();
        fragment.setLibrary(library);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView tv;
        View rootView = inflater.inflate(R.layout.layout_interlinear, container, false);

        // Apply text and fonts
        tv = (TextView)rootView.findViewById(R.id.lblTitle);
        tv.setText(getLocalizedText("Layout_Interlinear"));
        applyStyle(tv, "ui.layouts.title");

        // Add the collections to the spinner
        collectionNames = getCollectionNames();
        thirdNames = getLayoutNames(showBlankRow);
        tv = (TextView)rootView.findViewById(R.id.lblCollection1);
        tv.setText("1");
        applyStyle(tv, "ui.layouts.number");
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, collectionNames);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1 = (Spinner) rootView.findViewById(R.id.spnCollection1);
        spinner1.setAdapter(adapter1);
        spinner1.setOnItemSelectedListener(
                new InterlinearFirstListener(this));

        tv = (TextView)rootView.findViewById(R.id.lblCollection2);
        tv.setText("2");
        applyStyle(tv, "ui.layouts.number");
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, collectionNames);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2 = (Spinner) rootView.findViewById(R.id.spnCollection2);
        spinner2.setAdapter(adapter2);
        spinner2.setOnItemSelectedListener(
                new InterlinearSecondListener(this));

        tv = (TextView)rootView.findViewById(R.id.lblCollection3);
        spinner3 = (Spinner) rootView.findViewById(R.id.spnCollection3);
        // The third spinner needs at least three collections; saveSelection and onResume repeat
        // this test so they never read a spinner that was given no adapter.
        if (getCollectionCount() > 2) {
            tv.setText("3");
            applyStyle(tv, "ui.layouts.number");
            ArrayAdapter<String> adapter3 = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item, thirdNames);
            adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner3.setAdapter(adapter3);
            spinner3.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            applySelectorColor(view);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
        } else {
            // GONE takes the label and spinner out of layout rather than only hiding them, so the
            // row uses no space.
            tv.setVisibility(View.GONE);
            spinner3.setVisibility(View.GONE);
        }

        return rootView;
    }
    @Override
    public LayoutMode getPaneMode() {
        return LayoutMode.VERSE_BY_VERSE;
    }

    /**
     * Rebuilds the verse-by-verse selection from scratch: the stored list is cleared, then each
     * spinner's name is looked up and its collection id is added only when the lookup returns a
     * collection. Ids are added in spinner order, which is the slot order findCollectionIndex
     * reads back in onResume; a failed lookup moves later ids down a slot.
     */
    public void saveSelection() {

        LayoutSelection selection = getLayoutSelection();
        selection.getCollections().clear();
        int selectedPosition = spinner1.getSelectedItemPosition();
        // A position of -1 means nothing is selected; the null name is still handed to
        // getBookCollection, and only a non-null result adds an id.
        String collectionName = (selectedPosition >= 0 ? collectionNames.get(selectedPosition) : null);
        Publication bookCollection = getLibrary().getBookCollection(collectionName);
        if (bookCollection != null) {
            selection.getCollections().addId(bookCollection.getId().getValue());
        }
        selectedPosition = spinner2.getSelectedItemPosition();
        collectionName = (selectedPosition >= 0 ? collectionNames.get(selectedPosition) : null);
        bookCollection = getLibrary().getBookCollection(collectionName);
        if (bookCollection != null) {
            selection.getCollections().addId(bookCollection.getId().getValue());
        }

        if (getCollectionCount() > 2) {
            selectedPosition = spinner3.getSelectedItemPosition();
            // Positions here index thirdNames, so the blank row's text is looked up like any
            // collection name.
            collectionName = (selectedPosition >= 0 ? thirdNames.get(selectedPosition) : null);
            bookCollection = getLibrary().getBookCollection(collectionName);
            if (bookCollection != null) {
                selection.getCollections().addId(bookCollection.getId().getValue());
            }
        }
    }

    @Override
    public void onResume() {
        int pos;
        super.onResume();

        // A slot with no saved collection, or one whose id no longer matches a collection, falls
        // back to the first collection.
        pos = findCollectionIndex(0);
        if (pos < 0) {
            pos = 0;
        }
        spinner1.setSelection(pos);

        pos = findCollectionIndex(1);
        if (pos < 0) {
            pos = 0;
        }
        spinner2.setSelection(pos);

        if (getCollectionCount() > 2) {
            pos = findCollectionIndex(2);
            if (pos < 0) {
                // The -1 fallback becomes 0 after the increment below, selecting the blank row.
                // For example, a saved third collection at library index 2 is shown at spinner
                // position 3.
                pos = -1;
            }
            // The third list starts with a blank row
            spinner3.setSelection(++pos);
        }
    }
}
