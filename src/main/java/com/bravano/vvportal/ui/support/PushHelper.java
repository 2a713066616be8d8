/*
 * Helpers used around push setup. loadCachedThumbnail reads a bitmap from the app's memory or disk
 * cache and shrinks it to a thumbnail, and the remaining methods report whether push keys hold
 * real values.
 */
package com.bravano.vvportal.ui.support;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.Tourism.aNKsMR4.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.util.CacheKeyUtil;

public class PushHelper {

    // --- Static helper methods ---

    public static Bitmap loadCachedThumbnail(String url) {
        // Looks in the memory cache first and in the disk cache only on a miss, then scales the
        // hit to 100x100 with filtering. It returns null for an empty url or when neither cache
        // holds the key.
        Bitmap thumb = null;
        if (!TextUtils.isEmpty(url)) {
            String key = CacheKeyUtil.getKey(url);
            Bitmap bitmap = VVPApplication.app.memoryCache.get(key);
            if (bitmap == null) {
                bitmap = VVPApplication.app.diskCache.get(key);
            }
            if (bitmap != null) {
                thumb = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
            }
        }
        return thumb;
    }

    // The following checks compare build-time placeholder values; "-1" means not set.
    public static boolean isPushDisabled() {
        // Both operands are literals, so the result is fixed when the code is built: "-1" equals
        // itself, so this returns false.
        return !TextUtils.isEmpty("-1") && !"-1".equals("-1");
    }

    public static boolean isPushNotConfigured() {
        return !TextUtils.isEmpty("-1") && !"-1".equals("-1");
    }

    public static boolean isAppKeyUnset() {
        // Also built only from literals, so its result does not depend on anything at run time.
        return !TextUtils.isEmpty("") && !"".equals("-1");
    }

    public static boolean isXgAccessConfigured() {
        String appKey = VVPApplication.app.getString(R.string.xg_access_key);
        String accessId = VVPApplication.app.getString(R.string.xg_access_id);
        // Returns true only when both string resources are non-empty and neither of them holds the
        // "-1" marker.
        return !TextUtils.isEmpty(appKey) && !appKey.equals("-1") && !TextUtils.isEmpty(accessId) && !accessId.equals("-1");
    }
}
