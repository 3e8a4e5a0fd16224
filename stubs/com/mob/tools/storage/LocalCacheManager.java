// Stand-in for the Mob SDK's local cache: a small key-value store on one SharedPreferences file.
package com.mob.tools.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalCacheManager {
    private static final String PREFS_NAME = "mob_local_cache";

    private final SharedPreferences prefs;

    private LocalCacheManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static LocalCacheManager getInstance(Context context) {
        return new LocalCacheManager(context);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }
}
