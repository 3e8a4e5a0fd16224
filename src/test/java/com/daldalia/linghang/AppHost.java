package com.daldalia.linghang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;


import com.daldalia.linghang.activity.ActiveLineHolder;
import com.daldalia.linghang.activity.MainActivity;
import com.daldalia.linghang.util.NetUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.SampleAccount;
import de.blinkt.openvpn.core.OpenVPNService;

/**
 * Does the host's part for tests and the launcher: starts the backend stand-in, saves the sample
 * account and lines that sign-in would leave, runs the VPN service the app binds and starts, and
 * starts MainActivity.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final BackendServer backend = new BackendServer();
    public final int vpnPort;
    private MainActivity main;
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    private final ServiceController<OpenVPNService> vpnService = Robolectric.buildService(OpenVPNService.class).create();

    public AppHost() throws Exception {
        // A new process starts with no active line; tests share one class loader.
        ActiveLineHolder.activeLine = null;
        NetUtil.setAutoLineName(null);
        String host = backend.start();
        vpnPort = backend.listenVpn(0);
        SampleAccount.seed(backend);
        SampleAccount.save(app, host, vpnPort);
        reload();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), vpnService.get().onBind(null));
    }

    /** Stores one more setting (as sign-in or the settings screen would) before the app reads it. */
    public AppHost set(String key, Object value) {
        android.content.SharedPreferences.Editor editor = app.getSharedPreferences("linghang", 0).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.commit();
        reload();
        return this;
    }

    /** The app reads its stored account and settings when it starts; here they were stored after. */
    private void reload() {
        ((AppController) app).reloadUserInfo();
        ((AppController) app).loadSettings();
    }

    public ActivityController<MainActivity> startMain() {
        return startMain(new Intent(app, MainActivity.class));
    }

    /** Starts the main screen with the extras an opener (sign-in) passes. */
    public ActivityController<MainActivity> startMain(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        started.add(controller);
        pump();
        return controller;
    }

    /** Runs what is due on the main thread and the services the app started; the user grants VPN permission. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = main == null ? null : shadowOf(main).peekNextStartedActivityForResult();
        if (asked != null && asked.intent.getAction() == null && asked.intent.getComponent() == null) {
            shadowOf(main).getNextStartedActivityForResult();
            shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists bind intents among started services; binding runs no start command.
            if (OpenVPNService.class.getName().equals(started.getComponent().getClassName())
                    && !"de.blinkt.openvpn.START_SERVICE".equals(started.getAction())) {
                vpnService.withIntent(started).startCommand(0, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds; false when it still fails after the time given. */
    public boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        pump();
        return condition.getAsBoolean();
    }

    /** Ends the screens, so that their threads stop with them, then the VPN service and the backend. */
    public void stop() {
        for (ActivityController<MainActivity> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        vpnService.destroy();
        backend.stop();
    }
}
