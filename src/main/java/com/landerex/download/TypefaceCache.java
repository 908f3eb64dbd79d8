/*
 * Caches Typefaces by asset name, so each font file is read from assets at most once per process.
 */
package com.landerex.download;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache {
    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

    public static Typeface loadTypeface(Context context, String assetName) {
        // The check and the load run under the map's lock, so two callers cannot both create the
        // same font. A failed load returns null and stores nothing, so the next call tries again.
        synchronized (typefaceCache) {
            if (!typefaceCache.containsKey(assetName)) {
                try {
                    Typeface t = Typeface.createFromAsset(context.getAssets(), assetName);
                    typefaceCache.put(assetName, t);
                } catch (Exception e) {
                    return null;
                }
            }
            return typefaceCache.get(assetName);
        }
    }
}
