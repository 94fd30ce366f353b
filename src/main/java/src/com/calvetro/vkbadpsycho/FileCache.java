/*
 * Derives every name from url.hashCode() alone, so a negative hash gives a name starting with a
 * minus sign and URLs with equal hashes share one file; the cache dir is read once, at
 * construction.
 */
package com.calvetro.vkbadpsycho;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Photo files in the app's cache dir, and photos bundled as assets. Both are named by the decimal
 * hash code of the photo's URL.
 */
class FileCache {
    final Context context;

    File cacheDir;

    FileCache(Context context) {
        this.context = context;
        cacheDir = context.getCacheDir();
    }

    File getFile(String url) {
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }

    boolean isInAssets(String url) {
        try {
            // Lists the asset root again on each call; a failed listing counts as not present.
            return Arrays.asList(context.getAssets().list("")).contains(String.valueOf(url.hashCode()));
        } catch (IOException e) {
            return false;
        }
    }
}
