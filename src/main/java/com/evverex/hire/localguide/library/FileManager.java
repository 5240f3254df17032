package com.evverex.hire.localguide.library;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.evverex.hire.localguide.MyApplication;

import java.io.File;
import java.io.IOException;

/**
 * JSON files kept under the app's cache folder. Paths are relative to it, e.g.
 * "messages/sendersIdMessages"; parent folders are created on write.
 */
public class FileManager {
    private static final String TAG = "FileManager";

    private static File getFileInCache(String path) {
        return new File(MyApplication.getAppContext().getCacheDir(), path);
    }

    /**
     * A null node deletes the file, so a later read of that path gives null.
     */
    public static void writeJsonToFileInCache(JsonNode node, String path) {
        File file = getFileInCache(path);
        if (node == null) {
            if (file.exists() && !file.delete()) {
                Log.d(TAG, "cannot delete " + file.getAbsolutePath());
            }
            return;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            Constants.objectMapper.writeValue(file, node);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is absent, empty or not valid JSON.
     */
    public static JsonNode readJsonFromFileInCache(String path) {
        File file = getFileInCache(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            JsonNode node = Constants.objectMapper.readTree(file);
            // An empty file reads as a missing node.
            if (node == null || node.isMissingNode()) {
                return null;
            }
            return node;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes the files in that folder of the cache (e.g. "messages/"); the folder itself stays.
     */
    public static void emptyDir(String dir) {
        File[] files = getFileInCache(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && !file.delete()) {
                Log.d(TAG, "cannot delete " + file.getAbsolutePath());
            }
        }
    }
}
