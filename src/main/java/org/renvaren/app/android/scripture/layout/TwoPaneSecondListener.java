/*
 * Mirror of the first-spinner check, for the second spinner. After coloring the shown row, if its
 * new name equals the first spinner's, the first spinner moves to the earliest other name in the
 * list. With names A, B, C, the first spinner on B and B picked here, the first spinner moves to
 * A.
 */
package org.renvaren.app.android.scripture.layout;

import android.view.View;
import android.widget.AdapterView;

class TwoPaneSecondListener implements AdapterView.OnItemSelectedListener {

    final TwoPaneFragment owner;

    TwoPaneSecondListener(TwoPaneFragment owner) {

        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        owner.applySelectorColor(view);

        int position1;
        int newIndex;
        String name2 = (position >= 0 ? owner.collectionNames.get(position) : null);
        position1 = owner.collectionSpinner1.getSelectedItemPosition();
        String name1 = (position1 >= 0 ? owner.collectionNames.get(position1) : null);
        if (name1 != null && name2 != null && name1.equals(name2)) {
            for (String name : owner.collectionNames) {
                if (!name.equals(name1)) {
                    newIndex = owner.collectionNames.indexOf(name);
                    owner.collectionSpinner1.setSelection(newIndex, true);
                    break;
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
