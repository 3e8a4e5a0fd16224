/*
 * Chooses the fastest line automatically when the smart mode radio is checked. It fills serverList
 * from the database by country, or by country and province. It pings every candidate in parallel
 * and waits for all pings. It then schedules SmartSelectTimerTask to apply the winner. When there
 * are no candidates, selectedLine is cleared and a failure message is posted to the UI thread.
 */
package com.daldalia.linghang.activity;

import android.text.TextUtils;

import com.daldalia.linghang.AppController;
import com.daldalia.linghang.db.LinesDatabaseHelper;

import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//smart select
class SmartSelectRunnable implements Runnable {

    final MainFragment mainFragment;
    final String countryLong;
    final String countryCode;
    final String province;
    final AppController appController;
    /**
     * Set just before scheduling. SmartSelectTimerTask reads it to cancel its own timer.
     */
    Timer mTimer;

    SmartSelectRunnable(MainFragment mainFragment, String countryLong, String countryCode, String province, AppController appController) {
        this.mainFragment = mainFragment;
        this.countryLong = countryLong;
        this.countryCode = countryCode;
        this.province = province;
        this.appController = appController;
    }

    @Override
    public void run() {
        // With the smart radio unchecked, the run does nothing.
        if (mainFragment.aiRadio.isChecked()) {
            // A fresh helper replaces the static MainFragment.lineDb, which the timer task later
            // replaces again.
            MainFragment.lineDb = new LinesDatabaseHelper(mainFragment.getContext());
            //Find select lines
            String obtainCode = null;
            // A long country name is converted to a short code first. A province, when given,
            // narrows the search; without a long name the given country code is used directly.
            if (!TextUtils.isEmpty(countryLong) && countryLong != null) {
                obtainCode = MainFragment.lineDb.getCountryShortByLong(countryLong);
                if (obtainCode != null) {
                    if (!TextUtils.isEmpty(province)) {
                        // serverList is only assigned when a code is found. Otherwise the list
                        // from an earlier run, or null, is what gets pinged below.
                        mainFragment.serverList = MainFragment.lineDb.findByCountryProvince(obtainCode, province);
                    } else {
                        mainFragment.serverList = MainFragment.lineDb.findByCountry(obtainCode);
                    }
                }
            } else {
                if (!TextUtils.isEmpty(countryCode)) {
                    obtainCode = countryCode;
                    if (obtainCode != null) {
                        mainFragment.serverList = MainFragment.lineDb.findByCountry(obtainCode);
                    }
                }
            }
            //Ping every candidate line
            if (mainFragment.serverList != null) {
                if (mainFragment.serverList.size() > 0) {
                    // One thread per line, so all pings run at once. The size check above matters
                    // because a pool size of 0 throws IllegalArgumentException.
                    ExecutorService serverThreads = Executors.newFixedThreadPool(mainFragment.serverList.size());
                    for (int x = 0; x < mainFragment.serverList.size(); x++) {
                        String host = mainFragment.serverList.get(x).getServerIp();
                        // Passing x lets each result be matched to its serverList entry.
                        serverThreads.execute(new PingLineRunnable(this, host, x));
                    }
                    serverThreads.shutdown();
                    // Checks once a second until every ping task has ended. An interrupt is only
                    // logged, and waiting goes on.
                    while (true) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (serverThreads.isTerminated()) {
                            break;
                        }
                    }
                    // The result is applied 1 s later on a Timer thread, which reads smartLineName
                    // as the pings left it.
                    SmartSelectTimerTask mTimerTask = new SmartSelectTimerTask(this);
                    mTimer = new Timer();
                    mTimer.schedule(mTimerTask, 1000);
                } else {
                    // selectedLine is cleared so that later readers see no selection.
                    mainFragment.selectedLine = null;
                    // This runs off the UI thread, so the label update is posted through
                    // runOnUiThread.
                    mainFragment.getActivity().runOnUiThread(new ShowSmartSelectFailedRunnable(this));
                }
            } else {
                mainFragment.selectedLine = null;
                mainFragment.getActivity().runOnUiThread(new ShowSmartSelectFailedAltRunnable(this));
            }
        }
    }
}
