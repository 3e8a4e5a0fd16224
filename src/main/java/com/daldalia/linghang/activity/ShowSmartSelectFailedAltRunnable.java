/*
 * Shows the smart selection failure text on the UI thread when no candidate list was produced.
 */
package com.daldalia.linghang.activity;

//Smart select failed - alternate
class ShowSmartSelectFailedAltRunnable implements Runnable {

    final SmartSelectRunnable outer;

    ShowSmartSelectFailedAltRunnable(SmartSelectRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.mainFragment.connectStateText.setText("无法智能选择线路，请稍后再试");
    }
}
