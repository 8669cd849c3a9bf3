/*
 * Imports the file the app was opened with. The data URI is copied to a temporary file, the
 * archive's entries decide what kind of content it is, and the matching handler installs it into
 * the app's storage. getType checks for an item, then a pack, then a saved scene, then a
 * background, and the first match wins. Items and saved scenes get destination names that must
 * resolve to direct children of their target directory, and a preview screen then opens. The pack
 * helpers are static, so they report through the application instance rather than this activity.
 */
package ru.prinoto.stickman;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.appcompat.R;
import android.util.Log;
import android.widget.Toast;

import com.zalivka.commons.utils.FileUtils;
import com.zalivka.commons.utils.IOUtils;
import com.zalivka.commons.utils.UIUtils;
import com.zalivka.commons.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Set;

import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.SceneMetadata;

public class EntryActivity extends Activity {

    /**
     * getType returns ERROR when it finds no known entry, and onCreate then just finishes.
     */
    public static enum TYPE {
        ERROR, ITEM, SAVED, PACK, BG
    }

    private static final String TAG = "EntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();

        if (uri == null) {
            finish();
        } else {
            try {
                // The content is first copied to "~temp", after deleting any leftover copy, so the
                // zip helpers can work on a plain file path; both streams are closed even if the
                // copy fails.
                InputStream is = getContentResolver().openInputStream(uri);
                File tempFile = new File(StickmanApp.INTERNAL_UTIL, "~temp");
                tempFile.delete();
                tempFile.createNewFile();
                FileOutputStream out = new FileOutputStream(tempFile);
                try {
                    IOUtils.copyLarge(is, out);
                } finally {
                    IOUtils.closeQuietly(is);
                    IOUtils.closeQuietly(out);
                }

                switch (getType(tempFile)) {
                case SAVED:
                    processSaved(tempFile);
                    UIUtils.niceToast(StickmanApp.sInstance, R.string.scene_imported, Toast.LENGTH_LONG);
                    break;
                case ITEM:
                    processItem(tempFile);
                    UIUtils.niceToast(StickmanApp.sInstance, R.string.item_imported, Toast.LENGTH_LONG);
                    break;
                case PACK:
                    processPack(tempFile);
                    break;
                case BG:
                    processBg(tempFile);
                    UIUtils.niceToast(StickmanApp.sInstance, R.string.bg_imported, Toast.LENGTH_LONG);
                    break;
                default:
                    finish();
                    break;
                }

            } catch (Exception e) {
                // Any failure while copying, classifying or installing ends in an error toast and
                // the activity finishing.
                e.printStackTrace();
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                finish();
            }

        }
    }

    private void processBg(File tempFile) throws IOException {
        // Named after the shared file, not the temp copy (which would make every background "~temp").
        String name = new File(getIntent().getData().getLastPathSegment()).getName().replace(".atb", "");
        // For a shared file named forest.atb, the copy is forest.zip in the custom background
        // directory.
        File dst = new File(StickmanApp.CUSTOM_BG_DIR, name + ".zip");
        FileUtils.copyFile(tempFile, dst, true);
        Toast.makeText(this, "background has been saved", Toast.LENGTH_SHORT).show();
    }

    public static void processPack(File tempFile) throws Exception {
        ExternalPack.PackMeta meta = ExternalPack.PackMeta.extractFromPack(tempFile.getAbsolutePath());

        // A missing meta or the "<error>" system name stops the install before anything is
        // unpacked.
        if (meta == null || "<error>".equals(meta.mSysName)) {
            Toast.makeText(StickmanApp.sInstance, "Meta error", Toast.LENGTH_SHORT).show();
            return;
        }

        ExternalPack.unpackExternal(tempFile, meta.mSysName);
        ExternalPack.onNewPackInstalled(meta);
    }

    public static void processEncryptedPack(File arch, String password) throws Exception {
        // meta.txt is extracted with the password into the internal utility directory first,
        // because the system name it holds decides where the rest of the archive is unpacked.
        File metaFile = ZipUtils.unpackEncrypted(arch.getAbsolutePath(), "meta.txt", StickmanApp.INTERNAL_UTIL, password);
        ExternalPack.PackMeta meta = ExternalPack.PackMeta.getFromFile(metaFile.getAbsolutePath());        
        if (meta == null) {
            throw new IllegalStateException("Cannot read meta");
        }
        Log.d(TAG, "Got enc meta " + meta.toString());
        ExternalPack.unpackEncryptedExternal(arch, meta.mSysName, password);
        ExternalPack.onNewPackInstalled(meta);
    }

    private void processItem(File tempFile) throws IOException {
        String realname = getName(tempFile.getAbsolutePath());

        File dest = new File(StickmanApp.getCustomItemsDir(), realname + ".ati");
        // The name comes from inside the archive, so the destination is rejected unless its
        // canonical parent is the items directory; a name such as "../x" fails here.
        if (!isDirectChild(new File(StickmanApp.getCustomItemsDir(), ""), dest)) {
            throw new IOException("Invalid item name");
        }
        FileUtils.copyFile(tempFile, dest, true);
        tempFile.delete();

        // The custom pack is refreshed before the preview opens, so the new item can be found by
        // its name.
        Manifest.getInstance().updateCustomPack();

        Intent i = new Intent(this, ItemPreview.class);
        i.putExtra("item", realname);

        startActivity(i);

        finish();
    }

    /**
     * Returns the base name of a .name entry in the archive, for example "hero" for hero.name.
     * With several such entries it uses whichever the set yields first. With none it falls back to
     * the file name up to its first dot, and it returns "<error>" if the archive cannot be read.
     */
    public static String getName(String path) {
        Set<String> names;
        try {
            names = ZipUtils.findWithExtension(path, ".name");
        } catch (IOException e) {
            e.printStackTrace();
            return "<error>";
        }

        if (names.size() == 0) { // no .name entry, fall back to the file name
            String filename = new File(path).getName();
            return filename.split("\\.")[0];
        }

        return names.iterator().next().replace(".name", "");
    }

    private void processSaved(File tempFile) throws IOException {
        String path = tempFile.getAbsolutePath();

        // A random integer, possibly negative, is the default scene name; a non-null name from
        // metadata.txt replaces it.
        String sceneName = "" + new Random().nextInt();

        // try using metadata
        if (ZipUtils.hasFile(path, "metadata.txt")) {
            ByteArrayOutputStream mbos = ZipUtils.fetchFileAsByteArray(path, "metadata.txt");
            String smeta = new String(mbos.toByteArray());
            Log.d("Read metadata", smeta);
            SceneMetadata metadata = SceneMetadata.create(smeta);
            if (metadata.mName != null) {
                sceneName = metadata.mName;
            }
        }

        File dest = new File(StickmanApp.SAVED_DIR, sceneName + ".ats");
        // If the metadata name would land outside the saved directory, a fresh random name is used
        // instead of failing the import.
        if (!isDirectChild(new File(StickmanApp.SAVED_DIR, ""), dest)) {
            dest = new File(StickmanApp.SAVED_DIR, new Random().nextInt() + ".ats");
        }
        FileUtils.copyFile(tempFile, dest, true);
        tempFile.delete();

        Intent i = new Intent(this, FullPreviewOld.class);
        i.putExtra("full_path", dest.getAbsolutePath());

        startActivity(i);
    }

    /**
     * Both paths are made canonical, so ".." segments and symbolic links are resolved before the
     * parents are compared; a file with no parent never counts.
     */
    private static boolean isDirectChild(File dir, File file) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }

    /**
     * The checks run in a fixed order, so an archive holding both a .name entry and manifest.xml
     * is treated as an item, not a pack.
     */
    private TYPE getType(File file) throws IOException {
        boolean hasName = !ZipUtils.findWithExtension(file.getAbsolutePath(), ".name").isEmpty();
        if (hasName || ZipUtils.hasFile(file.getAbsolutePath(), "assets.xml")) {
            return TYPE.ITEM;
        }

        if (ZipUtils.hasFile(file.getAbsolutePath(), "manifest.xml")) {
            return TYPE.PACK;
        }

        if (ZipUtils.hasFile(file.getAbsolutePath(), "model.xml")) {
            return TYPE.SAVED;
        }

        if (ZipUtils.hasFile(file.getAbsolutePath(), "bg.svg") || ZipUtils.hasFile(file.getAbsolutePath(), "bg.jpg")) {
            return TYPE.BG;
        }

        return TYPE.ERROR;
    }
}
