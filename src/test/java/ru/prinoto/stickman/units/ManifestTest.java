/*
 * Checks the Manifest singleton, which indexes asset packs and their items. setUp runs the unpack
 * service and then reloads Manifest, so every test starts from the unpacked packs. The tests cover
 * three areas: locking by purchase, where a locked item has no full name; the user-defined pack,
 * which survives reloads; and the custom pack "@", built from .ati archives in the writable and
 * read-only custom directories. Manifest is shared static state, so each test's additions are
 * reset only by the next setUp's reload.
 */
package ru.prinoto.stickman.units;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.expansion.UnpackService;
import ru.prinoto.stickman.utils.DbUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    private Application mApp;
    private Manifest mManifest;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // handleIntent runs the service's work synchronously on the test thread, so the pack files
        // exist before the reload below.
        Robolectric.buildIntentService(UnpackService.class, new Intent(mApp, UnpackService.class))
                .create().handleIntent();
        // getInstance returns the same object across tests, so reload is what discards items and
        // user-pack changes left by the previous test.
        mManifest = Manifest.getInstance();
        mManifest.reload();
    }

    /**
     * Builds a minimal custom item archive named file.ati in dir. The item's display name is the
     * name of an empty "<name>.name" entry, and assets.xml holds an empty item. putNextEntry
     * closes the previous entry, so the name entry stays zero bytes. mkdirs lets the test use
     * directories that do not exist yet.
     */
    private static void writeItem(String dir, String file, String name) throws Exception {
        new File(dir).mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, file + ".ati")));
        zip.putNextEntry(new ZipEntry(name + ".name"));
        zip.putNextEntry(new ZipEntry("assets.xml"));
        zip.write("<item/>".getBytes("UTF-8"));
        zip.close();
    }

    @Test
    public void lockedItemHasNoFullNameUntilItsPackIsBought() {
        Manifest.Item tree = mManifest.getItem("jungle:tree");
        Manifest.Item snake = mManifest.getItem("jungle:snake");
        // An unlocked item reports "pack:item" as its full name, while a locked one reports null.
        assertEquals("jungle:tree", tree.getFullName());
        assertNull(snake.getFullName());
        // The locked list is exactly the snake, so the tree is counted as free.
        assertEquals(Arrays.asList(snake), mManifest.getPack("jungle").getLockedItems());

        // Unlocking a different pack must not unlock jungle items. prepareAll recomputes locks
        // from the database, and without it the items would keep their old state.
        DbUtils.unlock(mApp, "puppet");
        mManifest.prepareAll();
        assertNull(snake.getFullName());
        DbUtils.unlock(mApp, "jungle");
        mManifest.prepareAll();
        assertEquals("jungle:snake", snake.getFullName());
        assertTrue(mManifest.getPack("jungle").getLockedItems().isEmpty());
    }

    @Test
    public void userDefinedPackIsKeptAcrossReloadsAndSkipsUnknownNames() {
        // Three names go in. "jungle:gone" matches no item, so the reload drops it, and the two
        // others keep their insertion order.
        mManifest.addItemToUDF("puppet:girl");
        mManifest.addItemToUDF("jungle:monkey");
        mManifest.addItemToUDF("jungle:gone");
        mManifest.reload();
        assertTrue(mManifest.isItemInUDF("jungle:monkey"));
        assertEquals("[puppet:girl, jungle:monkey]", mManifest.getUserDefinedPack().toString());
        // The same list is also a pack under the name "~userpack", sized 2 after the unknown name
        // is skipped.
        assertEquals(2, mManifest.getPack("~userpack").size());

        mManifest.removeItemFromUDF("puppet:girl");
        // Removal persists, as the reload must not bring "puppet:girl" back.
        mManifest.reload();
        assertFalse(mManifest.isItemInUDF("puppet:girl"));
        assertEquals("[jungle:monkey]", mManifest.getUserDefinedPack().toString());
    }

    @Test
    public void customItemsFormDirOfPackAndReadOnlyOrHiddenOnesAreFilteredOut() throws Exception {
        // One writable item and one in the read-only directory. Both end up in the custom pack's
        // single Dir.
        writeItem(StickmanApp.CUSTOM_ITEMS_DIR, "mine", "My hero");
        writeItem(StickmanApp.CUSTOM_ITEMS_DIR_RO, "restored", "Old hero");
        mManifest.updateCustomPack();

        Manifest.Pack custom = mManifest.getPack("@");
        // The custom pack's first element is a Dir whose name is the translated "custom" label.
        Manifest.Dir dir = (Manifest.Dir) custom.get(0);
        assertEquals(custom.translate("custom"), dir.mDirName);
        // A hand-made hidden item and a Navigate row are added to the Dir's items so both filters
        // face each kind of row.
        Manifest.Item hidden = new Manifest.Item("jungle", "ghost", Manifest.Item.TYPE.PACK);
        hidden.mHidden = true;
        List<Manifest.IItem> rows = new LinkedList<Manifest.IItem>(dir.mItems);
        rows.add(hidden);
        rows.add(new Manifest.Navigate(true));
        // Of the four rows, hidden and read-only ones go. That leaves "mine" first, then the
        // Navigate row, which is why the size is 2.
        Manifest.removeHiddenItems(rows);
        Manifest.removeReadOnlyCustomItems(rows);
        assertEquals(2, rows.size());
        Manifest.Item mine = (Manifest.Item) rows.get(0);
        assertEquals("My hero", mine.mHumanName);
        assertEquals("@:mine", mine.getFullName());

        // The item is added to the user pack first so the test can show that deleting it also
        // drops it from there.
        mManifest.addItemToUDF(mine.makeFullName());
        mManifest.deleteCustomItem(mine);
        mManifest.updateCustomPack();
        assertFalse(new File(StickmanApp.CUSTOM_ITEMS_DIR, "mine.ati").exists());
        assertFalse(mManifest.isItemInUDF("@:mine"));
        // After the delete only the read-only "restored" item is left in the Dir.
        assertEquals(1, ((Manifest.Dir) mManifest.getPack("@").get(0)).mItems.size());
    }
}
