package com.daldalia.linghang;

import android.widget.TextView;

import com.daldalia.linghang.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: `mvn -B test -Dtest=AppLauncher`. Does the host's part (AppHost), opens
 * MainActivity and prints what the main screen shows. Not a test: surefire's default names leave
 * it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = host.startMain().get();
        TextView line = activity.findViewById(R.id.currentchooseline);
        host.waitFor(() -> line.getText().toString().endsWith("ms"), 5000);
        System.out.println("==== main screen ====");
        for (int id : new int[]{R.id.versioninfo, R.id.usernameinfo, R.id.currentchooseline, R.id.mainyesnoconnect,
                R.id.mainconnectstatustxt}) {
            System.out.println(((TextView) activity.findViewById(id)).getText());
        }
        System.out.println("=====================");
        host.stop();
    }
}
