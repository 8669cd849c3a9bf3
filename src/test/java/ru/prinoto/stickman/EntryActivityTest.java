/*
 * Robolectric tests of EntryActivity, which imports files shared from other apps: .ats scenes,
 * .ati items, .atp packs and .atb backgrounds. Each test builds a zip in the cache dir, serves it
 * through the shadow content resolver and checks where the content lands, which toast appears and
 * what starts next. It also covers refused names, non-zip and unrecognised archives, bad pack
 * metadata and an encrypted pack. tearDown() clears the current scene so an import cannot leak
 * into the next test.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import ru.prinoto.stickman.units.Manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    /**
     * A two-point stick unit in the scene XML form, used both inside scene frames and inside an
     * item.
     */
    private static final String UNIT = "<unit type=\"STICK\" color=\"#ff000000\" width=\"6\">"
            + "<p x=\"0\" y=\"0\"/><p x=\"0\" y=\"-40\"/></unit>";

    @After
    public void tearDown() {
        SceneManager.getInstance().setCurrentScene(null);
    }

    /** Shares the file the way another app does: a content uri read through the resolver. */
    private static Activity open(String fileName, File content) throws Exception {
        // The file name becomes the uri's last segment. The background test shows the saved name
        // is taken from it: "sunset.atb" is saved as sunset.zip, even though the zip itself is
        // b.atb.
        Uri uri = Uri.parse("content://com.example.files/shared/" + fileName);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new FileInputStream(content));
        Activity a = Robolectric.buildActivity(EntryActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        // Idling runs the import work the activity posted.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static File tmp(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    private static String png() throws Exception {
        Bitmap bm = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xffff0000);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
        // ISO-8859-1 maps each byte from 0 to 255 to one char, so the PNG bytes can travel as a
        // String to the zip helper.
        return new String(bos.toByteArray(), "ISO-8859-1");
    }

    private static File zip(String name, String... namesAndTexts) throws Exception {
        // The entries are given as alternating name and text pairs.
        return SavedScenesTest.zip(tmp(name), namesAndTexts);
    }

    @Test
    public void sharedSceneIsSavedUnderItsNameAndPlayedToTheEnd() throws Exception {
        // Two frames at 3 fps make a short movie, so the 10 seconds idled below are more than
        // enough to reach its end.
        String model = "<scene w=\"640\" h=\"480\" bg=\"common:green\" fps=\"3\"><frame>" + UNIT
                + "</frame><frame>" + UNIT + "</frame></scene>";
        Activity a = open("x.ats", zip("x.ats", "model.xml", model, "metadata.txt", "name=party\n"));
        // The scene is saved under the name from metadata.txt ("party"), not under the shared
        // file's name.
        File saved = new File(StickmanApp.SAVED_DIR, "party.ats");
        assertTrue(saved.exists());
        assertEquals("The scene has been imported", ShadowToast.getTextOfLatestToast());
        Intent preview = shadowOf(a).getNextStartedActivity();
        assertEquals(FullPreviewOld.class.getName(), preview.getComponent().getClassName());
        assertEquals(saved.getAbsolutePath(), preview.getStringExtra("full_path"));

        Activity player = Robolectric.buildActivity(FullPreviewOld.class, preview).setup().get();
        assertFalse(player.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertTrue("closed at the end of the movie", player.isFinishing());
    }

    @Test
    public void sharedItemGoesToCustomItemsAndIsPreviewed() throws Exception {
        Activity a = open("i.ati", zip("i.ati", "hat.name", "", "assets.xml", "<item>" + UNIT + "</item>",
                "thumb.png", png()));
        // The item takes its name from the ".name" entry, which gives both the stored file name
        // and the system name.
        assertTrue(new File(StickmanApp.CUSTOM_ITEMS_DIR, "hat.ati").exists());
        assertEquals("hat", Manifest.getInstance().getPack(Manifest.CUSTOM_PACK).allItems().get(0).mSystemName);
        Intent preview = shadowOf(a).getNextStartedActivity();
        assertEquals("hat", preview.getStringExtra("item"));
        assertTrue(a.isFinishing());

        Activity shown = Robolectric.buildActivity(ItemPreview.class, preview).setup().get();
        ViewGroup content = (ViewGroup) shown.findViewById(android.R.id.content);
        // The preview shows the thumbnail first and then the item's name.
        LinearLayout lay = (LinearLayout) content.getChildAt(0);
        assertNotNull(((ImageView) lay.getChildAt(0)).getDrawable());
        assertEquals("hat", ((TextView) lay.getChildAt(1)).getText().toString());
    }

    @Test
    public void sharedPackIsUnpackedAndRegistered() throws Exception {
        open("p.atp", zip("p.atp", "manifest.xml", "<pack human=\"Zoo\"><item sys=\"cat\" human=\"Cat\"/></pack>",
                "meta.txt", "name=zoo\nversion=2\nhuman=Zoo\n"));
        // The pack is unpacked into a folder named by meta.txt ("zoo") and registered under that
        // name.
        assertTrue(new File(StickmanApp.PACKS_DIR, "zoo/manifest.xml").exists());
        assertNotNull(Manifest.getInstance().getPack("zoo"));
    }

    @Test
    public void sharedBackgroundIsCopiedUnderItsName() throws Exception {
        open("sunset.atb", zip("b.atb", "bg.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\"/>"));
        assertTrue(new File(StickmanApp.CUSTOM_BG_DIR, "sunset.zip").exists());
        assertEquals("The background has been imported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void itemNameLeavingTheFolderIsRefusedAndGarbageFinishes() throws Exception {
        // An item name that climbs out of the folder must be refused: nothing appears in
        // CUSTOM_ITEMS_DIR, nothing is written two levels up, and no preview starts.
        Activity a = open("i.ati", zip("evil.ati", "../../evil.name", "", "assets.xml", "<item/>"));
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, new File(StickmanApp.CUSTOM_ITEMS_DIR).list().length);
        assertFalse(new File(new File(StickmanApp.CUSTOM_ITEMS_DIR).getParentFile().getParentFile(), "evil.ati").exists());

        File junk = tmp("junk.ats");
        FileOutputStream out = new FileOutputStream(junk);
        out.write("not a zip at all".getBytes());
        out.close();
        // Bytes that are not a zip, and a zip without any recognised entry, both just close the
        // screen.
        assertTrue(open("junk.ats", junk).isFinishing());
        assertTrue(open("z.ats", zip("z.ats", "readme.txt", "hi")).isFinishing());
    }

    @Test
    public void packWithBadMetaIsNotInstalled() throws Exception {
        // A meta name with "../" gives the "Meta error" toast and leaves PACKS_DIR empty.
        open("p.atp", zip("p.atp", "manifest.xml", "<pack/>", "meta.txt", "name=../up\n"));
        assertEquals("Meta error", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(StickmanApp.PACKS_DIR).list().length);
    }

    @Test
    public void encryptedPackIsUnpackedWithItsPassword() throws Exception {
        File meta = tmp("meta.txt");
        FileOutputStream out = new FileOutputStream(meta);
        out.write("name=secret\nversion=1\n".getBytes());
        out.close();
        ZipParameters p = new ZipParameters();
        // The archive uses standard zip encryption. processEncryptedPack() is called directly with
        // the password, without going through the content resolver.
        p.setEncryptFiles(true);
        p.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        File arch = tmp("secret.atp");
        ZipFile zf = new ZipFile(arch, "pw".toCharArray());
        zf.addFile(meta, p);
        zf.close();
        EntryActivity.processEncryptedPack(arch, "pw");
        assertTrue(new File(StickmanApp.PACKS_DIR, "secret/meta.txt").exists());
    }
}
