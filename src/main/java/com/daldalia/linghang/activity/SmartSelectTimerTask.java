/*
 * Applies the smart selection once the pings are done. It looks up the winning line by name and
 * checks that it has an area or name. It then updates the label, NetUtil's current line and the
 * app controller's saved selection. If no ping succeeded, or smartTimedOut is set, nothing
 * changes.
 */
package com.daldalia.linghang.activity;

import android.text.TextUtils;

import com.daldalia.linghang.db.LinesDatabaseHelper;
import com.daldalia.linghang.util.NetUtil;

import java.util.TimerTask;

//Applies the fastest line found by the smart select
class SmartSelectTimerTask extends TimerTask {

    final SmartSelectRunnable outer;

    SmartSelectTimerTask(SmartSelectRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // The timer has this one task: its thread ends once the task is done.
        outer.mTimer.cancel();
        // An empty smartLineName means no ping returned an "ms" result, so nothing is applied.
        if (!TextUtils.isEmpty(outer.mainFragment.smartLineName)) {
            if (!outer.mainFragment.smartTimedOut) {
                MainFragment.lineDb = new LinesDatabaseHelper(outer.mainFragment.getContext());
                // The lookup is done with the line name chosen by the pings.
                outer.mainFragment.selectedLine = MainFragment.lineDb.findServerByHost(outer.mainFragment.smartLineName);
                if (outer.mainFragment.selectedLine != null) {
                    // Only a line missing both area and name counts as no line; either one is
                    // enough to apply it.
                    if (TextUtils.isEmpty(outer.mainFragment.selectedLine.getArea()) && TextUtils.isEmpty(outer.mainFragment.selectedLine.getName())) {
                        outer.mainFragment.getActivity().runOnUiThread(new ShowNoLineSelectedAltRunnable(this));
                        NetUtil.setCurrentLineName(null);
                    } else {
                        outer.mainFragment.getActivity().runOnUiThread(new ShowSmartSelectDoneRunnable(this));
                        // The line's type is used as its id for both NetUtil and the saved
                        // settings.
                        NetUtil.setCurrentLineName(outer.mainFragment.selectedLine.getName());
                        NetUtil.setCurrentLineId(outer.mainFragment.selectedLine.getType());
                        outer.appController.setSelectedLineName(outer.mainFragment.selectedLine.getName());
                        outer.appController.setSelectedLineId(outer.mainFragment.selectedLine.getType());
                        // Set only on this success path. The other paths leave lineSelected as it
                        // was.
                        outer.mainFragment.lineSelected = true;
                    }
                } else {
                    // No stored line matches the name, so the current line in NetUtil is cleared
                    // and the label shows no line.
                    outer.mainFragment.getActivity().runOnUiThread(new ShowNoLineSelectedRunnable(this));
                    NetUtil.setCurrentLineName(null);
                }
            }
        }
    }
}
