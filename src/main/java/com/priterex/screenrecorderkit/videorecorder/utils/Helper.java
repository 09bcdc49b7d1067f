package com.priterex.screenrecorderkit.videorecorder.utils;

import android.content.Context;
import android.provider.MediaStore;

import java.io.File;

public class Helper {

    public static int getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Creates the folders the path needs, so the recorder can open the file.
     */
    public static void makePathValid(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    /**
     * Removes the file's MediaStore row, then the file.
     */
    public static void deleteFileFromMediaStore(Context context, File file) {
        context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
        if (file.exists()) {
            file.delete();
        }
    }
}
