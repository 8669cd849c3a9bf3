/*
 * Robolectric test of the Lollipop drag drawing in the RecyclerView item-touch helper. While an
 * item is actively dragged it is lifted above its siblings and moved by the given offsets, and
 * clearView() restores its elevation and translation.
 */
package android.support.v7.widget.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemTouchUIUtilImplTest {

    @Test
    public void draggedItemIsLiftedMovedAndRestored() {
        Context ctx = RuntimeEnvironment.getApplication();
        RecyclerView rv = new RecyclerView(ctx);
        View other = new View(ctx);
        View dragged = new View(ctx);
        // The sibling is set higher than the dragged view, so the expected lift is easy to check:
        // 4 is one above the sibling's 3.
        other.setElevation(3f);
        dragged.setElevation(1f);
        rv.addView(other);
        rv.addView(dragged);

        ItemTouchUIUtil ui = new ItemTouchUIUtilImpl.Lollipop();
        // Arguments: offsets 10 and 20, action state 2 (drag) and isCurrentlyActive true, which is
        // the condition for lifting.
        ui.onDraw(new Canvas(), rv, dragged, 10f, 20f, 2, true);
        assertEquals(4f, dragged.getElevation(), 0f);
        assertEquals(10f, dragged.getTranslationX(), 0f);
        assertEquals(20f, dragged.getTranslationY(), 0f);

        // clearView() puts back the stored elevation of 1 and removes the tag that held it, as the
        // null check shows.
        ui.clearView(dragged);
        assertEquals(1f, dragged.getElevation(), 0f);
        assertEquals(0f, dragged.getTranslationX(), 0f);
        assertNull(dragged.getTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation));
    }
}
