/*
 * Shows the smart selection result on the UI thread, using the line and ping text left in the main
 * fragment.
 */
package com.daldalia.linghang.activity;

//Smart select done
class ShowSmartSelectDoneRunnable implements Runnable {

    final SmartSelectTimerTask timerTask;

    ShowSmartSelectDoneRunnable(SmartSelectTimerTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void run() {
        // Skipped after the user stops. Otherwise the label reads area, arrow, name and ping, e.g.
        // "A -> B  |  23.7ms".
        if (!timerTask.outer.mainFragment.userStopped) {
            timerTask.outer.mainFragment.connectStateText.setText("已经完成智能选择");
            timerTask.outer.mainFragment.currentLineText.setText(timerTask.outer.mainFragment.selectedLine.getArea() + " -> "
                    + timerTask.outer.mainFragment.selectedLine.getName() + "  |  "
                    + timerTask.outer.mainFragment.linePing);
        }
    }
}
