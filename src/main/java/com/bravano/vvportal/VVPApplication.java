/*
 * Holds the process-wide services that other code reaches through the static app field: a cached
 * thread pool, a mode setting, a memory and a disk bitmap cache, server addresses read from
 * resources, a Volley request queue, and the signed-in and pending user. onCreate fills every
 * field, so code that reads app or its fields must run after the application has been created,
 * when app is still null. The disk cache only reads: it looks a bitmap up by using the cache key
 * as a file name in the cache folder.
 */
package com.bravano.vvportal;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.Tourism.aNKsMR4.R;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.bravano.vvportal.bean.User;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: the shared executor, caches, server settings, request queue and the signed-in
 * user that the helpers reach through {@link #app}.
 */
public class VVPApplication extends Application {

    /**
     * Set in onCreate; the database and download singletons compare their saved owner with it to
     * know when to build a fresh instance.
     */
    public static VVPApplication app;

    public ExecutorService executor;
    public Settings settings;
    public LruCache<String, Bitmap> memoryCache;
    public DiskCache diskCache;
    public SecretKeys secretKeys;
    private RequestQueue requestQueue;

    public User currentUser;
    public User pendingUser;
    public Bitmap pendingAvatar;
    public boolean viewerOpen;
    public int viewerBookId;

    public static class Settings {
        public int mode;
    }

    public static class SecretKeys {
        public String fileServerUrl;
        public String apiServerUrl;
    }

    /** Bitmaps stored in the app's cache folder, one file per cache key. */
    public static class DiskCache {
        private final File folder;

        DiskCache(File folder) {
            this.folder = folder;
        }

        public Bitmap get(String key) {
            File file = new File(folder, key);
            // Null for a key with no file; BitmapFactory.decodeFile also gives null when the file
            // cannot be decoded.
            return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        executor = Executors.newCachedThreadPool();
        settings = new Settings();
        settings.mode = getResources().getInteger(R.integer.app_mode);
        // The limit counts bytes because sizeOf returns each bitmap's byte count; e.g. a 512×512
        // ARGB_8888 bitmap takes 1,048,576 bytes, so four such bitmaps fill it before the least
        // recently used one is evicted.
        memoryCache = new LruCache<>(4 * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        diskCache = new DiskCache(getCacheDir());
        secretKeys = new SecretKeys();
        secretKeys.fileServerUrl = getString(R.string.file_server_url);
        secretKeys.apiServerUrl = getString(R.string.api_server_url);
        // The queue is private, so addRequest is the way requests get in.
        requestQueue = Volley.newRequestQueue(this);
    }

    public void addRequest(Request<?> request) {
        requestQueue.add(request);
    }

    /**
     * Only replaces the in-memory user; DataRecorder.saveUser is what writes a user to the
     * database.
     */
    public void updateUser(User user) {
        currentUser = user;
    }
}
