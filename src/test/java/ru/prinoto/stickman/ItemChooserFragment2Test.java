/*
 * Tests the item chooser inside the editor activity by driving it as a user would. Each test
 * starts from freshly unpacked assets and an empty pack selection, then opens the chooser from the
 * editor's options menu. It reads and taps the rows of the chooser's RecyclerView by their visible
 * labels. A tap may navigate within the list, change the current scene, or start another activity.
 * Started activities are read back from the host's shadow, and the current scene comes from the
 * SceneManager singleton, which tearDown resets.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.inap.animation.a3danimation.R;
import com.zalivka.commons.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import checkout.app.PurchaseActivity3;
import ru.prinoto.stickman.billing3.PurchaseActivity2;
import ru.prinoto.stickman.editor2.skeleton.EditorLandingActivity;
import ru.prinoto.stickman.firebase.FirebaseDlActivity;
import ru.prinoto.stickman.expansion.UnpackService;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ItemChooserFragment2Test {

    /**
     * Set by setUp before each test. The controller is kept so tearDown destroys the same
     * activity, and mList is the RecyclerView that every row helper reads.
     */
    private ActivityController<MainActivity2> mController;
    private MainActivity2 mHost;
    private ItemChooserFragment2 mChooser;
    private RecyclerView mList;
    private Scene mScene;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Runs the unpack service synchronously on the test thread (create plus handleIntent), so
        // the unpacked packs are on disk before Manifest reloads on the next line.
        Robolectric.buildIntentService(UnpackService.class, new Intent(app, UnpackService.class))
                .create().handleIntent();
        Manifest.getInstance().reload();
        // Empties the pack selection. The tests rely on this: with nothing chosen, the top level
        // lists the packs themselves rather than their items, as the last assertion of the config
        // test shows.
        Manifest.getInstance().mCurrentConfig.clear(true);
        // The editor is given a background extra so it opens with a scene, and mScene is read only
        // after setup so it is the scene SceneManager holds at that point.
        Intent editor = new Intent(app, MainActivity2.class).putExtra(MainActivity2.EXTRA_LOAD_BG, "common:green");
        mController = Robolectric.buildActivity(MainActivity2.class, editor).setup();
        mHost = mController.get();
        mScene = SceneManager.getInstance().getCurrentScene();
        // clickMenuItem returns false when the menu has no item with this id, so a missing entry
        // fails here rather than as a null fragment two lines later.
        assertTrue(shadowOf(mHost).clickMenuItem(10));
        // Runs the posted fragment transaction; without it findFragmentByTag("items") would not
        // see the chooser yet.
        idle();
        mChooser = (ItemChooserFragment2) mHost.getSupportFragmentManager().findFragmentByTag("items");
        ViewGroup cont = (ViewGroup) mChooser.getView().findViewById(R.id.item_chooser_cont_items);
        // Takes the container's first child to be the list; the cast fails if another view comes
        // first.
        mList = (RecyclerView) cont.getChildAt(0);
    }

    @After
    public void tearDown() {
        // The activity is destroyed first, then the singleton's current scene is cleared, because
        // SceneManager outlives the test and the next setUp reads from it.
        mController.destroy();
        SceneManager.getInstance().setCurrentScene(null);
    }

    /**
     * Runs every main-looper task that is due now; clicks that post their work take effect only
     * after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search: a TextView gives its text, and a ViewGroup gives the first non-empty
     * result among its children in child order; anything else gives "". For example, a row holding
     * an ImageView and then a TextView "Tree" yields "Tree", while an image-only row yields "".
     */
    private static String textOf(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = textOf(((ViewGroup) v).getChildAt(i));
                if (t.length() > 0) return t;
            }
        }
        return "";
    }

    /**
     * Reads only the RecyclerView's attached children, so assertions on rows() see just the rows
     * currently laid out, in display order.
     */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < mList.getChildCount(); i++) {
            out.add(textOf(mList.getChildAt(i)));
        }
        return out;
    }

    /**
     * Taps the first row whose label equals row exactly; the index matches the child index because
     * rows() walks children in order. On failure, the message lists the current labels.
     */
    private void tap(String row) {
        int i = rows().indexOf(row);
        assertTrue(row + " in " + rows(), i >= 0);
        mList.getChildAt(i).performClick();
        idle();
    }

    @Test
    public void unlockedItemGoesOnSceneAndDirsNavigate() {
        // With an empty selection the top level shows the two packs, then the two fixed entries.
        assertEquals(Arrays.asList("Jungle", "Puppet", "Download packs", "My items"), rows());
        tap("Download packs");
        // getNextStartedActivity consumes the recorded intent, so later checks see only activities
        // started after this one.
        assertEquals(FirebaseDlActivity.class.getName(),
                shadowOf(mHost).getNextStartedActivity().getComponent().getClassName());
        tap("Jungle");
        // Inside a pack the tool rows come first, then the sub-folder, then the items.
        assertEquals(Arrays.asList("Back", "Make your own item", "Choose packs", "Search", "Animals",
                "Rock", "Tree"), rows());

        tap("Tree");
        assertTrue(mScene.isItemUsed("jungle:tree"));
        // the trunk's foot stands at the scene's centre
        List<Unit> units = mScene.currentFrame().getUnits();
        // The placed tree is asserted to be the second-to-last unit of the current frame; with a
        // scene width w, the expected x is w/2, within 0.01.
        assertEquals(mScene.mSize.w / 2f, units.get(units.size() - 2).getBasePoint().x, 0.01f);
        assertEquals(mScene.mSize.h / 2f, units.get(units.size() - 2).getBasePoint().y, 0.01f);
        assertTrue(mScene.canUndo());
        tap("Make your own item");
        assertEquals(EditorLandingActivity.class.getName(),
                shadowOf(mHost).getNextStartedActivity().getComponent().getClassName());

        tap("Animals");
        assertEquals(Arrays.asList("Back", "Monkey", "Snake"), rows());
        // Each Back goes up one level; the second one reaches the top level, where "My items" is
        // the fourth row.
        tap("Back");
        assertTrue(rows().contains("Tree"));
        tap("Back");
        assertEquals("My items", rows().get(3));
    }

    @Test
    public void lockedItemOpensPurchaseScreenOrOldOneInDebug() {
        tap("Jungle");
        tap("Animals");
        // A locked item is not added to the scene; the tap starts a purchase screen instead.
        tap("Snake");
        assertFalse(mScene.isItemUsed("jungle:snake"));
        Intent next = shadowOf(mHost).getNextStartedActivity();
        assertEquals(PurchaseActivity3.class.getName(), next.getComponent().getClassName());

        // With this debug preference set, the same tap starts the other purchase activity.
        PrefUtils.writeBoolean("stickman.debug.purchase_screen", true);
        tap("Snake");
        next = shadowOf(mHost).getNextStartedActivity();
        assertEquals(PurchaseActivity2.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void newlyUnpackedUnweightedPackComesAfterWeightedOnes() throws Exception {
        // Builds a minimal pack archive: a manifest with one item plus a meta file. Its name "aaa"
        // would sort first alphabetically, so finding "Extra" after Jungle and Puppet shows that
        // packs without a weight are placed after the weighted ones.
        File atp = new File(RuntimeEnvironment.getApplication().getCacheDir(), "aaa.atp");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(atp));
        zip.putNextEntry(new ZipEntry("manifest.xml"));
        zip.write("<pack human=\"Extra\"><item sys=\"x\" human=\"X\"/></pack>".getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("meta.txt"));
        zip.write("name=aaa\nversion=3\n".getBytes("UTF-8"));
        zip.close();
        ExternalPack.unpackExternal(atp, "aaa");

        // Sending the unpack-ready local broadcast directly is enough for the chooser to rebuild
        // its rows; the service itself is not run.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("UnpackService.action_unpacking_ready"));
        idle();
        assertEquals(Arrays.asList("Jungle", "Puppet", "Extra", "Download packs", "My items"), rows());
    }

    /**
     * Clicks a pack's row only when its checked state differs from on, so repeating a call changes
     * nothing. It matches on getItem(i).toString(), and idles first so the dialog's list is
     * populated.
     */
    private void choose(ListView list, String pack, boolean on) {
        idle();
        for (int i = 0; i < list.getCount(); i++) {
            if (pack.equals(list.getAdapter().getItem(i).toString()) && list.isItemChecked(i) != on) {
                list.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void configDialogReplacesShownPacksAndEmptyGoesBackToPacks() {
        tap("Jungle");
        tap("Choose packs");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        choose(dialog.getListView(), "Jungle", false);
        choose(dialog.getListView(), "Puppet", true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog shows display names, but the stored selection holds the lower-case id
        // "puppet" only; Jungle was removed.
        assertEquals(Arrays.asList("puppet"), new ArrayList<>(Manifest.getInstance().mCurrentConfig));
        assertTrue(rows().contains("Boy"));
        assertFalse(rows().contains("Tree"));

        tap("Choose packs");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        choose(dialog.getListView(), "Puppet", false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Unchecking the last chosen pack leaves an empty selection, which brings the pack list
        // back.
        assertTrue(Manifest.getInstance().mCurrentConfig.isEmpty());
        assertEquals(Arrays.asList("Jungle", "Puppet", "Download packs", "My items"), rows());
    }

    @Test
    public void searchRunsHalfASecondAfterTypingOverAllPacks() {
        tap("Jungle");
        tap("Search");
        EditText box = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        box.setText("O");
        // The search runs 500 ms after the last edit: at 400 ms the pack's rows are still shown,
        // and 100 ms later the results replace them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(rows().contains("Tree"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Results span every pack and sub-folder (Boy from Puppet, Monkey from Animals) and match
        // "O" against lower-case letters; "Tree" has no o and drops out.
        assertEquals(Arrays.asList("Make your own item", "Search", "Boy", "Monkey", "Rock"), rows());

        // A blank query does not search; after the full delay the pack's own rows are back.
        box.setText(" ");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(rows().contains("Tree"));
    }
}
