/*
 * Drives the main screen's connect button and checks what each connect path leaves behind: status
 * texts, toasts, the VPN profile the screen built, the stored recent lines and the backend's
 * session counts. Each test first sets the host's settings and backend, then calls open(), which
 * attaches a watcher that records every status-line text. It then clicks the connect view and
 * waits through the host's waitFor helper. connected() and disconnect() are the shared
 * checkpoints, and profile() reads the screen's private profile by reflection once a connect has
 * built it. Tests that change the selected line mid-test pause and resume the screen before
 * clicking again.
 */
package com.daldalia.linghang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.daldalia.linghang.activity.MainActivity;
import com.daldalia.linghang.activity.MainFragment;
import com.daldalia.linghang.db.LinesDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.blinkt.openvpn.core.n;

/**
 * Connecting from the main screen. A screen's timers (16 s connect timeouts, retries, polls)
 * outlive its test and would stop the VPN stand-in of later tests, so each test ends with them
 * run out or cancelled, or connected, when they find the connection up and do nothing. The host
 * ends the screens before the VPN, so their threads end with them.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Built fresh in setUp and stopped in tearDown, so every test runs against its own host.
     */
    private AppHost host;
    /**
     * Lets tests pause, resume or destroy the open screen; open() replaces it, so after a second
     * open only the newest screen is driven.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /** Every text the status line (mainyesnoconnect) showed. */
    private final List<String> states = new CopyOnWriteArrayList<>();

    /**
     * Account status 2 and a paid account 10001 get a click past the payment prompt that
     * MainScreenTest's connectChecksPaymentRealNameAndLine sees with the defaults, so connects
     * here go on to the VPN.
     */
    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.set("accountStatus", "2");
        host.backend.setPaid("10001", true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void open() {
        open(new Intent(host.app, MainActivity.class));
    }

    /**
     * The watcher is attached only after startMain returns, so texts set while the screen starts
     * are not in states; only later changes are appended, in order.
     */
    private void open(Intent intent) {
        controller = host.startMain(intent);
        main = controller.get();
        ((TextView) main.findViewById(R.id.mainyesnoconnect)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void afterTextChanged(Editable s) {
                // afterTextChanged fires for each change, so the list can hold the same state
                // several times; the copy-on-write list lets contains() iterate while the watcher
                // appends.
                states.add(s.toString());
            }
        });
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The same view both starts a connect when idle and stops the connection when connected, which
     * disconnect() relies on.
     */
    private void click() {
        main.findViewById(R.id.maincpv).performClick();
    }

    private boolean connected() throws InterruptedException {
        // The button label must read 停止加速 and n.c() must return true at the same moment within 10
        // s; either one alone does not pass.
        return host.waitFor(() -> text(R.id.mainconnectstatustxt).equals("停止加速") && n.c(), 10000);
    }

    /** Disconnects through the screen and waits until it has handled the VPN's stop. */
    private boolean disconnect() throws InterruptedException {
        click();
        return host.waitFor(() -> text(R.id.mainlocalipinfo).isEmpty() && !n.c(), 5000);
    }

    /**
     * Checks the recorded history rather than the current text, so a state that was shown and then
     * replaced still counts.
     */
    private boolean shows(String state, long millis) throws InterruptedException {
        return host.waitFor(() -> states.contains(state), millis);
    }

    private MainFragment fragment() {
        // Takes the first fragment, which MainActivityTest checks is the MainFragment on start.
        return (MainFragment) main.getSupportFragmentManager().getFragments().get(0);
    }

    /** The profile the screen built and handed to the VPN service (a private field: no getter). */
    private d.a.a.a_2 profile() {
        // The field is private, hence setAccessible; any reflection failure becomes an
        // AssertionError so the test fails instead of the helper returning null.
        try {
            Field field = MainFragment.class.getDeclaredField("vpnProfile");
            field.setAccessible(true);
            return (d.a.a.a_2) field.get(fragment());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void addLine(String line) {
        // Imports one CSV line into the stored lines through the app's own helper, after which the
        // line can be chosen by name through selectedLineName.
        new LinesDatabaseHelper(host.app).importServers(Collections.singletonList(line));
    }

    private String line(String name, int port, int protoid) {
        return "中国,CN,华东,9,上海,上海," + name + ",9,127.0.0.1," + port + ",100,1,sh,1," + protoid + ",base";
    }

    /**
     * sh-02 must connect through localhost at the host's VPN port, with the account's 10001 and
     * sample-pass in fields C and B, and must afterwards be among the recent lines.
     */
    @Test
    public void manualConnectBuildsTheProfileConnectsAndRemembersTheLine() throws Exception {
        host.set("selectedLineName", "sh-02");
        open();
        click();
        assertTrue(connected());
        // All four texts must be right together; the traffic labels are checked only by prefix
        // because their figures change.
        assertTrue(host.waitFor(() -> text(R.id.mainyesnoconnect).equals("正在加速: 示例游戏 | 华东一区")
                && text(R.id.maindowninfo).startsWith("下载: ") && text(R.id.mainupinfo).startsWith("上传: ")
                && text(R.id.jiasudatalabel).startsWith("已加速: "), 5000));
        assertEquals("本地IP: 10.8.0.2", text(R.id.mainlocalipinfo));
        d.a.a.a_2 p = profile();
        assertEquals("中国->sh-02", p.d);
        assertEquals("udp", p.proto);
        assertEquals("localhost", p.remoteHost);
        assertEquals(host.vpnPort, p.remotePort);
        assertTrue(p.otherLines.contains("dev tun"));
        // With the default route mode the config must not redirect all traffic; routeMode 2 in the
        // next test adds redirect-gateway def1.
        assertFalse(p.otherLines.toString().contains("redirect-gateway"));
        assertEquals("10001", p.C);
        assertEquals("sample-pass", p.B);
        assertTrue(new LinesDatabaseHelper(host.app).getMyLasts().stream().anyMatch(l -> l.getName().equals("sh-02")));
    }

    @Test
    public void protoComesFromTheLineThenTheWifiSettingAndRouteModeTwoRedirects() throws Exception {
        // protocolMode 1 with the default line gives tcp-client, and routeMode 2 replaces the game
        // and region status with a plain 已连接.
        host.set("routeMode", "2").set("protocolMode", "1");
        open();
        click();
        assertTrue(connected());
        assertEquals("tcp-client", profile().proto);
        assertTrue(profile().otherLines.contains("redirect-gateway def1"));
        assertTrue(host.waitFor(() -> text(R.id.jiasudatalabel).startsWith("已加速: "), 5000));
        assertEquals("已连接", text(R.id.mainyesnoconnect));
        // A line's own protoid 2 wins over the Wi-Fi setting
        assertTrue(disconnect());
        // protocolMode is still 1 here, so a udp proto can only come from the 2 in the line's
        // protoid field.
        addLine(line("sh-udp", host.vpnPort, 2));
        host.set("selectedLineName", "sh-udp");
        // Pausing and resuming makes the open screen pick up the new selectedLineName before the
        // next click.
        controller.pause().resume();
        click();
        assertTrue(connected());
        assertEquals("中国->sh-udp", profile().d);
        assertEquals("udp", profile().proto);
    }

    @Test
    public void smartConnectAppliesAPingedShanghaiLine() throws Exception {
        // The chosen name must be one of sh-01, sh-02 or sh-auto and appear in the line label with
        // its ping, e.g. "中国 -> sh-02  |  12.5ms"; either of two completion texts is accepted.
        host.set("smartSelect", true);
        open();
        click();
        assertTrue(connected());
        assertTrue(states.contains("已经完成智能选择") || states.contains("已经完成智能选线"));
        String chosen = ((AppController) host.app).getSelectedLineName();
        assertTrue(chosen, chosen.matches("sh-(01|02|auto)"));
        assertTrue(text(R.id.currentchooseline), text(R.id.currentchooseline).matches("中国 -> " + chosen + "  \\|  [\\d.]+ms"));
    }

    @Test
    public void smartSelectWithoutCandidatesInTheProvinceGivesUp() throws Exception {
        // The route now places the account in 北京 under 华北 rather than in 上海, so the click ends at
        // the give-up text without starting the VPN.
        host.backend.setRoute("10001", "CN", "示例游戏", "华东一区", "华北", "中国", "北京");
        host.set("smartSelect", true);
        open();
        click();
        assertTrue(shows("无法智能选择线路，请稍后再试", 5000));
        assertFalse(n.c());
    }

    @Test
    public void routeInfoErrorsStopTheConnect() throws Exception {
        String sysDomain = ((AppController) host.app).getSysDomain();
        host.set("sysDomain", "127.0.0.1:1");
        open();
        click();
        assertTrue(shows("网络异常，请稍后再试", 5000));
        assertTrue(shows("未能获取线路信息，请稍后再试", 9000));
        host.set("sysDomain", sysDomain);
        // Back on the working domain, re-adding account 10001 with changed in place of sample-pass
        // makes the next click end at 错误操作.
        host.backend.addAccount("10001", "changed", 1);
        click();
        assertTrue(shows("错误操作", 5000));
        assertFalse(n.c());
    }

    @Test
    public void routeModeTwoChecksTheGame() throws Exception {
        // With routeMode 2 the default route is refused for having no game added; after a JP line
        // is stored and the route moves to 日本, the refusal names that country, and the VPN never
        // starts.
        host.set("routeMode", "2");
        host.backend.addAccount("10001", "sample-pass", 1);
        host.backend.setPaid("10001", true);
        open();
        click();
        assertTrue(shows("未添加游戏，不能连接线路", 5000));
        assertTrue(states.contains("未添加游戏"));
        addLine("日本,JP,关东,9,东京,东京,jp-01,9,127.0.0.1," + host.vpnPort + ",100,1,jp,1,1,base");
        host.backend.setRoute("10001", "JP", "示例游戏", "东京", "关东", "日本", "东京");
        click();
        assertTrue(shows("未添加游戏，只能连接 日本 线路", 5000));
        assertFalse(n.c());
    }

    @Test
    public void compositeLineConnectsTheMemberMatchingEveryTag() throws Exception {
        // Like sh-auto, but its own address is unusable and only sh-02 has both tags
        addLine("中国,CN,华东,9,上海,上海,sh-mix,9,0.0.0.0,1,100,2,sh|02,1,1,base");
        host.set("selectedLineName", "sh-mix");
        open();
        click();
        assertTrue(connected());
        assertEquals("中国->sh-mix", profile().d);
        assertEquals("localhost", profile().remoteHost);
        assertEquals(host.vpnPort, profile().remotePort);
        assertEquals("localhost", fragment().serverIp);
        // With no member matching, the composite line's own address is used
        assertTrue(disconnect());
        addLine("中国,CN,华东,9,上海,上海,sh-none,9,127.0.0.1," + host.vpnPort + ",100,2,sh|99,1,1,base");
        host.set("selectedLineName", "sh-none");
        controller.pause().resume();
        click();
        assertTrue(connected());
        assertEquals("中国->sh-none", profile().d);
        assertEquals("127.0.0.1", profile().remoteHost);
    }

    @Test
    public void lineWhoseProfileCannotBeBuiltSaysSo() throws Exception {
        // Port 0 makes the profile impossible to build; the screen only toasts and n.c() stays
        // false.
        addLine(line("sh-bad", 0, 1));
        host.set("selectedLineName", "sh-bad");
        open();
        click();
        assertTrue(host.waitFor(() -> "无法加载线路配置".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(n.c());
        // Another line still connects, which ends the attempt's progress
        host.set("selectedLineName", "sh-01");
        controller.pause().resume();
        click();
        assertTrue(connected());
    }

    @Test
    public void ipcheckAtTheSessionLimitShowsItsToast() throws Exception {
        // Re-adding the account with 0 where the other tests pass 1 puts it at the session limit
        // that ipcheck reports.
        host.backend.addAccount("10001", "sample-pass", 0);
        host.backend.setPaid("10001", true);
        // gz-01 is the login-type-two line, whose connect asks the backend for credentials before
        // the VPN starts; the sh lines used elsewhere connect without this step.
        host.set("selectedLineName", "gz-01");
        open();
        click();
        assertTrue(host.waitFor(() -> "您的帐户已经超出连接终数，请断开以前连接或稍后再试".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The VPN does not start without credentials; lets the attempt's timeout run out
        assertTrue(shows("无法连接,请更换其它线路或稍后再试", 17000));
    }

    @Test
    public void ipcheckOfAnUnpaidAccountShowsItsToast() throws Exception {
        // Same path as the session-limit test, but the unpaid account brings the expiry toast.
        host.backend.setPaid("10001", false);
        host.set("selectedLineName", "gz-01");
        open();
        click();
        assertTrue(host.waitFor(() -> "您的帐户已经过期，请充值后再试".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The VPN does not start without credentials; lets the attempt's timeout run out
        assertTrue(shows("无法连接,请更换其它线路或稍后再试", 17000));
    }

    @Test
    public void disconnectOfALoginTypeTwoLineReportsTheStop() throws Exception {
        host.set("selectedLineName", "gz-01").set("statusInterval", "0");
        ShadowVpnService.setPrepareResult(null); // VPN permission granted before: no dialog
        open();
        click();
        // The service is started only once the requested credentials are in the profile
        for (int i = 0; i < 300 && shadowOf(host.app).peekNextStartedService() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Field C holds vpn_10001 here, where the manual sh-02 test expects the plain 10001.
        assertEquals("vpn_10001", profile().C);
        assertEquals("sample-pass", profile().B);
        assertTrue(connected());
        // The status report must register exactly one session at the backend, and the disconnect
        // must take it back to zero.
        assertTrue(host.waitFor(() -> host.backend.sessionCount("10001") == 1, 10000));
        assertTrue(disconnect());
        assertEquals("已断开", text(R.id.mainyesnoconnect));
        assertEquals("启动加速", text(R.id.mainconnectstatustxt));
        assertTrue(host.waitFor(() -> host.backend.sessionCount("10001") == 0, 5000));
        // The poll ends with the connection: no later status report brings the session back
        assertFalse(host.waitFor(() -> host.backend.sessionCount("10001") > 0, 8000));
    }

    @Test
    public void statusPollingEndsASessionTheServerEndedAndThePublicIpShows() throws Exception {
        // Polls at 7 s and 7 + 5 s, past the 16 s connect timeout; no retry after the end
        host.set("selectedLineName", "gz-01").set("statusInterval", "5000").set("ipQueryFlag", "2")
                .set("reconnectMode", 2);
        open();
        click();
        assertTrue(connected());
        assertTrue(host.waitFor(() -> text(R.id.mainremoteipinfo).equals("公网IP: 127.0.0.1"), 6000));
        assertTrue(host.waitFor(() -> host.backend.sessionCount("10001") == 1, 10000));
        // The 15 s wait covers both polls, at 7 and 12 s after connecting; once the session is
        // gone the button must be back at 启动加速.
        host.backend.endSessions("10001");
        assertTrue(host.waitFor(() -> !n.c(), 15000));
        assertEquals("启动加速", text(R.id.mainconnectstatustxt));
    }

    @Test
    public void droppedConnectionRetriesAfterADelayOrTurnsWifiOff() throws Exception {
        open();
        click();
        assertTrue(connected());
        host.backend.dropVpnConnections();
        // In the default reconnect mode the drop must be seen within 5 s and the new connection
        // must come no sooner than 5 s after it.
        assertTrue(host.waitFor(() -> !n.c(), 5000));
        long dropped = System.currentTimeMillis();
        assertTrue(connected());
        assertTrue(System.currentTimeMillis() - dropped >= 5000);
        // reconnectMode 2 changes the reaction to a drop: Wi-Fi is turned off, as the toast and
        // WifiManager both show, and no connection follows.
        host.set("reconnectMode", 2);
        host.backend.dropVpnConnections();
        assertTrue(host.waitFor(() -> "已经关闭WiFi网络设备".equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertFalse(((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertFalse(n.c());
        // Lets the first attempt's connect timeout run out
        shows("无法连接,请更换其它线路或稍后再试", 12000);
    }

    @Test
    public void lineWithoutAnswerTimesOutAfterSixteenSeconds() throws Exception {
        // A loopback port is bound and then released when the try block closes it, so sh-dead
        // points at a port with nothing bound.
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        addLine(line("sh-dead", port, 1));
        open();
        click();
        // A connect and disconnect on the default line first leave a stopped attempt behind before
        // sh-dead is tried.
        assertTrue(connected());
        assertTrue(disconnect());
        host.set("selectedLineName", "sh-dead");
        controller.pause().resume();
        click();
        // The stopped attempt's timeout must not hold this one up
        assertTrue(shows("无法连接,请更换其它线路或稍后再试", 21000));
        assertFalse(n.c());
        assertEquals("启动加速", text(R.id.mainconnectstatustxt));
    }

    @Test
    public void autoSwitchMovesToTheNextOfMyLines() throws Exception {
        new LinesDatabaseHelper(host.app).importMyLines(List.of(
                line("sh-02", 1, 1), line("gone-01", 1, 1), line("sh-01", 1, 1)));
        // Every 2 s in switchOrder 0 the switch moves down my lines, sh-02 to sh-01 (passing over
        // gone-01), then wraps back to sh-02.
        host.set("autoSwitch", true).set("autoSwitchSeconds", 2).set("switchOrder", 0);
        open();
        assertTrue(text(R.id.currentchooseline).startsWith("中国 -> sh-02"));
        click();
        assertTrue(connected());
        assertEquals("中国->sh-02", profile().d);
        assertTrue(host.waitFor(() -> text(R.id.currentchooseline).startsWith("中国 -> sh-01"), 10000));
        assertTrue(connected());
        assertEquals("127.0.0.1", profile().remoteHost);
        assertTrue(host.waitFor(() -> text(R.id.currentchooseline).startsWith("中国 -> sh-02"), 10000));
        assertTrue(connected());
        assertTrue(disconnect()); // stops the switch timer
    }

    @Test
    public void timedSwitchReconnectsAfterItsSeconds() throws Exception {
        // With 2 seconds set, the screen ends and rebuilds the connection by itself; the 8 s wait
        // covers the delay.
        host.set("timedSwitch", true).set("timedSwitchSeconds", 2);
        open();
        click();
        assertTrue(connected());
        assertTrue(shows("正在准备下一次连接", 8000));
        assertTrue(connected());
        assertTrue(disconnect()); // stops the switch timer
    }

    @Test
    public void autoConnectionConnectsOnOpenOnlyAndNotWithoutALine() throws Exception {
        // The autoConnection extra makes open connect without a click, but gone-01 is not stored,
        // so the label shows no line and nothing connects.
        Intent intent = new Intent(host.app, MainActivity.class).putExtra("autoConnection", true);
        host.set("selectedLineName", "gone-01");
        open(intent);
        assertEquals("未选择线路", text(R.id.currentchooseline));
        // The first screen is destroyed so that only one screen is alive when the second opens
        // with sh-01.
        controller.pause().stop().destroy();
        host.set("selectedLineName", "sh-01");
        open(intent);
        assertTrue(connected());
        assertTrue(disconnect());
        // A resume after the disconnect must not reconnect within 3 s, since the extra acts on
        // open only.
        controller.pause().resume();
        assertFalse(host.waitFor(() -> n.c(), 3000));
        assertEquals("启动加速", text(R.id.mainconnectstatustxt));
    }

    @Test
    public void resumeWhileConnectedToALineNoLongerStoredShowsNoLine() throws Exception {
        open();
        click();
        assertTrue(connected());
        // While connected, the selection moves to a line that is not stored; resuming shows no
        // line but leaves the connection for the final disconnect to stop.
        host.set("selectedLineName", "gone-01");
        controller.pause().resume();
        assertEquals("未选择线路", text(R.id.currentchooseline));
        // Back on the line, the screen sees the connection again and stops it
        host.set("selectedLineName", "sh-01");
        controller.pause().resume();
        assertTrue(disconnect());
    }

    @Test
    public void autoStartConnectsOnOpenAndMovesToBack() throws Exception {
        // autoStart connects on open without a click, and moveToBack sends the task to the
        // background.
        host.set("autoStart", true).set("moveToBack", true);
        open();
        assertTrue(connected());
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }
}
