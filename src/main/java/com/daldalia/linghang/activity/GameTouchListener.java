/*
 * Blocks touches on the game page while the main fragment is connected, so the page stays
 * untouchable until the user disconnects.
 */
package com.daldalia.linghang.activity;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

class GameTouchListener implements View.OnTouchListener {

    final WebViewSetupRunnable setup;

    GameTouchListener(WebViewSetupRunnable setup) {
        this.setup = setup;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (setup.mainFragment.connected) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                Toast.makeText(setup.mainFragment.getContext(), "请先断开连接后再操作", Toast.LENGTH_SHORT).show();
            }
            // Returning true consumes every event of the gesture. The toast is only shown on
            // ACTION_DOWN, so one tap shows it once.
            return true;
        }
        return false;
    }
}
