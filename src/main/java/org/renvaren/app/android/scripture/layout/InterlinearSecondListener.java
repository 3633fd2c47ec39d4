/*
 * Paints the row now shown in the second interlinear spinner with the owning fragment's selector
 * color on each selection; unlike the two-pane listeners it does nothing about duplicate picks.
 */
package org.renvaren.app.android.scripture.layout;

import android.view.View;
import android.widget.AdapterView;

class InterlinearSecondListener implements AdapterView.OnItemSelectedListener {

    final InterlinearFragment owner;

    InterlinearSecondListener(InterlinearFragment owner) {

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
