package com.daldalia.linghang.activity;

//Show no line selected
class ShowNoLineSelectedRunnable implements Runnable {

    final SmartSelectTimerTask timerTask;

    ShowNoLineSelectedRunnable(SmartSelectTimerTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void run() {
        // Runs on the UI thread when findServerByHost finds no line for the chosen name.
        timerTask.outer.mainFragment.currentLineText.setText("未选择线路");
    }
}
