/*
 * Robolectric test of the Adminka list screen: it adds the id chosen in the spinner to
 * PurchaseDatabase, a fresh start lists stored ids below the header, and a row's delete button
 * removes the id. The spinner and the add button are found through the ListView because they
 * belong to its header.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.prinoto.stickman.bullying.PurchaseDatabase;

@RunWith(RobolectricTestRunner.class)
public class AdminkaTest {

    @Test
    public void addsTheChosenIdListsItAndDeletesIt() {
        Adminka a = Robolectric.buildActivity(Adminka.class).setup().get();
        ListView list = a.getListView();
        Spinner spin = (Spinner) list.findViewById(R.id.adm_sel);
        // Position 1 is expected to hold "christmas", as the database check below requires.
        spin.setSelection(1);
        // Idling lets the spinner's selection callback run before the add button reads it.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewById(R.id.adm_add).performClick();

        PurchaseDatabase db = new PurchaseDatabase(a);
        assertTrue(db.isPurchased("christmas"));

        // A new start lists the row under the header; its delete button removes it.
        Adminka b = Robolectric.buildActivity(Adminka.class).setup().get();
        ListView rows = b.getListView();
        assertEquals(2, rows.getAdapter().getCount());
        // Index 0 is the header, so index 1 builds the first data row.
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("christmas", ((TextView) row.findViewById(R.id.adm_tw)).getText().toString());
        row.findViewById(R.id.adm_del).performClick();
        assertFalse(db.isPurchased("christmas"));
        // The test's own database handle is closed so it does not stay open into later tests.
        db.close();
    }
}
