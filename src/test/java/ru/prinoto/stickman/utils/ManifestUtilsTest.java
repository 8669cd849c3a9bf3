/*
 * Checks ManifestUtils' item rewards against the unpacked packs, in which "jungle:snake" is the
 * only locked jungle item. Rewards are kept in a static SharedPreferences held by ManifestUtils,
 * so setUp rebuilds the manifest and the After method clears the preferences by reflection. The
 * tests cover recording rewards without duplicates, unlocking, finding locked candidates per pack,
 * and the random reward that shows an unlock dialog.
 */
package ru.prinoto.stickman.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.animationcartoon.drawcartoon.animationmaker.animation3d.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import ru.prinoto.stickman.expansion.UnpackService;
import ru.prinoto.stickman.units.Manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManifestUtilsTest {

    @Before
    public void setUp() {
        // The unpack service runs synchronously so the reload reads the unpacked packs.
        Robolectric.buildIntentService(UnpackService.class,
                new Intent(RuntimeEnvironment.getApplication(), UnpackService.class)).create().handleIntent();
        Manifest.getInstance().reload();
    }

    /** The reward list lives in a static preferences object that outlives each test's app. */
    @After
    public void forgetRewards() throws Exception {
        // sPrefs is private, so it is read by reflection. commit writes synchronously, so the next
        // test starts empty.
        Field f = ManifestUtils.class.getDeclaredField("sPrefs");
        f.setAccessible(true);
        ((SharedPreferences) f.get(null)).edit().clear().commit();
    }

    @Test
    public void rewardListIsJsonWithoutDuplicatesAndUnlocksTheItem() {
        Manifest.Item snake = Manifest.getInstance().getItem("jungle:snake");
        assertNull(snake.getFullName());
        // The repeated snake reward is not added again, and the list keeps first-reward order.
        ManifestUtils.rewardWithItem("jungle:snake");
        ManifestUtils.rewardWithItem("puppet:boy");
        ManifestUtils.rewardWithItem("jungle:snake");
        assertEquals("[jungle:snake, puppet:boy]", ManifestUtils.getRewardItems().toString());
        // Being rewarded unlocks the item, so its full name is no longer null.
        assertEquals("jungle:snake", snake.getFullName());
    }

    @Test
    public void lookForRewardItemsGivesAllLockedWhenFewerThanAsked() {
        // Two are asked for, but only the snake is locked in jungle, so the result holds just that
        // one.
        assertEquals("[jungle:snake]", ManifestUtils.lookForRewardItems("jungle", 2).toString());
        // The puppet pack has no locked items, and an unknown pack yields an empty list rather
        // than failing.
        assertTrue(ManifestUtils.lookForRewardItems("puppet", 1).isEmpty());
        assertTrue(ManifestUtils.lookForRewardItems("nosuchpack", 1).isEmpty());
    }

    @Test
    public void randomRewardUnlocksLockedItemAndShowsIt() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // With one locked candidate the random pick is always the snake. It is returned and
        // recorded as a reward.
        List<Manifest.Item> got = ManifestUtils.checkRandomRewards(host, "jungle");
        assertEquals("[jungle:snake]", got.toString());
        assertEquals(Collections.singletonList("jungle:snake"), ManifestUtils.getRewardItems());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView text = (TextView) shadowOf(dialog).getView().findViewById(R.id.unlocked_items_text);
        // The unlock message ends with the item's display name, and one thumbnail is added per
        // unlocked item.
        assertTrue(text.getText().toString().endsWith(" Snake"));
        LinearLayout thumbs = (LinearLayout) shadowOf(dialog).getView().findViewById(R.id.unlocked_items_cont);
        assertEquals(1, thumbs.getChildCount());

        // The snake is now unlocked, so nothing is left to reward.
        assertTrue(ManifestUtils.checkRandomRewards(host, "jungle").isEmpty());
    }
}
