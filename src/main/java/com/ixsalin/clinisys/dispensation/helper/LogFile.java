/*
 * Appends lines of the form "title : text" to dispensation.log. The file lives in the app's
 * external files directory, or in internal storage when that is unavailable. A separate helper
 * asks for the write-storage permission.
 */
package com.ixsalin.clinisys.dispensation.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The app's log file on the device, one line per event or error.
 */
public class LogFile {

    public static final String FILE_NAME = "dispensation.log";
    /**
     * Request code sent with the permission request, to be matched in the activity's result
     * callback.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    public static void verifyStoragePermissions(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Only asks. The answer arrives later in the activity's callback, so this call returns
            // before the user decides.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
        }
    }

    public static File getFile(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not mounted, hence the fallback
        // to getFilesDir.
        return new File(dir != null ? dir : context.getFilesDir(), FILE_NAME);
    }

    public static void appendLog(Context context, String title, String text) {
        // Append mode keeps the earlier lines. try-with-resources closes the writer even when the
        // write fails.
        try (FileWriter writer = new FileWriter(getFile(context), true)) {
            writer.append(title).append(" : ").append(text).append("\n");
        } catch (IOException e) {
            MessageLog.CatchMessage(new Exception().getStackTrace(), e);
        }
    }
}
