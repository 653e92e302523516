/*
 * Decides where the app goes after launch. It first records the native library paths and the
 * results of probing them into logcat and ACRA custom data. If the game data is packaged as an
 * asset it opens SorceryActivity at once. Otherwise it removes other files from the package's OBB
 * directory and checks the expected OBB file's existence, readability and exact size. It then
 * opens SorceryActivity or PlayStoreDownloadActivity, and it finishes itself in both branches.
 */
package com.gartavio.sorcery;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;

import org.acra.ACRA;

public class BootActivity extends Activity {
    private static final String TAG = "BootActivity";

    /**
     * Each pair goes both to logcat and to ACRA custom data, so the values also appear in any
     * later crash report.
     */
    void log(String key, String value) {
        Log.i(TAG, key+"="+value);
        ACRA.getErrorReporter().putCustomData(key, value);
    }

    /**
     * Any Throwable is caught and stored as dlopen_error, so a failed lookup or native load does
     * not stop the launch that follows in onStart.
     */
    void sanityChecks() {
        try {
            ActivityInfo ai = getPackageManager().getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);
            String libDir = ai.applicationInfo.nativeLibraryDir;
            // mapLibraryName adds the platform prefix and suffix, giving
            // "libcom.gartavio.sorcery1.so" on Android.
            String libName = System.mapLibraryName("com.gartavio.sorcery1"); /* TODO should not be hardcoded */

            log("libDir", libDir);
            log("libName", libName);

            // Two candidate paths are probed: a fixed one under /data/data and one built from the
            // reported nativeLibraryDir. The report then shows which location can be opened.
            String lib1 = "/data/data/" + "com.gartavio.sorcery1" + "/lib/lib"+"com.gartavio.sorcery1"+".so";
            String lib2 = libDir + "/" + libName;

            log("dlopen_lib1", DaveDlopenHack.dlopentest(lib1));
            log("dlopen_lib2", DaveDlopenHack.dlopentest(lib2));
        }
        catch (Throwable t) {
            log("dlopen_error", t.getMessage());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        sanityChecks();
        if (Obb.isEmbedded(this)) {
            Log.i(TAG, "OBB is embedded in the APK, great");
            startActivity(new Intent(this, SorceryActivity.class));
            finish();
        }
        else {
            // Delete any OBB files that aren't the one we need.
            File[] files = getSorceryObbDir().listFiles();
            if (files != null) {
                for (File file : files) {
                    // Every entry whose name differs from the current expected name is deleted,
                    // for example an OBB left over from an older version number.
                    if (!file.getName().equals(Obb.filename(this))) {
                        Log.i(TAG, "Deleting old .obb file: " + file.getAbsolutePath());
                        tryToBloodyDelete(file);
                    }
                }
            }

            // Is the OBB file ready to go?
            boolean success = false;
            // The checks run in order, and only the first failing one applies. A missing file is
            // left alone, while an unreadable file or one of the wrong size is deleted so the
            // download activity starts again.
            File obbFile = getSorceryObbFile();
            if (!obbFile.exists()) {
                Log.i(TAG, "OBB file doesn't exist.");
            }
            else if (!obbFile.canRead()) {
                Log.w(TAG, "OBB file exists but isn't readable!");
                tryToBloodyDelete(obbFile);
            }
            else if (obbFile.length() != Obb.size(this)) {
                Log.w(TAG, "OBB has the right name but the wrong size.");
                tryToBloodyDelete(obbFile);
            }
            else {
                success = true;
            }

            if (success) {
                startActivity(new Intent(this, SorceryActivity.class));
            }
            else {
                startActivity(new Intent(this, PlayStoreDownloadActivity.class));
            }
            finish();
        }
    }

    /**
     * Resolves to <external storage>/Android/obb/<package name>.
     */
    File getSorceryObbDir() {
        File dir = Environment.getExternalStorageDirectory();
        dir = new File(dir, "Android/obb");
        dir = new File(dir, getPackageName());
        return dir;
    }

    File getSorceryObbFile() {
        return new File(getSorceryObbDir(), Obb.filename(this));
    }

    StorageManager getStorageManager() {
        return (StorageManager)getSystemService(STORAGE_SERVICE);
    }

    /**
     * Renames the file to its name plus the current milliseconds, then deletes both the renamed
     * path and the original path. The original delete still runs if the rename failed. No return
     * value is checked, so the caller learns nothing about whether the file is gone.
     */
    void tryToBloodyDelete(File file) {
        Log.i(TAG, "Attempting to delete file: " + file.getAbsolutePath());

        File parentFile = file.getParentFile();
        String newName = file.getName() + Long.toString(System.currentTimeMillis());
        File renamed = new File(parentFile, newName);

        file.renameTo(renamed);
        renamed.delete();
        file.delete();
    }
}
