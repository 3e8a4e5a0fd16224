// Stand-in for what sign-in (not rebuilt) leaves behind: a sample account stored in the app's
// settings and a few sample lines on loopback hosts, plus the same account on the backend stand-in.
package backend;

import android.content.Context;

import com.daldalia.linghang.db.LinesDatabaseHelper;

import java.util.Arrays;

public class SampleAccount {
    public static final String USER_ID = "10001";
    public static final String PASSWORD = "sample-pass";

    /** The account on the backend: unpaid, one session, its game routed to Shanghai lines. */
    public static void seed(BackendServer backend) {
        backend.addAccount(USER_ID, PASSWORD, 1);
        backend.setRoute(USER_ID, "CN", "示例游戏", "华东一区", "华东", "中国", "上海");
    }

    /** Stores the unpaid account, points the app's domains at the backend and imports the lines. */
    public static void save(Context context, String backendHost, int vpnPort) {
        context.getSharedPreferences("linghang", Context.MODE_PRIVATE).edit()
                .putString("userId", USER_ID)
                .putString("userPassword", PASSWORD)
                .putString("localIp", "10.8.0.2")
                .putString("accountStatus", "1")
                .putString("accountInfo", "剩余时间: 0天")
                .putString("latestVersion", "1.0.0")
                .putString("sysDomain", backendHost)
                .putString("webDomain", backendHost)
                .putString("web2Domain", backendHost)
                .putString("ipQueryHost", backendHost)
                .putString("selectedLineName", "sh-01")
                .commit();
        LinesDatabaseHelper db = new LinesDatabaseHelper(context);
        db.importServers(Arrays.asList(
                "中国,CN,华东,1,上海,上海,sh-01,1,127.0.0.1," + vpnPort + ",100,1,sh,1,1,base",
                "中国,CN,华东,2,上海,上海,sh-02,2,localhost," + vpnPort + ",100,1,sh,1,1,base",
                "中国,CN,华东,3,上海,上海,sh-auto,3,127.0.0.1," + vpnPort + ",100,2,sh|01,1,1,base",
                "中国,CN,华南,4,广东,广州,gz-01,4,127.0.0.1," + vpnPort + ",100,1,gz,2,1,base"));
        db.importConfigs(Arrays.asList("1,base,dev tun"));
        db.importMyLasts(Arrays.asList(
                "中国,CN,华东,1,上海,上海,sh-01,1,127.0.0.1," + vpnPort + ",100,1,sh,1,1,base"));
    }
}
