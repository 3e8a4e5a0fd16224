// Stand-in for the OpenVPN client's profile manager: keeps profiles and knows which one to connect.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class k {
    private static k instance;
    /** Management of the running connection, set by the service while it runs one. */
    static volatile OpenVPNService.Management running;
    private final Map<String, d.a.a.a_2> profiles = new HashMap<>();
    private d.a.a.a_2 connected;

    public static synchronized k c(Context context) {
        if (instance == null) {
            instance = new k();
        }
        return instance;
    }

    public synchronized void a(d.a.a.a_2 profile) {
        profiles.put(profile.d, profile);
        connected = profile;
    }

    /** The profile of that name, or else the one last saved to connect. */
    synchronized d.a.a.a_2 find(String name) {
        d.a.a.a_2 profile = profiles.get(name);
        return profile != null ? profile : connected;
    }

    public static void f(Context context) {
        k manager = c(context);
        synchronized (manager) {
            manager.connected = null;
        }
        OpenVPNService.Management management = running;
        if (management != null) {
            management.a(false);
        }
    }
}
