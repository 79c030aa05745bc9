/*
 * Installs a 10 MiB HttpResponseCache in an "http" folder under the cache directory and writes its
 * pending entries to disk. A failed install is logged and nothing else happens. flushCache does
 * nothing if no cache is installed.
 */
package com.dorrirex.azscore.network;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Installs and flushes the app's HTTP response cache, kept in the app's cache folder.
 */
public final class HttpCache {

    private static final String TAG = HttpCache.class.getSimpleName();
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. This is the largest size the cache may reach on disk.
     */
    private static final long CACHE_SIZE = 10 * 1024 * 1024;

    private HttpCache() {
    }

    public static void installCache(Context context) {
        try {
            HttpResponseCache.install(new File(context.getCacheDir(), "http"), CACHE_SIZE);
        } catch (IOException e) {
            // Requests still work after a failed install, but they go without a response cache.
            Log.i(TAG, "HTTP response cache installation failed", e);
        }
    }

    public static void flushCache() {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
    }
}
