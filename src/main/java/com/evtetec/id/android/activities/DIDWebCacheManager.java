/*
 * Keeps a private web cache folder under the app's cache directory and prunes it. setCache makes
 * sure the folder exists and recursively deletes anything older than one minute. Only when at
 * least one file was removed does it create a throwaway WebView, point its app cache at the same
 * folder and clear WebView's cache. getCacheBaseDir is the one place the folder path is built, and
 * DIDWebView uses it for its own app cache path, so both work on the same location.
 */
package com.evtetec.id.android.activities;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evtetec.id.android.DIDLogger;
import com.evtetec.id.android.processor.DIDInternalElement;

import java.io.File;
import java.util.Date;

@DIDInternalElement
public class DIDWebCacheManager {
    /**
     * Read by DIDWebView, which applies it as the app cache limit only below API 18.
     */
    public static final long CACHE_MAX_SIZE = 5 * 1024 * 1024; // 5 MB
    private static final long CACHE_TTL = 60L * 1000; // 1 Minute
    private static final String DID_CACHE_DIR = "/DisneyID";
    private static final String TAG = DIDWebCacheManager.class.getSimpleName();

    protected static void setCache(Context context) {
        if (context == null) {
            return;
        }

        File cacheDir = new File(getCacheBaseDir(context));
        if (createCacheDirectory(cacheDir)) {
            // Example: with the 60000 ms TTL, a file last modified 90 s ago is deleted and
            // counted, while one modified 30 s ago is kept.
            int numDeletedFiles = clearCacheFolder(cacheDir, CACHE_TTL);
            if (numDeletedFiles > 0) {
                // Any failure while building or clearing the temporary WebView is logged and
                // swallowed, so setCache never throws to its caller.
                try {
                    WebView webView = new WebView(context);
                    WebSettings ws = webView.getSettings();
                    ws.setAppCacheEnabled(true);
                    ws.setAppCachePath(getCacheBaseDir(context));
                    webView.clearCache(true);
                    // The temporary view is never attached, so it is destroyed right after use.
                    webView.destroy();
                } catch (Exception ex) {
                    DIDLogger.logException(TAG, ex);
                }
            }
        }
    }

    @DIDInternalElement
    public static String getCacheBaseDir(Context context) {
        return context.getApplicationContext().getCacheDir().getAbsolutePath() + DID_CACHE_DIR;
    }

    private static boolean createCacheDirectory(File cacheDir) {
        // False means the folder is missing and could not be created, and setCache then does
        // nothing.
        return cacheDir.exists() || cacheDir.mkdirs();
    }

    private static int clearCacheFolder(final File dir, final long ttl) {
        int deletedFiles = 0;

        if (dir != null && dir.isDirectory()) {
            try {
                // Cutoff time: any entry whose lastModified is before this is expired.
                long ttlMod = new Date().getTime() - ttl;
                for (File child : dir.listFiles()) {

                    // Recursing first empties a subfolder before the folder itself is tried;
                    // File.delete fails on a non-empty directory, so such a folder stays and is
                    // not counted.
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child, ttl);
                    }

                    if ((child.lastModified() < ttlMod) && child.delete()) {
                        deletedFiles++;
                    }
                }
            } catch (Exception e) {
                DIDLogger.logException(TAG, e);
            }

        }

        return deletedFiles;
    }
}
