/*
 * Checks the main screen apart from the connect flow itself: its labels, the smart or manual
 * choice, the line and settings shortcuts, game launch and its guards, the contact and ad views,
 * the game web page's navigation and error handling, account sign-out and the checks made before a
 * connect. Each test sets values on a fresh host, opens one or more MainActivity instances with
 * startMain, and reads views, toasts, started intents and preferences through Robolectric shadows.
 * connect() and disconnect() wait on the screen's labels, so later steps see a settled connection.
 */
package com.daldalia.linghang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.daldalia.linghang.activity.LineActivity;
import com.daldalia.linghang.activity.LoginActivity;
import com.daldalia.linghang.activity.MainActivity;
import com.daldalia.linghang.activity.MyrealnameActivity;
import com.daldalia.linghang.activity.SetActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private AppHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The same preferences file holds the values these tests read back, such as smartSelect
        // and loggedIn.
        prefs = host.app.getSharedPreferences("linghang", 0);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void openShowsVersionAccountPingedLineAndState() throws Exception {
        MainActivity a = host.startMain().get();
        assertEquals("当前版本: 1.0.0", text(a, R.id.versioninfo));
        // With the default account the remaining time reads 0 days.
        assertEquals("10001  剩余时间: 0天", text(a, R.id.usernameinfo));
        assertEquals("未连接", text(a, R.id.mainyesnoconnect));
        // The line label gains a measured ping, e.g. "中国 -> sh-01  |  8.3ms"; the 15 s wait leaves
        // time for the ping to finish.
        assertTrue(host.waitFor(() -> text(a, R.id.currentchooseline).matches("中国 -> sh-01  \\|  [\\d.]+ms"), 15000));
    }

    @Test
    public void versionLineNamesTheLatestOnlyWhenFlaggedAndDifferent() throws Exception {
        // Three cases: flag 2 with 1.1.0 against the running 1.0.0 names the latest version, flag
        // 1 hides it, and flag 2 with an equal version hides it too. Each case opens a new screen
        // so the label is built from the current settings.
        host.set("latestVersion", "1.1.0").set("updateFlag", "2");
        assertEquals("当前版本: 1.0.0 最新版本: 1.1.0", text(host.startMain().get(), R.id.versioninfo));
        host.set("updateFlag", "1");
        assertEquals("当前版本: 1.0.0", text(host.startMain().get(), R.id.versioninfo));
        host.set("latestVersion", "1.0.0").set("updateFlag", "2");
        assertEquals("当前版本: 1.0.0", text(host.startMain().get(), R.id.versioninfo));
    }

    @Test
    public void smartOrManualChoiceSwitchesTheOtherOffAndSurvivesRestart() throws Exception {
        MainActivity a = host.startMain().get();
        click(a, R.id.textaiselect);
        assertChoice(a, true);
        assertTrue(prefs.getBoolean("smartSelect", false));
        ((AppController) host.app).loadSettings();
        // loadSettings runs before each new screen, so the choice comes back from the stored
        // preferences as it would after a restart.
        MainActivity b = host.startMain().get();
        assertChoice(b, true);
        click(b, R.id.textmanselect);
        assertChoice(b, false);
        ((AppController) host.app).loadSettings();
        MainActivity c = host.startMain().get();
        assertChoice(c, false);
        // The radio button switches the choice just as its text label does.
        click(c, R.id.radioaiselect);
        assertChoice(c, true);
    }

    @Test
    public void chooseLineOpensLinesOrSwitchSettingsPage() throws Exception {
        MainActivity a = host.startMain().get();
        // With no switch mode on, the icon is arrow3 and the label opens LineActivity.
        assertEquals(R.drawable.arrow3, iconRes(a));
        click(a, R.id.currentchooseline);
        assertEquals(LineActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Each round clears timedSwitch before setting its key, so the first round has only
        // timedSwitch on and the second only autoSwitch. Either one changes the icon to time and
        // makes the layout open SetActivity at page 1.
        for (String key : new String[]{"timedSwitch", "autoSwitch"}) {
            host.set("timedSwitch", false).set(key, true);
            MainActivity b = host.startMain().get();
            assertEquals(R.drawable.time, iconRes(b));
            click(b, R.id.mainchooselinelayout);
            Intent started = shadowOf(b).getNextStartedActivity();
            assertEquals(SetActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(1, started.getIntExtra("setpage", 0));
        }
    }

    @Test
    public void launchGameAndTheGuardsWhileConnected() throws Exception {
        // Status 2 and a paid account let connect() succeed; the guards are then checked one by
        // one.
        host.set("accountStatus", "2");
        host.backend.setPaid("10001", true);
        MainActivity a = host.startMain().get();
        click(a, R.id.texttitle4);
        assertEquals("请先连接线路再启动", ShadowToast.getTextOfLatestToast());
        connect(a);
        click(a, R.id.texttitle4);
        // Connected but with no gamePackage set, the toast asks for the game to be started from
        // the phone.
        assertEquals("请从手机中启动示例游戏", ShadowToast.getTextOfLatestToast());
        host.set("gamePackage", "com.example.game");
        click(a, R.id.texttitle4);
        assertEquals("本机未安装此游戏", ShadowToast.getTextOfLatestToast());
        install("com.example.game");
        click(a, R.id.texttitle4);
        assertEquals("com.example.game", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        // Cleared so that the null check below sees only what the line click starts.
        shadowOf(a).clearNextStartedActivities();
        click(a, R.id.currentchooseline);
        assertEquals("请先断开连接后再选择线路", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Touching the game page while connected is refused as well.
        touchGamePage(a);
        assertEquals("请先断开连接后再操作", ShadowToast.getTextOfLatestToast());
        disconnect(a);
        // The route list answers without a game: connected, but no game name to start.
        host.backend.setRoute("10001", "", "", "", "", "", "");
        connect(a);
        click(a, R.id.texttitle4);
        assertEquals("网络错误，请断开后重新连接或稍后再试", ShadowToast.getTextOfLatestToast());
        disconnect(a);
    }

    @Test
    public void contactOpensQqChatOnlyWhenQqIsInstalled() throws Exception {
        MainActivity a = host.startMain().get();
        // Without the chat app's package the click only toasts and starts nothing; after install()
        // it opens an ACTION_VIEW with the mqqwpa scheme.
        click(a, R.id.maincontact);
        assertEquals("本机未安装QQ应用", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        install("com.tencent.mobileqq");
        click(a, R.id.maincontact);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("mqqwpa", chat.getData().getScheme());
    }

    @Test
    public void adPageLoadsOnResumeAndCloses() throws Exception {
        MainActivity a = host.startMain().get();
        WebView ad = a.findViewById(R.id.webViewgg);
        String url = shadowOf(ad).getLastLoadedUrl();
        // The page comes from the host's local server, whose port varies, so the test checks only
        // the prefix and the path.
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("/web/maintop"));
        click(a, R.id.closeggimg);
        assertEquals(android.view.View.GONE, ad.getVisibility());
    }

    @Test
    public void gamePageLoadsWithCheckCodeAndGuardsItsContent() throws Exception {
        MainActivity a = host.startMain().get();
        WebView web = a.findViewById(R.id.webViewgame);
        ShadowWebView page = shadowOf(web);
        String start = "http://" + ((AppController) host.app).getWebDomain() + "/web/webgame";
        assertTrue(start.startsWith("http://127.0.0.1:"));
        assertEquals(start + "?userid=10001&checkcode=4131b2", page.getLastLoadedUrl());

        WebViewClient client = page.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/a"));
        assertEquals("http://127.0.0.1/a", page.getLastLoadedUrl());
        assertEquals(start, page.getLastAdditionalHttpHeaders().get("Referer"));
        client.shouldOverrideUrlLoading(web, "https://127.0.0.1/b");
        assertEquals("http://127.0.0.1/a", page.getLastAdditionalHttpHeaders().get("Referer"));
        // A link outside http and https is handed to an ACTION_VIEW activity instead of being
        // loaded.
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://pay"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("weixin://pay", view.getDataString());

        // The titles webgame and lh count as the app's own pages and load nothing; any other
        // title, here x, replaces the page with the raw error_page resource.
        String error = new String(host.app.getResources().openRawResource(R.raw.error_page).readAllBytes(), StandardCharsets.UTF_8);
        page.getWebChromeClient().onReceivedTitle(web, "webgame");
        page.getWebChromeClient().onReceivedTitle(web, "lh");
        assertNull(page.getLastLoadDataWithBaseURL());
        page.getWebChromeClient().onReceivedTitle(web, "x");
        assertEquals(error, page.getLastLoadDataWithBaseURL().data);
        // The page is blanked first, so the next assert proves that the error below loaded the
        // error page again.
        web.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        // The proxy answers false for every boolean method, so isForMainFrame() is false and the
        // request reads as a sub-frame; even that error brings up the error page.
        WebResourceRequest subFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> m.getReturnType() == boolean.class ? false : null);
        client.onReceivedError(web, subFrame, null);
        assertEquals(error, page.getLastLoadDataWithBaseURL().data);

        // Not connected here, so touching the game page must not add a toast.
        int toasts = ShadowToast.shownToastCount();
        touchGamePage(a);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void lockedOrCancelledAccountIsSignedOut() throws Exception {
        // Each round clears both statuses and logs in again, so only the one key under test is 2.
        // Either key signs the account out: loggedIn becomes false and LoginActivity starts, with
        // the matching toast.
        String[][] cases = {{"lockStatus", "账户锁定"}, {"cancelStatus", "账户注消"}};
        for (String[] c : cases) {
            host.set("lockStatus", "").set("cancelStatus", "").set("loggedIn", true).set(c[0], "2");
            MainActivity a = host.startMain().get();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertFalse(prefs.getBoolean("loggedIn", true));
            assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void connectChecksPaymentRealNameAndLine() throws Exception {
        MainActivity a = host.startMain().get();
        // With the default account the click offers recharge, and its positive button moves the
        // pager to page 1.
        click(a, R.id.maincpv);
        clickPositive("立即充值");
        assertEquals(1, ((ViewPager) a.findViewById(R.id.mainviewpager)).getCurrentItem());

        // Paid, but real name is required and the status is 1, so the dialog leads to
        // MyrealnameActivity.
        host.set("accountStatus", "2").set("realNameRequired", "1").set("realNameStatus", "1");
        MainActivity b = host.startMain().get();
        click(b, R.id.maincpv);
        clickPositive("立即实名认证");
        assertEquals(MyrealnameActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());

        // Every check passes but no line is selected, so the click only toasts and the status
        // stays 未连接.
        host.set("realNameRequired", "").set("selectedLineName", "");
        MainActivity c = host.startMain().get();
        click(c, R.id.maincpv);
        assertEquals("请先选择线路再连接", ShadowToast.getTextOfLatestToast());
        assertEquals("未连接", text(c, R.id.mainyesnoconnect));
    }

    private void clickPositive(String label) {
        // Works on the latest dialog only; the label check makes sure it is the expected dialog
        // before clicking.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(label, button.getText().toString());
        button.performClick();
        host.pump();
    }

    private void connect(MainActivity a) throws InterruptedException {
        click(a, R.id.maincpv);
        // The local-IP label appearing within 20 s marks the connect as done.
        assertTrue(host.waitFor(() -> text(a, R.id.mainlocalipinfo).startsWith("本地IP"), 20000));
    }

    private void disconnect(MainActivity a) throws InterruptedException {
        click(a, R.id.maincpv);
        // All three conditions must hold at once, including n.c() returning false.
        assertTrue(host.waitFor(() -> "已断开".equals(text(a, R.id.mainyesnoconnect))
                && "启动加速".equals(text(a, R.id.mainconnectstatustxt)) && !de.blinkt.openvpn.core.n.c(), 10000));
    }

    private void touchGamePage(MainActivity a) {
        // A single ACTION_DOWN at (1, 1) is the touch that the screen's connected-state guard
        // reacts to in these tests.
        a.findViewById(R.id.webViewgame).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private void install(String pkg) throws Exception {
        // Besides the package, a launcher activity pkg.Main with a MAIN/LAUNCHER filter is
        // registered, so a lookup of the package's launch intent resolves to it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    private void assertChoice(MainActivity a, boolean smart) {
        assertEquals(smart, ((RadioButton) a.findViewById(R.id.radioaiselect)).isChecked());
        assertEquals(!smart, ((RadioButton) a.findViewById(R.id.radiomanselect)).isChecked());
    }

    private int iconRes(MainActivity a) {
        Drawable icon = ((ImageView) a.findViewById(R.id.mainchooselineimg)).getDrawable();
        // getCreatedFromResId returns the resource the drawable was built from, so it can be
        // compared with R.drawable ids.
        return shadowOf(icon).getCreatedFromResId();
    }

    private static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
