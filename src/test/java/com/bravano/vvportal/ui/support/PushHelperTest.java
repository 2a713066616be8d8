/*
 * Tests PushHelper.loadCachedThumbnail, which should look in the app's memory cache first, then in
 * a cache-folder file named by the same CacheKeyUtil key, and give null for an empty or uncached
 * URL. A 300 by 200 source comes back 100 by 100, and a 50 by 80 one comes back 100 wide.
 */
package com.bravano.vvportal.ui.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.util.CacheKeyUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushHelperTest {

    @Test
    public void thumbnailComesFromMemoryCache() {
        // The key must come from CacheKeyUtil.getKey, the same key the lookup uses for this URL.
        VVPApplication.app.memoryCache.put(CacheKeyUtil.getKey("http://img/a.png"), Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));

        Bitmap thumb = PushHelper.loadCachedThumbnail("http://img/a.png");

        assertEquals(100, thumb.getWidth());
        assertEquals(100, thumb.getHeight());
    }

    @Test
    public void thumbnailFallsBackToDiskCache() throws Exception {
        // The file name is the cache key, and the bitmap is written as PNG so it can be decoded
        // again.
        File file = new File(VVPApplication.app.getCacheDir(), CacheKeyUtil.getKey("http://img/b.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(50, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals(100, PushHelper.loadCachedThumbnail("http://img/b.png").getWidth());
    }

    @Test
    public void noThumbnailForEmptyUrlOrUncachedImage() {
        assertNull(PushHelper.loadCachedThumbnail(""));
        assertNull(PushHelper.loadCachedThumbnail("http://img/none.png"));
    }

    @Test
    public void xgAccessIsNotConfiguredWhileKeysAreMinusOne() {
        assertFalse(PushHelper.isXgAccessConfigured());
    }
}
