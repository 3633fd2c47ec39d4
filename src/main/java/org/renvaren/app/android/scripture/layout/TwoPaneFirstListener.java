/*
 * Keeps the two two-pane spinners on different collections. After coloring the shown row, if the
 * first spinner's new name equals the second's, the second spinner moves to the first other name
 * in the list. With names A, B, C and both on A, the second goes to B; with a single collection no
 * other name exists and both stay equal.
 */
package org.renvaren.app.android.scripture.layout;

import android.view.View;
import android.widget.AdapterView;

class TwoPaneFirstListener implements AdapterView.OnItemSelectedListener {

    final TwoPaneFragment owner;

    TwoPaneFirstListener(TwoPaneFragment owner) {

        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        owner.applySelectorColor(view);

        int newIndex;
        int position2;
        String name1 = (position >= 0 ? owner.collectionNames.get(position) : null);
        position2 = owner.collectionSpinner2.getSelectedItemPosition();
        String name2 = (position2 >= 0 ? owner.collectionNames.get(position2) : null);
        if (name1 != null && name2 != null && name1.equals(name2)) {
            for (String name : owner.collectionNames) {
                if (!name.equals(name1)) {
                    newIndex = owner.collectionNames.indexOf(name);
                    owner.collectionSpinner2.setSelection(newIndex, true);
                    break;
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
