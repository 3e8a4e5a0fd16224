// Stand-in for the OpenVPN client's launcher: starts the service for a profile.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

public class m {
    static final String EXTRA_PROFILE_NAME = "de.blinkt.openvpn.PROFILE_NAME";

    public static void a(d.a.a.a_2 profile, Context ctx) {
        Intent intent = new Intent(ctx, OpenVPNService.class);
        intent.putExtra(EXTRA_PROFILE_NAME, profile.d);
        ctx.startService(intent);
    }
}
