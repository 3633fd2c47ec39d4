/*
 * Robolectric tests that work the layouts dialog of the main activity the way a user would, then
 * check what was saved in the library's config. start() builds a fresh activity for each test and
 * counts every text change of its layout view in shown, so a test can tell how often the activity
 * was told to show a layout. open() clicks the layouts button and keeps the dialog fragment and
 * its window's root view. page(), spinner(), choose() and press() then search that root view.
 * Pager page 1 holds the two-pane choices and page 2 the verse-by-verse choices.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.scripture.layout.LayoutDialog;
import org.renvaren.app.lib.core.config.LayoutMode;
import org.renvaren.app.lib.core.layout.LayoutSelection;
import org.renvaren.app.lib.core.layout.Layouts;
import org.renvaren.app.lib.core.model.Library;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The layouts dialog opened from the main activity, as a user works it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutDialogTest {

    private MainActivity activity;
    private Library library;
    private LayoutDialog dialog;
    private View root;
    /** How often the activity has shown a layout since the start. */
    private int shown;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so its views and library
        // exist before the tests use them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        library = activity.getLibrary();
        // Each change to the text of the layout view adds one to shown; the tests read that count
        // as the number of layouts the activity was told to show.
        activity.layoutView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown++;
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void open() {
        activity.layoutsButton.performClick();
        // The click's dialog work waits in the main looper's queue, so it is run here before the
        // fragment is looked up by its tag.
        idle();
        dialog = (LayoutDialog) activity.getFragmentManager().findFragmentByTag("layouts");
        root = dialog.getDialog().getWindow().getDecorView();
    }

    private static void idle() {
        // Runs every task waiting on the main looper, so clicks, selections and page turns have
        // taken effect before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the pager to a page; the page's root view. */
    private View page(int position) {
        ViewPager pager = root.findViewById(R.id.pager);
        // Passing false turns the page without animation, so the page is in place once the looper
        // is idle.
        pager.setCurrentItem(position, false);
        idle();
        // The adapter returns the fragment it holds for this position, and its view is the page
        // whose spinners are read.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private static Spinner spinner(View page, int id) {
        return page.findViewById(id);
    }

    private static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        idle();
    }

    private void press(int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private List<String> ids(LayoutMode mode) {
        List<String> ids = new ArrayList<>();
        // Reads the ids saved in the config rather than the spinners, so the checks show what OK
        // wrote.
        for (LayoutSelection.Entry entry : library.getConfig().getLayouts().getSelection(mode).getCollections()) {
            ids.add(entry.getId());
        }
        return ids;
    }

    @Test
    public void opensOnTheModeInUseWithThreeIconTabsAndTheCollections() throws Exception {
        // Set before the dialog opens, so the dialog should start on the verse-by-verse page,
        // index 2.
        library.getConfig().setLayoutMode(LayoutMode.VERSE_BY_VERSE);
        open();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) root.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertTrue(tabs.getChildAt(i) instanceof ImageButton);
        }
        assertEquals(2, ((ViewPager) root.findViewById(R.id.pager)).getCurrentItem());
        // Sized to the default 320x470 screen: 90% of the width, 350dp high
        assertEquals(288, dialog.getDialog().getWindow().getAttributes().width);
        assertEquals(350, dialog.getDialog().getWindow().getAttributes().height);
        View page = page(2);
        assertEquals(3, spinner(page, R.id.spnCollection1).getCount());
        assertEquals("English", spinner(page, R.id.spnCollection1).getSelectedItem());
        assertEquals("Français", spinner(page, R.id.spnCollection2).getSelectedItem());
        assertEquals("العربية", spinner(page, R.id.spnCollection3).getSelectedItem());

        // A screenshot is written only when the "screenshot" system property gives a path; missing
        // parent folders are created.
        String png = System.getProperty("screenshot");
        if (png != null) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File(png).getAbsoluteFile();
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    @Test
    public void okWritesModeAndChoicesTellsTheActivityOnlyOnChangeAndReopensOnThem() {
        open();
        // Picks the third collection (C03) as the first two-pane choice; the second spinner keeps
        // C02, so the saved ids are C03 then C02.
        choose(spinner(page(1), R.id.spnCollection1), 2);
        press(R.id.btnOK);
        assertFalse(dialog.isAdded());
        assertEquals(LayoutMode.TWO_PANE, library.getConfig().getLayoutMode());
        assertEquals(List.of("C03", "C02"), ids(LayoutMode.TWO_PANE));
        // The text is the mode name followed by each chosen collection's name, one per line.
        assertEquals("TWO_PANE\nالعربية\nFrançais", activity.layoutView.getText().toString());
        assertEquals(1, shown);

        // Reopened on the saved choices; OK without a change does not tell the activity
        open();
        View twoPane = page(1);
        // The spinners come back at positions 2 and 1, the choices saved by the first OK.
        assertEquals(2, spinner(twoPane, R.id.spnCollection1).getSelectedItemPosition());
        assertEquals(1, spinner(twoPane, R.id.spnCollection2).getSelectedItemPosition());
        press(R.id.btnOK);
        // OK with no change leaves shown at 1.
        assertEquals(1, shown);

        // A changed choice alone, in the same mode, does
        open();
        choose(spinner(page(1), R.id.spnCollection2), 0);
        press(R.id.btnOK);
        assertEquals(List.of("C03", "C01"), ids(LayoutMode.TWO_PANE));
        assertEquals("TWO_PANE\nالعربية\nEnglish", activity.layoutView.getText().toString());
        assertEquals(2, shown);
    }

    @Test
    public void cancelChangesNothing() {
        // A copy of the layouts taken before the dialog opens, compared after Cancel with
        // equals().
        Layouts before = new Layouts(library.getConfig().getLayouts());
        open();
        choose(spinner(page(2), R.id.spnCollection1), 1);
        press(R.id.btnCancel);

        assertFalse(dialog.isAdded());
        // The fresh activity's mode is SINGLE_PANE, and Cancel leaves it that way.
        assertEquals(LayoutMode.SINGLE_PANE, library.getConfig().getLayoutMode());
        assertEquals(before, library.getConfig().getLayouts());
        assertEquals(0, shown);
    }

    @Test
    public void twoPaneKeepsItsChoicesDistinct() {
        open();
        View twoPane = page(1);
        Spinner first = spinner(twoPane, R.id.spnCollection1);
        Spinner second = spinner(twoPane, R.id.spnCollection2);
        // Giving the second spinner the first spinner's position must move one of the two, so they
        // never end up showing the same collection.
        choose(second, first.getSelectedItemPosition());
        assertNotEquals(first.getSelectedItemPosition(), second.getSelectedItemPosition());
        choose(first, second.getSelectedItemPosition());
        assertNotEquals(first.getSelectedItemPosition(), second.getSelectedItemPosition());
    }

    @Test
    public void verseByVerseThirdListStartsBlankAndSavesNoThirdCollection() {
        // With its third saved collection removed, verse by verse has only two choices when the
        // dialog opens.
        library.getConfig().getLayouts().getSelection(LayoutMode.VERSE_BY_VERSE).getCollections().remove(2);
        open();
        Spinner third = spinner(page(2), R.id.spnCollection3);
        assertEquals(View.VISIBLE, third.getVisibility());
        assertEquals("---------", third.getSelectedItem());
        press(R.id.btnOK);
        // OK with the blank third choice saves just the first two ids.
        assertEquals(List.of("C01", "C02"), ids(LayoutMode.VERSE_BY_VERSE));
    }

    @Test
    public void verseByVerseHidesTheThirdListWithTwoCollections() {
        // Leaves the library with two collections, so the third list and its label are not shown
        // at all.
        library.getBookCollections().remove(2);
        open();
        View page = page(2);
        assertEquals(View.GONE, spinner(page, R.id.spnCollection3).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.lblCollection3).getVisibility());
    }
}
