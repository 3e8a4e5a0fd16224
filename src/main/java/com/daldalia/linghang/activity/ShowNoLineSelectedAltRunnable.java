/*
 * Sets the current line label to the no-line text on the UI thread. This is used when the line
 * found has neither area nor name.
 */
package com.daldalia.linghang.activity;

//Show no line selected - alternate
class ShowNoLineSelectedAltRunnable implements Runnable {

    final SmartSelectTimerTask timerTask;

    ShowNoLineSelectedAltRunnable(SmartSelectTimerTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void run() {
        timerTask.outer.mainFragment.currentLineText.setText("未选择线路");
    }
}
