/*
 * Pings one candidate host and keeps the fastest result across all candidates. The result goes
 * into shared fields of the main fragment. SmartSelectRunnable starts one instance per line in
 * serverList.
 */
package com.daldalia.linghang.activity;

import com.daldalia.linghang.net.NetExecutor;
import com.daldalia.linghang.model.PingTask;

//test each line
class PingLineRunnable implements Runnable {

    final SmartSelectRunnable outer;
    final String host;
    /**
     * Position of this host in mainFragment.serverList. It maps the result back to that line's
     * name.
     */
    final int index;

    PingLineRunnable(SmartSelectRunnable outer, String host, int index) {
        this.outer = outer;
        this.host = host;
        this.index = index;
    }

    @Override
    public void run() {
        PingTask pingTask = new PingTask(host, 3, 2, new StringBuffer());
        NetExecutor.execute(pingTask);
        String netInfo = pingTask.getResult();
        // Only results ending in "ms" count. "23.7ms" gives 23.
        if (netInfo != null && netInfo.endsWith("ms")) {
            int pingMs = (int) Double.parseDouble(netInfo.split("ms")[0]);
            // Lower wins. The name, whole-millisecond time and raw ping text are replaced together
            // only when this result is below bestPingMs.
            if (pingMs < outer.mainFragment.bestPingMs) {
                outer.mainFragment.smartLineName = outer.mainFragment.serverList.get(index).getName();
                outer.mainFragment.bestPingMs = pingMs;
                outer.mainFragment.linePing = netInfo;
            }
        }
    }
}
