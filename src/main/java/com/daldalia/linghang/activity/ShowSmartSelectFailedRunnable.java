/*
 * Shows the smart selection failure text on the UI thread when the candidate list is empty.
 */
package com.daldalia.linghang.activity;

//Smart select failed
class ShowSmartSelectFailedRunnable implements Runnable {

    final SmartSelectRunnable outer;

    ShowSmartSelectFailedRunnable(SmartSelectRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.mainFragment.connectStateText.setText("无法智能选择线路，请稍后再试");
    }
}
