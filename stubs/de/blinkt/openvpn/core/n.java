// Stand-in for the OpenVPN client's status holder: current state, level and tunnel addresses.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class n {
    private static final String TAG = "OpenVPN";
    private static final CopyOnWriteArrayList<StateListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile c_2 level;
    private static volatile String state = "";
    private static volatile String remoteAddress = "";
    private static volatile String localAddress = "";

    public enum c_2 {
        LEVEL_CONNECTED,
        LEVEL_NOTCONNECTED,
        LEVEL_START,
        LEVEL_NONETWORK,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_WAITING_FOR_USER_INPUT
    }

    interface StateListener {
        void stateChanged(String state, c_2 level);
    }

    /**
     * The resId argument is ignored here, and a(int) only writes the id to logcat, whereas the
     * client keeps the id to show a translated message.
     */
    public static void a(String state, String message, int resId, c_2 level) {
        n.state = state;
        n.level = level;
        Log.i(TAG, level + " " + state + " " + message);
        for (StateListener listener : listeners) {
            listener.stateChanged(state, level);
        }
    }

    public static void a(int resId) {
        Log.e(TAG, "error, message resource 0x" + Integer.toHexString(resId));
    }

    public static boolean c() {
        c_2 current = level;
        return current != null && current != c_2.LEVEL_NOTCONNECTED;
    }

    public static String a(Context context) {
        return remoteAddress + "," + localAddress;
    }

    static void setAddresses(String remote, String local) {
        remoteAddress = remote;
        localAddress = local;
    }

    static void addListener(StateListener listener) {
        listeners.addIfAbsent(listener);
    }

    static void removeListener(StateListener listener) {
        listeners.remove(listener);
    }
}
