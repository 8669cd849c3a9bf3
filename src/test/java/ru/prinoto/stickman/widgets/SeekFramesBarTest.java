/*
 * Checks how SeekFramesBar pages through a scene's frames. The bar is laid out wide enough for ten
 * frame markers, so 25 frames split into windows 0-9, 10-19 and 20-24. Every index the bar selects
 * reaches the listener: the index set on layout, the index picked within the current window and
 * the frame each page move lands on, including clamping at the last and first windows.
 */
package ru.prinoto.stickman.widgets;

import com.zalivka.commons.utils.ScrProps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneSize;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SeekFramesBarTest {

    @Test
    public void windowsOfTenFramesAndPaging() {
        Scene scene = new Scene(SceneSize.findById(SceneSize.LARGE_L));
        // The scene starts with one frame, and 24 more make 25, indexed 0 to 24.
        for (int i = 1; i < 25; i++) {
            scene.addFrame();
        }
        scene.setFrame(23);
        final List<Integer> seen = new ArrayList<Integer>();
        SeekFramesBar bar = new SeekFramesBar(RuntimeEnvironment.getApplication());
        bar.setScene(scene);
        bar.setOnSeekListener(new SeekFramesBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekFramesBar seekBar, int progress, boolean fromUser) {
                seen.add(progress);
            }
        });
        // Room for exactly ten markers: windows 0-9, 10-19, 20-24.
        bar.layout(0, 0, 2 * ScrProps.scale(5) + 10 * ScrProps.scale(12), 40);
        assertEquals(Integer.valueOf(23), seen.get(seen.size() - 1));

        // The index is relative to the window: marker 1 of the window starting at 20 is frame 21.
        bar.setActiveFrameIndex(1, true); // second marker of the window 20-24
        assertEquals(Integer.valueOf(21), seen.get(seen.size() - 1));

        scene.setFrame(2);
        // refresh picks up the scene's current frame 2, so paging starts from window 0-9.
        bar.refresh();
        seen.clear();
        bar.nextPage();
        bar.nextPage();
        bar.nextPage(); // last window: moves to its last frame
        bar.prevPage();
        bar.prevPage();
        bar.prevPage(); // first window stays
        // The forward pages give 10 and 20, then 24 from the last window. The back pages give 10
        // and 0, then 0 again from the first window.
        assertEquals("[10, 20, 24, 10, 0, 0]", seen.toString());
    }
}
