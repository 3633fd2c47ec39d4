/*
 * Paints the row now shown in the first interlinear spinner with the owning fragment's selector
 * color each time an item is selected; clearing the selection changes nothing.
 */
package org.renvaren.app.android.scripture.layout;

import android.view.View;
import android.widget.AdapterView;

class InterlinearFirstListener implements AdapterView.OnItemSelectedListener {

    final InterlinearFragment owner;

    InterlinearFirstListener(InterlinearFragment owner) {

        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        owner.applySelectorColor(view);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
