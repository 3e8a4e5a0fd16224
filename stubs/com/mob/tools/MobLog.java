// Stand-in for the Mob SDK's logger: writes through android.util.Log.
package com.mob.tools;

import android.util.Log;

public class MobLog {
    private static final String TAG = "MobLog";
    private static final MobLog INSTANCE = new MobLog();

    public static MobLog getInstance() {
        return INSTANCE;
    }

    public void d(Throwable t) {
        Log.d(TAG, "", t);
    }

    public void w(Throwable t) {
        Log.w(TAG, "", t);
    }
}
