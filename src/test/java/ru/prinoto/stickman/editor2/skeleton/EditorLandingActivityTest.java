/*
 * Opens EditorLandingActivity with the "restored" action and a list of item names, the way the
 * backup restore starts it, and checks that the names are listed in the order given.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.Intent;
import android.widget.ListView;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EditorLandingActivityTest {

    @Test
    public void restoredItemsFromBackupAreListed() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EditorLandingActivity.class);
        i.setAction("restored");
        i.putStringArrayListExtra("extra_restored", new ArrayList<>(Arrays.asList("hero", "car")));
        EditorLandingActivity a = Robolectric.buildActivity(EditorLandingActivity.class, i).setup().get();
        ListView list = (ListView) a.findViewById(R.id.editor_landing_list);
        assertEquals(2, list.getCount());
        // The names are listed in the order they were passed, so "car" is the second row.
        assertEquals("car", list.getAdapter().getItem(1));
    }
}
