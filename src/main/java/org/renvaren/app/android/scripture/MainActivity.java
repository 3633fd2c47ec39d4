/*
 * Builds the library once in onCreate from appdef.xml in the assets, after applying the built-in
 * styles, then builds a vertical view in code with a text line and a button. The button opens the
 * layouts dialog on the same library. When the dialog reports a change through onLayoutChanged,
 * showLayout rereads the mode and its selection and rewrites the text. Fragments hosted here reach
 * the library through getLibrary.
 */
package org.renvaren.app.android.scripture;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import org.renvaren.app.android.scripture.fragment.OnLayoutListener;
import org.renvaren.app.android.scripture.layout.LayoutDialog;
import org.renvaren.app.lib.core.config.LayoutMode;
import org.renvaren.app.lib.core.layout.LayoutSelection;
import org.renvaren.app.lib.core.model.Library;
import org.renvaren.app.lib.publish.CollectionSettingsBuilder;
import org.renvaren.app.lib.stylesheet.ScriptureStyles;
import org.xml.sax.SAXException;

/**
 * The start: loads the library from the app definition in the assets, shows the current layout and
 * opens the layouts dialog from a button.
 */
public class MainActivity extends Activity implements OnLayoutListener {

    private Library library;
    TextView layoutView;
    Button layoutsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        library = new Library();
        ScriptureStyles.applyStyles(library.getConfig());
        CollectionSettingsBuilder builder = new CollectionSettingsBuilder();
        builder.setCollection(library);
        // try-with-resources closes the asset stream, and a read failure becomes an
        // IllegalStateException that is not caught, so the activity is not created.
        try (InputStream in = getAssets().open("appdef.xml")) {
            builder.read(in);
        } catch (IOException | SAXException e) {
            throw new IllegalStateException("appdef.xml unreadable", e);
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        layoutView = new TextView(this);
        layoutsButton = new Button(this);
        layoutsButton.setText(R.string.Button_Layouts);
        // The dialog gets the same Library instance that this activity shows.
        layoutsButton.setOnClickListener(view -> LayoutDialog.newInstance(library).show(getFragmentManager(), "layouts"));
        root.addView(layoutView);
        root.addView(layoutsButton);
        setContentView(root);
        // Runs after layoutView exists so that the first text can be set.
        showLayout();
    }

    public Library getLibrary() {
        return library;
    }

    @Override
    public void onLayoutChanged() {
        showLayout();
    }

    /**
     * Shows the layout mode and the names of its chosen collections.
     */
    private void showLayout() {
        LayoutMode mode = library.getConfig().getLayoutMode();
        StringBuilder text = new StringBuilder(mode.name());
        LayoutSelection selection = library.getConfig().getLayouts().getSelection(mode);
        for (int i = 0; i < selection.getCollections().size(); i++) {
            // Each chosen collection id is looked up in the library, and its name is added on its
            // own line.
            text.append('\n').append(library.getBookCollection(selection.getCollections().get(i).getId()).getName().getValue());
        }
        layoutView.setText(text);
    }
}
