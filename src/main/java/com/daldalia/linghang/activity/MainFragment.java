/*
 * Runs the main connect screen: it picks a line from the local line database, builds an OpenVPN
 * configuration text for it, starts the tunnel and watches it until the user, a timer or the
 * server ends it. A tap on the progress circle runs fetchRouteInfo and startRouteWaiter, which
 * lead through smartSelectLine and startSmartSelectWatcher or straight to startConnection, then to
 * prepareVpnProfile, requestVpnPermission and onActivityResult. Status and traffic broadcasts come
 * back through onVpnStatusReceived and onTrafficReceived, where the flags monitorRunning,
 * retryPending and switchTimedOut choose which reset and reconnect path runs once the tunnel
 * process has ended. Many background threads share the fragment's plain fields, such as connected,
 * selectedLine and onlineSeconds, and post view changes back through runOnUiThread. Views are
 * found in onCreateView before loadIntentExtras fills them, and onResume repeats the line lookup
 * each time the page comes back.
 */
package com.daldalia.linghang.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.king.view.circleprogressview.CircleProgressView;
import com.daldalia.linghang.AppController;
import com.daldalia.linghang.R;
import com.daldalia.linghang.db.LinesDatabaseHelper;
import com.daldalia.linghang.model.LineInfo;
import com.daldalia.linghang.model.PingTask;
import com.daldalia.linghang.net.NetExecutor;
import com.daldalia.linghang.util.AppState;
import com.daldalia.linghang.util.CryptoUtil;
import com.daldalia.linghang.util.NetUtil;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.b_2;
import de.blinkt.openvpn.core.k;
import de.blinkt.openvpn.core.m;
import de.blinkt.openvpn.core.n;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Fragment holding the connection state machine; its fields are written by the main thread and by
 * several worker threads, and the timers and monitors below talk to each other only through these
 * fields.
 */
public class MainFragment extends Fragment
{

    /**
     * Static, so every instance of this fragment shares the service object that vpnConnection
     * stores on bind and clears on disconnect; stopVpnService skips its last step while it is
     * null.
     */
    private static OpenVPNService vpnService;
    /**
     * Account id loaded in loadIntentExtras; it is the VPN user name for most login types and the
     * source of the six-character key sent with every server request.
     */
    private String userId;
    private String password;
    private String localIp;
    /**
     * Only the value "2" lets a connection start; the progress-circle tap, connectAfterWait and
     * connectAfterDelayedRetry all check it and otherwise ask the user to recharge.
     */
    private String accountStatus;
    /**
     * Together with authStatus, the value "1" in both makes the start tap show the real-name
     * dialog instead of connecting.
     */
    private String realNameRequired;
    private String authStatus;
    /**
     * Line name remembered by the controller; it decides the selected line only when auto
     * switching is off.
     */
    private String lastLineId;
    /**
     * Line name kept by NetUtil for auto-switch mode; an empty value makes the lookup pick a fresh
     * line from the online list.
     */
    private String lineId;
    private TextView versionText;
    private TextView usernameText;
    RadioButton aiRadio;
    private RadioButton manualRadio;
    private TextView aiLabel;
    private TextView manualLabel;
    private CircleProgressView progressView;
    private ImageView connectIcon;
    private TextView connectStatusText;
    TextView connectStateText;
    private TextView remoteIpText;
    private TextView localIpText;
    private TextView downloadText;
    private TextView uploadText;
    private TextView speedLabel;
    private TextView launchGameButton;
    private LinearLayout chooseLineLayout;
    private ImageView contactButton;
    TextView currentLineText;
    private WebView adWebView;
    private ImageView closeAdButton;
    private ImageView chooseLineIcon;
    private BroadcastReceiver vpnStatusReceiver;
    private BroadcastReceiver trafficReceiver;
    /**
     * Profile built by prepareVpnProfile and passed to m.a in onActivityResult; for login type 2
     * its C and B fields are filled in later, by the server reply.
     */
    private d.a.a.a_2 vpnProfile;
    /**
     * Sixteen-second guard armed by startConnection; cancelled by resetToDisconnected and
     * cancelSwitchTimeoutAndReset.
     */
    private SwitchTimeoutTask switchTimeoutTask;
    /**
     * Sixteen-second guard armed by startDelayedRetry; cancelled by cancelConnectTimeoutAndReset.
     */
    private ConnectTimeoutTask connectTimeoutTask;
    /**
     * Set by SwitchTimeoutTask when a first attempt did not connect; selects
     * cancelSwitchTimeoutAndReset in the NOPROCESS handling, which clears it again.
     */
    private boolean switchTimedOut = false;
    /**
     * Seconds of online time allowed in timed-switch mode before the monitor forces a reconnect;
     * read from NetUtil when the monitor starts.
     */
    private int manualRetryLimit;
    /**
     * Set when the auto-switch time has run out; it ends the traffic monitor loop, and
     * requestVpnPermission clears it for the next line.
     */
    private boolean lineSwitchNeeded = false;
    /**
     * Seconds of online time allowed in auto-switch mode before the monitor moves to another line.
     */
    private int aiRetryLimit;
    /**
     * True while a switch monitor loops; its loop returns once this is false, and while true a
     * NOPROCESS broadcast reconnects at once through connectAfterWait.
     */
    private boolean monitorRunning = false;
    /**
     * Gradient for the circle while connecting and when connected; every idle state sets a single
     * white colour instead.
     */
    private int[] progressColors = new int[]{
            Color.YELLOW,
            Color.GREEN,
            Color.CYAN,
            Color.YELLOW,
            Color.GREEN,
            Color.CYAN
    };
    /**
     * Taken from the launching intent's "autoConnection" extra and consumed by the first onResume
     * that finds no live connection.
     */
    private boolean autoConnect;
    /**
     * Set when a live connection drops, a connect timeout fires or the server ends the session; it
     * selects the delayed-retry path on NOPROCESS and is cleared on LEVEL_CONNECTED and by user
     * stops.
     */
    private boolean retryPending = false;
    /**
     * Makes the auto-start tap in onResume happen at most once for this fragment instance.
     */
    private boolean autoStarted = false;
    /**
     * True only when the controller's IP query flag is "2"; loadIntentExtras sets it, and it gates
     * fetchPublicIp.
     */
    private boolean ipCheckEnabled = false;
    /**
     * Set by a successful public IP reply and cleared on NOPROCESS or a failed query, so each new
     * connection asks again.
     */
    private boolean ipFetched = false;
    WebView gameWebView;
    /**
     * adLoaded and gameLoaded are cleared in onPause so that onResume loads both web pages again.
     */
    boolean adLoaded = false;
    boolean gameLoaded = false;
    /**
     * True between onCreateView and onDestroyView; setUserVisibleHint loads pages only while it
     * holds, since the views may not exist otherwise.
     */
    boolean fragmentActive = false;
    /**
     * Address actually dialled, which for a composite line is the chosen member's address; sent as
     * serverip in the status and stop reports.
     */
    public String serverIp;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Mirrors whether wakeLock was acquired, so onPause takes it once and onResume releases it.
     */
    private boolean wakeLockHeld = false;
    /**
     * Fields from here to uploadInfo feed the form posts of startStatusPolling and
     * reportStopStatus; LEVEL_CONNECTED and the traffic broadcasts fill them in.
     */
    public String userMac;
    public String downloadBytes;
    public String uploadBytes;
    public String uniqueId;
    /**
     * Whole seconds online as a decimal string, rewritten by the traffic monitor each tick while
     * no stop was requested.
     */
    public String onlineTime = "0";
    public String userName;
    public String clientIp;
    public String peerIp;
    public String downloadInfo;
    public String uploadInfo;
    /**
     * Line the next connection will use; line lookups, smart selection and refreshSmartLine
     * replace it, and null means nothing is chosen.
     */
    LineInfo selectedLine = null;
    List<LineInfo> serverList;
    /**
     * Text from the public IP reply that the traffic monitor appends to the speed label; every
     * disconnect path empties it.
     */
    private String publicIpInfo;
    /**
     * Plain public address from the IP query, posted as useroutip by the status reports.
     */
    public String userOutIp = "";
    /**
     * Makes the progress animations stop and freezes the speed label; the start paths clear it and
     * every stop or timeout sets it.
     */
    private boolean stopRequested = false;
    /**
     * True only between LEVEL_CONNECTED and the next drop or reset; every loop and timer reads it
     * to decide whether to go on.
     */
    boolean connected = false;
    /**
     * Lets the very first traffic broadcast received by this fragment only clear the traffic
     * fields.
     */
    private boolean firstTrafficEvent = true;
    private List<LineInfo> recentLines;
    /**
     * Back-off step for startDelayedRetry, from 0 to 3; LEVEL_CONNECTED and user stops put it back
     * to 0.
     */
    private int retryCount = 0;
    /**
     * Set by prepareVpnProfile; when true VPN permission is asked for at once, and when false the
     * start waits for the credential reply and the stop and status reports are sent.
     */
    public boolean directLogin = true;
    public String gameUrl;
    /**
     * Set by the route thread of fetchRouteInfo and polled by startRouteWaiter; fetchRouteInfo
     * clears it before its thread starts.
     */
    public boolean routeLoaded = false;
    /**
     * Name of the first line that answered a ping during smart selection; startSmartSelectWatcher
     * reads it after its wait.
     */
    String smartLineName;
    int bestPingMs = 1000;
    /**
     * Outcome of smart selection, set by the watcher when the found line exists in the database.
     */
    public boolean lineSelected = false;
    /**
     * True while the smart-selection watcher waits; a second start tap clears it, which ends the
     * watcher loop.
     */
    public boolean smartSelecting = false;
    /**
     * Last ping text shown after the line name; "-" until a ping has finished.
     */
    String linePing;
    /**
     * Tells the smart-selection pinger to stop trying further candidates once the watcher has made
     * its decision.
     */
    public boolean smartTimedOut = false;
    /**
     * Static and replaced with a new helper before nearly every query, so each use works on a
     * helper built for the current context.
     */
    static LinesDatabaseHelper lineDb;
    /**
     * True while startRouteWaiter is polling; it also makes a second start tap cancel instead of
     * starting another round.
     */
    public boolean routeFetching = false;
    /**
     * Result of the last bindService call; checked before unbinding so vpnConnection is unbound
     * only when bound.
     */
    private boolean serviceBound = false;
    /**
     * True between onPause and onResume; a connection made while paused does not move the task to
     * the back.
     */
    private boolean paused;
    /**
     * Set by every user or policy stop so that a following NOPROCESS broadcast does not reconnect.
     */
    boolean userStopped = false;
    /**
     * Seconds online, written by the traffic monitor and read and zeroed by the switch monitor to
     * decide when to reconnect.
     */
    private int onlineSeconds;
    /**
     * Online line list from the database, used to pick or step to the next line in auto-switch
     * mode.
     */
    private List<LineInfo> cachedLineList;
    private String logTag = MainFragment.class.getSimpleName();
    /**
     * Keeps the static vpnService in step with the binding made in onCreateView and
     * bindVpnService.
     */
    private ServiceConnection vpnConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            MainFragment.vpnService = ((OpenVPNService.e_2) iBinder).a();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            MainFragment.vpnService = null;
        }
    };

    /**
     * Sets every tap handler on the screen; it must run after onCreateView has found the views,
     * because each listener is attached to a view field.
     */
    private void bindClickListeners()
    {
        aiRadio.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The two radio buttons are kept mutually exclusive by hand, and the choice is
                // saved through NetUtil so loadIntentExtras and onResume can restore the checks.
                aiRadio.setChecked(true);
                manualRadio.setChecked(false);
                NetUtil.setSmartSelect(true);
            }
        });
        manualRadio.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                manualRadio.setChecked(true);
                aiRadio.setChecked(false);
                NetUtil.setSmartSelect(false);
            }
        });
        aiLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The text labels forward taps to their radio buttons so the same handler runs for
                // both.
                aiRadio.performClick();
            }
        });
        manualLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                manualRadio.performClick();
            }
        });
        launchGameButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Game name and package come from the controller; both are read on every tap, so a
                // later change there is picked up without rebuilding the listener.
                AppController controller = (AppController) getActivity().getApplicationContext();
                String gameName = controller.getGameName();
                String packageName = controller.getGamePackage();
                // A game launch is only offered while a connection is up; otherwise a toast asks
                // the user to connect first.
                if (connected)
                {
                    // An empty game name shows a network-error toast, and an empty package asks
                    // the user to start the game from the phone.
                    if (gameName == null || "".equals(gameName))
                    {
                        Toast.makeText(getContext(), "网络错误，请断开后重新连接或稍后再试", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (packageName == null || "".equals(packageName))
                    {
                        Toast.makeText(getContext(), "请从手机中启动" + gameName, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // With the package installed, the platform's launch intent for it is started;
                    // when it is not installed a toast says so.
                    if (isAppInstalled(getContext(), packageName))
                    {
                        Intent launchIntent = new Intent();
                        PackageManager pm = getContext().getPackageManager();
                        if (pm != null)
                        {
                            launchIntent = pm.getLaunchIntentForPackage(packageName);
                            startActivity(launchIntent);
                        }
                        return;
                    }
                    Toast.makeText(getContext(), "本机未安装此游戏", Toast.LENGTH_SHORT).show();
                } else
                {
                    Toast.makeText(getContext(), "请先连接线路再启动", Toast.LENGTH_SHORT).show();
                }
            }
        });
        closeAdButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the visibility changes; nothing shown here makes the ad view visible again,
                // so it stays hidden for the life of this view.
                adWebView.setVisibility(View.GONE);
            }
        });
        contactButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The chat link is opened through ACTION_VIEW only when the package named here is
                // installed; otherwise a toast reports that it is missing.
                if (isAppInstalled(getContext(), "com.tencent.mobileqq"))
                {
                    String qqUrl = "mqqwpa://im/chat?sigt=YOUR_SIGT&chat_type=crm&uin=YOUR_QQ_UIN&version=1&src_type=web&web_src=1&wpaType=2&assignId=YOUR_ASSIGN_ID&QidianKfUin=YOUR_KF_UIN&shouldReturnToRoot=NO&env=1";
                    Intent qqIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(qqUrl));
                    startActivity(qqIntent);
                } else
                {
                    Toast.makeText(getContext(), "本机未安装QQ应用", Toast.LENGTH_SHORT).show();
                }
            }
        });
        currentLineText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The line label forwards taps so the label and the whole row behave the same.
                chooseLineLayout.performClick();
            }
        });
        chooseLineLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Lines cannot be changed while connected to the selected line; the user must stop
                // first.
                if (isVpnConnected())
                {
                    Toast.makeText(getContext(), "请先断开连接后再选择线路", Toast.LENGTH_SHORT).show();
                } else
                {
                    Intent linkIntent;
                    // In timed or auto switching the settings screen opens on page 1 via the
                    // "setpage" extra, since the line there is chosen by rule; otherwise the plain
                    // line list opens.
                    if (NetUtil.isTimedSwitch() || NetUtil.isAutoSwitch())
                    {
                        linkIntent = new Intent(getContext(), SetActivity.class);
                        linkIntent.putExtra("setpage", 1);
                    } else
                    {
                        linkIntent = new Intent(getContext(), LineActivity.class);
                    }
                    startActivity(linkIntent);
                }
            }
        });
        // One tap handler does three jobs: refuse when manual mode has no line, stop a running
        // connection, or start a new one after the account checks.
        progressView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Smart mode may have no line yet because startSmartSelectWatcher will choose one;
                // manual mode needs one up front.
                if (selectedLine == null && manualRadio.isChecked())
                {
                    Toast.makeText(getContext(), "请先选择线路再连接", Toast.LENGTH_SHORT).show();
                } else if (isVpnConnected())
                {
                    // Clearing monitorRunning and retryPending before stopping matters: the
                    // NOPROCESS broadcast that follows checks them, and userStopped keeps those
                    // paths from reconnecting.
                    monitorRunning = false;
                    retryPending = false;
                    retryCount = 0;
                    stopVpnService();
                    connectStateText.setText("已断开");
                    publicIpInfo = "";
                    downloadText.setText("");
                    uploadText.setText("");
                    speedLabel.setText("");
                    stopRequested = true;
                    userStopped = true;
                    connectIcon.setImageResource(R.drawable.mainconnectstatus);
                    connectStatusText.setText("启动加速");
                    progressView.setProgressColor(Color.parseColor("#ffffff"));
                    progressView.setProgress(1);
                } else
                {
                    // Any account status other than "2" offers recharge; the positive button moves
                    // the main view pager to page 1.
                    if (!accountStatus.equals("2"))
                    {
                        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                        alertDialog.setTitle("温馨提醒");
                        alertDialog.setMessage("您的帐户无剩余时间,请充值后使用.");
                        alertDialog.setPositiveButton("立即充值", (dialog, which) -> {
                            ViewPager pager = getActivity().findViewById(R.id.mainviewpager);
                            pager.setCurrentItem(1);
                        });
                        alertDialog.setNegativeButton("下次再说", (dialog, which) -> {
                        });
                        alertDialog.create().show();
                    } else if (realNameRequired.equals("1") && authStatus.equals("1"))
                    {
                        // Real-name dialog; its positive button opens the real-name activity and
                        // nothing is connected.
                        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                        alertDialog.setTitle("温馨提醒");
                        alertDialog.setMessage("根据相关法律法规，需要实名后才能使用.");
                        alertDialog.setPositiveButton("立即实名认证", (dialog, which) -> {
                            Intent intent = new Intent(getContext(), MyrealnameActivity.class);
                            startActivity(intent);
                        });
                        alertDialog.setNegativeButton("下次再说", (dialog, which) -> {
                        });
                        alertDialog.create().show();
                    } else
                    {
                        // Start path: the labels are cleared and the circle is switched from white
                        // to the gradient before the animation thread runs.
                        connectStateText.setText("正在准备连接...");
                        stopRequested = false;
                        userStopped = false;
                        downloadText.setText("");
                        uploadText.setText("");
                        speedLabel.setText("");
                        downloadText.setTextColor(Color.parseColor("#ffffff"));
                        uploadText.setTextColor(Color.parseColor("#ffffff"));
                        progressView.setProgressColor(Color.parseColor("#ffffff"));
                        progressView.setProgress(1);
                        progressView.setProgressColor(progressColors);
                        // Animation worker; it loops until connected or stopRequested becomes
                        // true, so it outlives this tap and needs no other signal.
                        ExecutorService progressExecutor = Executors.newFixedThreadPool(2);
                        progressExecutor.execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                int progress = 0;
                                // The counter is reset at 99, so it never reaches 100 and the loop
                                // ends only through a break: 98, 99, then back to 1. Each step
                                // lasts 100 ms, about 9.9 s per sweep.
                                while (progress < 100)
                                {
                                    if (progress >= 99)
                                    {
                                        progress = 0;
                                    }
                                    progress = progress + 1;
                                    // Once connected, the circle is filled to 100 and the worker
                                    // ends.
                                    if (connected)
                                    {
                                        getActivity().runOnUiThread(new Runnable()
                                        {
                                            public void run()
                                            {
                                                progressView.setProgress(100);
                                            }
                                        });
                                        break;
                                    } else
                                    {
                                        // A stop request puts the circle back to white at 1 and
                                        // ends the worker.
                                        if (stopRequested)
                                        {
                                            getActivity().runOnUiThread(new Runnable()
                                            {
                                                public void run()
                                                {
                                                    progressView.setProgressColor(Color.parseColor("#ffffff"));
                                                    progressView.setProgress(1);
                                                }
                                            });
                                            break;
                                        }
                                        // A final copy is needed because the runnable posted to
                                        // the main thread captures the value of this pass.
                                        int finalProgress = progress;
                                        getActivity().runOnUiThread(new Runnable()
                                        {
                                            public void run()
                                            {
                                                progressView.setProgress(finalProgress);
                                            }
                                        });
                                        try
                                        {
                                            Thread.sleep(100L);
                                        } catch (InterruptedException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        });
                        // shutdown accepts no new tasks but lets the running animation finish, so
                        // the pool's threads end with it.
                        progressExecutor.shutdown();
                        // A tap while route fetching or smart selection is still running cancels
                        // that round instead of starting a second one.
                        if (!smartSelecting && !routeFetching)
                        {
                            // fetchRouteInfo clears routeLoaded before starting its thread, so it
                            // must come before startRouteWaiter or the waiter could see a stale
                            // true.
                            fetchRouteInfo();
                            startRouteWaiter();
                        } else
                        {
                            monitorRunning = false;
                            retryPending = false;
                            retryCount = 0;
                            connectStateText.setText("停止智能检测");
                            stopRequested = true;
                            userStopped = true;
                            connectIcon.setImageResource(R.drawable.mainconnectstatus);
                            connectStatusText.setText("启动加速");
                            progressView.setProgressColor(Color.parseColor("#ffffff"));
                            progressView.setProgress(1);
                            // Clearing smartSelecting makes the watcher leave its loop and report
                            // that no line was chosen.
                            smartSelecting = false;
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the VPN profile for selectedLine and returns true when the configuration text parsed,
     * false on IOException or b_2.a_2. selectedLine must be non-null. It also sets serverIp,
     * directLogin and the controller's line key, and for login type 2 starts the credential
     * request whose reply calls requestVpnPermission.
     */
    private boolean prepareVpnProfile()
    {
        String ip = selectedLine.getServerIp();
        String port = selectedLine.getPort();
        String loginType = selectedLine.getLoginType();
        int protoMode = selectedLine.getProtoMode();
        String lineKey = selectedLine.getConfigKey();
        int type = selectedLine.getLineKind();
        // Composite lines pick a random member line matching all of the listed tags
        if (type == 2)
        {
            // Sub-line text is a list of conditions joined by "&", each a list of tags joined by
            // "|". For "A|B&C" the first lookup uses "A" and keeps names containing both A and B;
            // the second uses "C".
            String configStr = selectedLine.getSubLines();
            if (!TextUtils.isEmpty(configStr))
            {
                List<LineInfo> matchedLines = new ArrayList<>();
                lineDb = new LinesDatabaseHelper(getContext());
                String[] conditions = configStr.split("\\&");
                for (int i = 0; i < conditions.length; i++)
                {
                    String[] tags = conditions[i].split("\\|");
                    // Only the first tag of a condition feeds the database lookup; the rest just
                    // filter what it returns.
                    List<LineInfo> lines = lineDb.findModeOneByHost(tags[0]);
                    if (lines != null)
                        for (int j = 0; j < lines.size(); j++)
                        {
                            boolean hasMatch = true;
                            for (String tag : tags)
                            {
                                // A candidate must contain every tag in its name and must not be a
                                // composite line itself, which keeps one composite line from
                                // choosing another.
                                hasMatch = lines.get(j).getName().contains(tag) && lines.get(j).getLineKind() != 2;
                                if (!hasMatch)
                                {
                                    break;
                                }
                            }
                            if (hasMatch)
                            {
                                matchedLines.add(lines.get(j));
                            }
                        }
                }
                // With no member matching, the composite line's own address is kept
                if (!matchedLines.isEmpty())
                {
                    // Matches from all conditions share one pool; with three matches nextInt(0, 3)
                    // returns 0, 1 or 2 with equal chance, and address, port, login type, protocol
                    // and key all come from that member.
                    LineInfo memberLine = matchedLines.get(ThreadLocalRandom.current().nextInt(0, matchedLines.size()));
                    ip = memberLine.getServerIp();
                    port = memberLine.getPort();
                    loginType = memberLine.getLoginType();
                    protoMode = memberLine.getProtoMode();
                    lineKey = memberLine.getConfigKey();
                }
            }
        }
        // Records the address actually dialled so the server reports name the member line, not the
        // composite one.
        serverIp = ip;
        AppController controller = (AppController) getActivity().getApplicationContext();
        // Protocol choice: the line's own protoMode wins (2 gives UDP with exit notify, 3 gives
        // TCP); any other value falls back to the controller mode, where 1 gives TCP and anything
        // else UDP.
        int wifiMode = controller.getProtocolMode();
        controller.setLineConfigKey(lineKey);
        String configStr = "";
        if (protoMode == 2)
        {
            configStr = configStr + "proto udp \nexplicit-exit-notify 1";
        } else if (protoMode == 3)
        {
            configStr = configStr + "proto tcp-client";
        } else if (wifiMode == 1)
        {
            configStr = configStr + "proto tcp-client";
        } else
        {
            configStr = configStr + "proto udp \nexplicit-exit-notify 1";
        }
        configStr = configStr + "\nremote " + ip + " " + port;
        // Route mode "2" adds redirect-gateway def1, the OpenVPN directive that sends all traffic
        // through the tunnel; other modes send only what the base configuration routes.
        if (controller.getRouteMode().equals("2"))
        {
            configStr = configStr + "\n";
            configStr = configStr + "redirect-gateway def1 \n";
        }
        // The shared base configuration comes last, after the per-line directives.
        configStr = configStr + "\n" + controller.getBaseConfig();
        byte[] configBytes = configStr.getBytes();
        // The text is parsed through b_2 from an in-memory reader; a parse failure leaves through
        // the catch below and the method returns false.
        b_2 externalProfile = new b_2();
        InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(configBytes));
        try
        {
            externalProfile.a(reader);
            vpnProfile = externalProfile.a();
            vpnProfile.d = selectedLine.getArea() + "->" + selectedLine.getName();
            // Login type 2 takes its VPN credentials from the server, so directLogin is cleared
            // and the VPN starts only in the reply callback.
            if (Integer.parseInt(loginType) == 2)
            {
                directLogin = false;
                // Check code derived from the user id
                String realUserId = ActiveLineHolder.md5(userId);
                // Six-character key: characters 6 to 11 of md5(userId), hashed again, keeping
                // characters 8 to 13; fetchRouteInfo, the reports and fetchPublicIp derive the
                // same key.
                String authKey = ActiveLineHolder.md5(realUserId.substring(6, 12)).substring(8, 14);
                // The request URL comes from a string resource whose domain placeholder is
                // replaced with the controller's system domain.
                String requestUrl = getString(R.string.url_ipcheck).replace("sys2_domainname", controller.getSysDomain());
                c.b.b.b_2.k params = c.b.a_2.a(requestUrl);
                params.a("serverip", ip);
                params.a("UserID", userId);
                params.a("Upassword", password);
                params.a("secstr", authKey);
                params.a("getpassInfo");
                params.a(c.b.b.f_2.HIGH);
                params.a().a(new c.b.f.g_2()
                {
                    @Override
                    public void a(c.b.d.a_2 anError)
                    {
                        // A failed request only shows a toast; no VPN is started, and the
                        // SwitchTimeoutTask armed by startConnection later shows the timeout
                        // state.
                        Toast.makeText(getContext(), getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void a(JSONObject response)
                    {
                        try
                        {
                            String responseStr = response.toString();
                            // A leading byte-order mark is dropped before the text is parsed again
                            // as JSON.
                            if (responseStr != null && responseStr.startsWith("\ufeff"))
                            {
                                responseStr = responseStr.substring(1);
                            }
                            JSONObject resultJson = new JSONObject(responseStr);
                            String state = resultJson.getString("id");
                            // On "ok" the reply's dusername goes into vpnProfile.C and the
                            // decrypted dpassword into vpnProfile.B.
                            if (state.equals("ok"))
                            {
                                String dusername = resultJson.getString("dusername");
                                String dpassword = resultJson.getString("dpassword");
                                vpnProfile.C = dusername;
                                vpnProfile.B = CryptoUtil.decrypt(dpassword);
                                // The VPN starts only now that the profile holds the credentials
                                requestVpnPermission();
                            } else
                            {
                                // State "10" shows the too-many-connections toast and "11" the
                                // expired-account toast; any other non-ok id does nothing.
                                if (state.equals("10"))
                                {
                                    Toast.makeText(getContext(), "您的帐户已经超出连接终数，请断开以前连接或稍后再试", Toast.LENGTH_SHORT).show();
                                }
                                if (state.equals("11"))
                                {
                                    Toast.makeText(getContext(), "您的帐户已经过期，请充值后再试", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                });
            } else
            {
                directLogin = true;
                if (loginType.equals("3") || loginType.equals("4") || loginType.equals("5") || loginType.equals("6") || loginType.equals("7"))
                {
                    vpnProfile.C = "radiusyun0" + loginType + "\\" + userId;
                } else
                {
                    vpnProfile.C = userId;
                }
                vpnProfile.B = password;
            }
            // The profile is handed to k.c(getContext()).a at once, before a login-type-2 reply
            // has arrived; that callback later writes C and B into this same vpnProfile object.
            k.c(getContext()).a(vpnProfile);
            return true;
        } catch (IOException | b_2.a_2 e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets up and loads the ad page on the main thread; the URL is a string resource whose domain
     * placeholder is filled from the controller.
     */
    private void loadAdPage()
    {
        AppController controller = (AppController) getActivity().getApplicationContext();
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                adWebView.getSettings().setJavaScriptEnabled(true);
                adWebView.getSettings().setUseWideViewPort(true);
                adWebView.getSettings().setLoadWithOverviewMode(true);
                // LOAD_NO_CACHE makes each load fetch the page again from the network instead of
                // using the cache.
                adWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                adWebView.getSettings().setDomStorageEnabled(true);
                adWebView.setWebViewClient(new WebViewClient()
                {

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
                    {
                        super.onReceivedError(view, request, error);
                        // Any load error replaces the page with about:blank so no error page is
                        // shown.
                        view.loadUrl("about:blank");
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        // Every link in the ad opens in an outside app through ACTION_VIEW; when
                        // no app can take it, returning false lets the WebView load it itself.
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            return true;
                        } catch (Exception e)
                        {
                            return false;
                        }
                    }
                });
                adWebView.setBackgroundColor(Color.TRANSPARENT);
                String url = getResources().getString(R.string.url_maintop).replace("web_domainname", controller.getWebDomain());
                adWebView.loadUrl(url);
                // Marks the page as loaded so onResume does not reload it until onPause clears the
                // flag.
                adLoaded = true;
            }
        });
    }

    /**
     * Reset used when the tunnel process ends with no retry, monitor or timeout flag set; it
     * cancels the switch timer, clears every label, and clears ActiveLineHolder.activeLine so
     * isVpnConnected turns false.
     */
    private void resetToDisconnected()
    {
        try
        {
            String trafficText = downloadText.getText().toString();
            trafficText.substring(trafficText.lastIndexOf(":") + 2);
        } catch (Exception ex)
        {
        }
        connected = false;
        // cancel(false) does not break the sleep, but AsyncTask then skips onPostExecute, so the
        // timeout message cannot appear after this reset.
        if (switchTimeoutTask != null)
        {
            switchTimeoutTask.cancel(false);
        }
        localIpText.setText("");
        remoteIpText.setText("");
        downloadText.setText("");
        uploadText.setText("");
        speedLabel.setText("");
        connectStateText.setText("已断开");
        publicIpInfo = "";
        progressView.setProgressColor(Color.parseColor("#ffffff"));
        progressView.setProgress(1);
        downloadText.setTextColor(Color.parseColor("#cccccc"));
        uploadText.setTextColor(Color.parseColor("#cccccc"));
        connectIcon.setImageResource(R.drawable.mainconnectstatus);
        connectStatusText.setText("启动加速");
        ActiveLineHolder.activeLine = null;
    }

    /**
     * Reset for the retry path: it cancels the connect timer but leaves the status text and
     * traffic fields, so the retry message stays visible while startDelayedRetry waits.
     */
    private void cancelConnectTimeoutAndReset()
    {
        try
        {
            String trafficText = downloadText.getText().toString();
            trafficText.substring(trafficText.lastIndexOf(":") + 2);
        } catch (Exception ex)
        {
        }
        connected = false;
        if (connectTimeoutTask != null)
        {
            connectTimeoutTask.cancel(false);
        }
        localIpText.setText("");
        remoteIpText.setText("");
        progressView.setProgressColor(Color.parseColor("#ffffff"));
        progressView.setProgress(1);
        downloadText.setTextColor(Color.parseColor("#cccccc"));
        uploadText.setTextColor(Color.parseColor("#cccccc"));
        connectIcon.setImageResource(R.drawable.mainconnectstatus);
        connectStatusText.setText("启动加速");
        ActiveLineHolder.activeLine = null;
    }

    /**
     * Reset used before the monitor path reconnects; it cancels no timer, since that path arms
     * none.
     */
    private void resetUi()
    {
        try
        {
            String trafficText = downloadText.getText().toString();
            trafficText.substring(trafficText.lastIndexOf(":") + 2);
        } catch (Exception ex)
        {
        }
        connected = false;
        localIpText.setText("");
        remoteIpText.setText("");
        downloadText.setText("");
        uploadText.setText("");
        speedLabel.setText("");
        connectStateText.setText("已断开");
        publicIpInfo = "";
        progressView.setProgressColor(Color.parseColor("#ffffff"));
        progressView.setProgress(1);
        downloadText.setTextColor(Color.parseColor("#cccccc"));
        uploadText.setTextColor(Color.parseColor("#cccccc"));
        connectIcon.setImageResource(R.drawable.mainconnectstatus);
        connectStatusText.setText("启动加速");
        ActiveLineHolder.activeLine = null;
    }

    /**
     * Reset after a switch timeout; clearing switchTimedOut last means only the one NOPROCESS
     * broadcast following that timeout takes this path.
     */
    private void cancelSwitchTimeoutAndReset()
    {
        try
        {
            String trafficText = downloadText.getText().toString();
            trafficText.substring(trafficText.lastIndexOf(":") + 2);
        } catch (Exception ex)
        {
        }
        connected = false;
        if (switchTimeoutTask != null)
        {
            switchTimeoutTask.cancel(false);
        }
        localIpText.setText("");
        remoteIpText.setText("");
        progressView.setProgressColor(Color.parseColor("#ffffff"));
        progressView.setProgress(1);
        downloadText.setTextColor(Color.parseColor("#cccccc"));
        uploadText.setTextColor(Color.parseColor("#cccccc"));
        connectIcon.setImageResource(R.drawable.mainconnectstatus);
        connectStatusText.setText("启动加速");
        ActiveLineHolder.activeLine = null;
        switchTimedOut = false;
    }

    /**
     * First-attempt start: builds the profile, arms the sixteen-second switch timer, and asks for
     * VPN permission at once only for direct login.
     */
    private void startConnection()
    {
        if (prepareVpnProfile())
        {
            // The timer is armed before the permission request so that an attempt which never
            // connects still ends in the timeout state.
            switchTimeoutTask = new SwitchTimeoutTask();
            switchTimeoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // prepareVpnProfile has just set directLogin; for login type 2 the credential reply
            // calls requestVpnPermission instead.
            if (directLogin)
            {
                requestVpnPermission();
            }
        } else
        {
            // Posted to the main thread because this method is also called from the watcher
            // threads of startSmartSelectWatcher and startRouteWaiter.
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Toast.makeText(getContext(), getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Reconnects on a new thread after a wait that grows with retryCount, and arms the connect
     * timer instead of the switch timer.
     */
    private void startDelayedRetry()
    {
        Thread delayThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Back off longer after each failed attempt
                try
                {
                    // Waits are 6 s, 16 s and 66 s for the first three retries, then 300 s for
                    // each further one, since retryCount stays at 3.
                    if (retryCount == 0)
                    {
                        Thread.sleep(6000);
                        retryCount = 1;
                    } else if (retryCount == 1)
                    {
                        Thread.sleep(16000);
                        retryCount = 2;
                    } else if (retryCount == 2)
                    {
                        Thread.sleep(66000);
                        retryCount = 3;
                    } else
                    {
                        Thread.sleep(300000);
                        retryCount = 3;
                    }
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                // After the wait the profile is rebuilt, so a changed selectedLine is used; a
                // failure only shows a toast and no further retry is scheduled here.
                if (prepareVpnProfile())
                {
                    connectTimeoutTask = new ConnectTimeoutTask();
                    connectTimeoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    if (directLogin)
                    {
                        requestVpnPermission();
                    }
                } else
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            Toast.makeText(getContext(), getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        delayThread.start();
    }

    /**
     * Monitor-path reconnect run on the caller's thread; it sleeps one second and, in auto-switch
     * mode, moves to the next line first. No timeout task is armed; the switch monitor's own
     * checks watch this attempt.
     */
    private void waitAndReconnect()
    {
        try
        {
            TimeUnit.SECONDS.sleep(1L);
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        if (NetUtil.isAutoSwitch())
        {
            refreshSmartLine();
        }
        // As in startConnection, only direct login asks for permission here; login type 2 waits
        // for its credential reply.
        if (prepareVpnProfile())
        {
            if (directLogin)
            {
                requestVpnPermission();
            }
        } else
        {
            Toast.makeText(getContext(), getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Releases only a lock that is still held and drops the reference, so acquireWakeLock creates
     * a new one next time.
     */
    private void releaseWakeLock()
    {
        if (wakeLock != null && wakeLock.isHeld())
        {
            wakeLock.release();
            wakeLock = null;
            wakeLockHeld = false;
        }
    }

    /**
     * Records the line being connected, then either asks the user for VPN permission or goes
     * straight to onActivityResult with request code 70.
     */
    private void requestVpnPermission()
    {
        new AppState();
        // isVpnConnected compares this line with selectedLine by name, so it must be set before
        // the connection comes up.
        ActiveLineHolder.activeLine = selectedLine;
        lineSwitchNeeded = false;
        // VpnService.prepare returns null when this app already holds VPN permission, and an
        // Intent for the consent screen otherwise.
        Intent prepareIntent = VpnService.prepare(getContext());
        if (prepareIntent != null)
        {
            n.a("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, n.c_2.LEVEL_WAITING_FOR_USER_INPUT);
            try
            {
                // Code 70 must match the check in onActivityResult, which starts the profile only
                // for that code and RESULT_OK.
                startActivityForResult(prepareIntent, 70);
            } catch (ActivityNotFoundException noActivity)
            {
                n.a(R.string.no_vpn_support_image);
            }
        } else
        {
            // With permission already held, the result handler is called directly so both paths
            // start the profile the same way.
            onActivityResult(70, Activity.RESULT_OK, null);
        }
    }

    /**
     * Stops the tunnel; for server-issued credentials the stop report is started first, and it
     * reads the session fields on its own thread after two seconds.
     */
    private void stopVpnService()
    {
        if (!directLogin)
        {
            reportStopStatus(userName);
        }
        k.f(getContext());
        // The bound service's b() step is skipped while vpnService is null, which is the case
        // before the binding completes.
        if (vpnService != null && vpnService.b() != null)
        {
            vpnService.b().a(false);
        }
    }

    /**
     * Ticks once per second while connected, counting online seconds and refreshing the status and
     * speed labels; the count feeds onlineSeconds for the switch monitor.
     */
    private void startTrafficMonitor()
    {
        AppController controller = (AppController) getActivity().getApplicationContext();
        ExecutorService monitorExecutor = Executors.newFixedThreadPool(1);
        monitorExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                int seconds = 0;
                while (true)
                {
                    // The loop ends when the connection drops or an auto switch is due, after
                    // putting the labels back to the idle state.
                    if (!connected || lineSwitchNeeded)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                connectStateText.setText("已断开");
                                publicIpInfo = "";
                                downloadText.setText("");
                                uploadText.setText("");
                                speedLabel.setText("");
                                connectIcon.setImageResource(R.drawable.mainconnectstatus);
                                connectStatusText.setText("启动加速");
                                progressView.setProgressColor(Color.parseColor("#ffffff"));
                                progressView.setProgress(1);
                            }
                        });
                        return;
                    }
                    // The counter counts loop passes, so it runs a little behind wall time when
                    // the main thread is slow.
                    seconds = seconds + 1;
                    onlineSeconds = seconds;
                    // At the 75th pass this is 75000, which formatDuration shows as "1分15秒".
                    long elapsedMs = seconds * 1000;
                    int finalSeconds = seconds;
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!stopRequested)
                            {
                                // Route mode "2" shows a plain connected label; other modes name
                                // the game and its server from the controller.
                                if (controller.getRouteMode().equals("2"))
                                {
                                    connectStateText.setText("已连接");
                                } else
                                {
                                    connectStateText.setText("正在加速: " + controller.getGameName() + " | " + controller.getGameServerName());
                                }
                                // Until both traffic texts exist the label shows only the public
                                // IP, if known, and the elapsed time; afterwards it adds upload
                                // and download first.
                                if (downloadInfo == null || "".equals(downloadInfo) || uploadInfo == null || "".equals(uploadInfo))
                                {
                                    if (!TextUtils.isEmpty(publicIpInfo))
                                    {
                                        speedLabel.setText("已加速: " + publicIpInfo + " | " + formatDuration(elapsedMs));
                                    } else
                                    {
                                        speedLabel.setText("已加速: " + formatDuration(elapsedMs));
                                    }
                                } else if (!TextUtils.isEmpty(publicIpInfo))
                                {
                                    speedLabel.setText("已加速: " + uploadInfo + "/" + downloadInfo + " | " + publicIpInfo + " | " + formatDuration(elapsedMs));
                                } else
                                {
                                    speedLabel.setText("已加速: " + uploadInfo + "/" + downloadInfo + " | " + formatDuration(elapsedMs));
                                }
                                // onlineTime is written only while no stop is requested, so a stop
                                // report carries the time reached before the stop.
                                onlineTime = String.valueOf(finalSeconds);
                            }
                        }
                    });
                    try
                    {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The pool takes no new tasks but keeps the running loop alive until it returns.
        monitorExecutor.shutdown();
    }

    /**
     * Splits milliseconds into days, hours, minutes, seconds and milliseconds and joins the
     * non-zero parts with their unit words; 3,723,000 gives "1小时2分3秒", and 0 gives an empty
     * string.
     */
    public static String formatDuration(long millis)
    {
        long days;
        long hours;
        long minutes;
        long seconds;
        long milliseconds;
        // The unit sizes are int, and a day is 86,400,000 ms, which fits; the arithmetic is done
        // in long because millis is long.
        int msPerSec = 1000;
        int msPerMin = msPerSec * 60;
        int msPerHour = msPerMin * 60;
        int msPerDay = msPerHour * 24;
        days = millis / msPerDay;
        hours = (millis - days * msPerDay) / msPerHour;
        minutes = (millis - days * msPerDay - hours * msPerHour) / msPerMin;
        seconds = (millis - days * msPerDay - hours * msPerHour - minutes * msPerMin) / msPerSec;
        milliseconds = millis - days * msPerDay - hours * msPerHour - minutes * msPerMin - seconds * msPerSec;
        StringBuffer sb = new StringBuffer();
        // Zero parts are left out entirely, so 60,000 shows only the minutes part.
        if (days > 0)
        {
            sb.append(days + "天");
        }
        if (hours > 0)
        {
            sb.append(hours + "小时");
        }
        if (minutes > 0)
        {
            sb.append(minutes + "分");
        }
        if (seconds > 0)
        {
            sb.append(seconds + "秒");
        }
        if (milliseconds > 0)
        {
            sb.append(milliseconds + "毫秒");
        }
        return sb.toString();
    }

    /**
     * Handles VPN status broadcasts: it maps the status name to a connection level while connected
     * to the selected line, and on a NOPROCESS detail picks the reset and reconnect path.
     */
    private void onVpnStatusReceived(Context context, Intent intentExtra)
    {
        if (isVpnConnected())
        {
            // valueOf requires the broadcast's status text to be an exact n.c_2 constant name, or
            // it throws IllegalArgumentException.
            onConnectionLevelChanged(n.c_2.valueOf(intentExtra.getStringExtra("status")));
        }
        // NOPROCESS is the case that triggers recovery, because all stop paths end here once the
        // tunnel process is gone.
        if (intentExtra.getStringExtra("detailstatus").equals("NOPROCESS"))
        {
            try
            {
                // The one-second pause runs on the thread delivering the broadcast, the main
                // thread for a receiver registered without a handler, and gives the state time to
                // settle before n.c() is checked.
                TimeUnit.SECONDS.sleep(1L);
                // Cleared so the next connection asks for the public IP again.
                ipFetched = false;
                if (!n.c())
                {
                    // Path order matters: a running switch monitor wins, then a pending retry,
                    // then a switch timeout, and only without any of these is the screen just
                    // reset.
                    if (monitorRunning)
                    {
                        resetUi();
                        if (!userStopped)
                        {
                            bindVpnService();
                            connectAfterWait();
                        }
                    } else if (retryPending)
                    {
                        cancelConnectTimeoutAndReset();
                        // Reconnect mode 0 retries with back-off, mode 2 turns Wi-Fi off, and any
                        // other mode only resets the screen.
                        if (NetUtil.getReconnectMode() == 0)
                        {
                            if (!userStopped)
                            {
                                bindVpnService();
                                connectAfterDelayedRetry();
                            }
                        } else if (NetUtil.getReconnectMode() == 2)
                        {
                            disableWifi(getContext());
                        }
                    } else if (switchTimedOut)
                    {
                        cancelSwitchTimeoutAndReset();
                    } else
                    {
                        resetToDisconnected();
                    }
                }
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the line to the recent-lines table as one comma-joined row, first removing one stored
     * entry when the table already holds 5000.
     */
    private void saveLineHistory(LineInfo lineInfo)
    {
        List<String> outStr = new ArrayList<>();
        // Sixteen fields in a fixed order, from area to config key; importMyLasts receives them as
        // one text row.
        outStr.add(lineInfo.getArea() + "," + lineInfo.getType() + "," + lineInfo.getRegionName() + "," + lineInfo.getSortNum() + "," + lineInfo.getProvinceName() + "," + lineInfo.getCityName() + "," + lineInfo.getName() + "," + lineInfo.getNasNum() + "," + lineInfo.getServerIp() + "," + lineInfo.getPort() + "," + lineInfo.getRate() + "," + lineInfo.getLineKind() + "," + lineInfo.getSubLines() + "," + lineInfo.getLoginType() + "," + lineInfo.getProtoMode() + "," + lineInfo.getConfigKey());
        lineDb = new LinesDatabaseHelper(getContext());
        recentLines = lineDb.getMyLasts();
        // Keep the history bounded by dropping the oldest entry
        if (recentLines.size() >= 5000)
        {
            // Index 4999 is the 5000th entry of the list getMyLasts returns; it is looked up again
            // by name because removeFromMyLasts takes the database record.
            LineInfo lastLine = recentLines.get(4999);
            lineDb = new LinesDatabaseHelper(getContext());
            LineInfo lastLineInfo = lineDb.findServerByHost(lastLine.getName());
            lineDb.removeFromMyLasts(lastLineInfo);
        }
        lineDb.importMyLasts(outStr);
    }

    /**
     * Applies a connection level: LEVEL_CONNECTED starts the session work, while any other level
     * updates the status text and, only if the connection had been up, marks a retry and stops the
     * service.
     */
    private void onConnectionLevelChanged(n.c_2 connectionLevel)
    {
        switch (connectionLevel)
        {
            case LEVEL_CONNECTED:
                // Session start: fills the report fields, starts the traffic monitor, may query
                // the public IP, saves the line in history and clears the retry state.
                connected = true;
                localIpText.setText("本地IP: " + localIp);
                peerIp = localIp;
                // clientIp is the second comma-separated field of the text n.a returns for the
                // application context.
                clientIp = n.a(getActivity().getApplicationContext()).split(",")[1];
                // A millisecond timestamp labels this session; the status and stop reports send
                // the same value until the next connect.
                uniqueId = String.valueOf(System.currentTimeMillis());
                userName = userId;
                connectStateText.setText("已连接");
                connectIcon.setImageResource(R.drawable.mainconnectstatus2);
                connectStatusText.setText("停止加速");
                startTrafficMonitor();
                AppController controller = (AppController) getActivity().getApplicationContext();
                // The public IP is queried only when the flag is "2", the check is enabled and
                // this connection has no answer yet.
                if (controller.getIpQueryFlag().equals("2"))
                {
                    if (ipCheckEnabled && !ipFetched)
                    {
                        fetchPublicIp();
                    }
                }
                // When the user's setting asks for it and the screen is in front, the task moves
                // to the back once connected.
                if (!paused && NetUtil.isMoveToBack())
                {
                    getActivity().moveTaskToBack(true);
                }
                saveLineHistory(selectedLine);
                retryPending = false;
                retryCount = 0;
                // Status polling is needed only with server-issued credentials, matching the stop
                // report in stopVpnService.
                if (!directLogin)
                {
                    startStatusPolling(userName);
                }
                return;
            // For the other levels the break leads to stopVpnService only after a drop from
            // connected; a level seen while still connecting just updates the text and returns.
            case LEVEL_NOTCONNECTED:
                localIpText.setText("");
                remoteIpText.setText("");
                connectStateText.setText("正在准备连接...");
                downloadText.setText("");
                uploadText.setText("");
                speedLabel.setText("");
                connectIcon.setImageResource(R.drawable.mainconnectstatus);
                connectStatusText.setText("启动加速");
                if (connected)
                {
                    connected = false;
                    retryPending = true;
                    break;
                }
                return;
            case LEVEL_START:
                connectStateText.setText("开始连接...");
                if (connected)
                {
                    connected = false;
                    retryPending = true;
                    break;
                }
                return;
            case LEVEL_NONETWORK:
                connectStateText.setText("正在准备网络...");
                if (connected)
                {
                    connected = false;
                    retryPending = true;
                    connectStateText.setText("正在准备恢复网络");
                    break;
                }
                return;
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                connectStateText.setText("正在网络连接与认证...");
                if (connected)
                {
                    connected = false;
                    retryPending = true;
                    connectStateText.setText("连接正在恢复");
                    break;
                }
                return;
            case LEVEL_CONNECTING_SERVER_REPLIED:
                connectStateText.setText("正在准备IP路由...");
                if (connected)
                {
                    connected = false;
                    retryPending = true;
                    break;
                }
                return;
            default:
                if (connected)
                {
                    connected = false;
                    retryPending = true;
                    break;
                }
                return;
        }
        // A dropped connection is torn down so the retry logic can take over
        stopVpnService();
    }

    /**
     * Shows session traffic from a traffic broadcast and keeps the raw byte counts for the server
     * reports; broadcasts are ignored unless connected to the selected line.
     */
    private void onTrafficReceived(Context context, Intent intentExtra)
    {
        if (isVpnConnected())
        {
            String downloadStr = "";
            String uploadStr = "";
            downloadInfo = "";
            uploadInfo = "";
            // The first broadcast after this fragment is created only clears the fields, since the
            // flag is never set back.
            if (firstTrafficEvent)
            {
                firstTrafficEvent = false;
            } else
            {
                // Session texts go into the traffic_in and traffic_out formats; the byte extras
                // are kept as text for xmitdata and recvdata.
                downloadStr = String.format(getResources().getString(R.string.traffic_in), intentExtra.getStringExtra("download_session"));
                downloadBytes = intentExtra.getStringExtra("download_byte");
                uploadStr = String.format(getResources().getString(R.string.traffic_out), intentExtra.getStringExtra("upload_session"));
                uploadBytes = intentExtra.getStringExtra("upload_byte");
            }
            downloadText.setText(downloadStr);
            uploadText.setText(uploadStr);
            downloadInfo = downloadStr;
            uploadInfo = uploadStr;
        }
    }

    /**
     * Loads account and settings from the controller, fills the header labels, chooses
     * selectedLine, and sets the connect controls to match the current VPN state; called once from
     * onCreateView.
     */
    private void loadIntentExtras(Intent intent)
    {
        autoConnect = intent.getBooleanExtra("autoConnection", false);
        intent.getBooleanExtra("fastConnection", false);
        userMac = "";
        AppController controller = (AppController) getActivity().getApplicationContext();
        controller.reloadUserInfo();
        lastLineId = controller.getLastLineName();
        lineId = NetUtil.getAutoLineName();
        userId = controller.getLoginUserId();
        password = controller.getUserPassword();
        localIp = controller.getLocalIp();
        accountStatus = controller.getAccountStatus();
        realNameRequired = controller.getRealNameRequired();
        authStatus = controller.getRealNameStatus();
        String realUserId = controller.getLoginUserId();
        // Same six-character key as in prepareVpnProfile, appended as checkcode to the game page
        // URL along with the user id.
        String authKey = ActiveLineHolder.md5(realUserId).substring(6, 12);
        authKey = ActiveLineHolder.md5(authKey).substring(8, 14);
        gameUrl = getResources().getString(R.string.url_webgame).replace("web2_domainname", controller.getWeb2Domain()) + "?userid=" + realUserId + "&checkcode=" + authKey;
        // Equal versions show only the current one; a differing one is shown next to it only when
        // the update flag is "2".
        if (controller.getLatestVersion().equals(getAppVersion(getContext())))
        {
            versionText.setText("当前版本: " + getAppVersion(getContext()));
        } else if (controller.getUpdateFlag().equals("2"))
        {
            versionText.setText("当前版本: " + getAppVersion(getContext()) + " 最新版本: " + controller.getLatestVersion());
        } else
        {
            versionText.setText("当前版本: " + getAppVersion(getContext()));
        }
        usernameText.setText(controller.getLoginUserId() + "  " + controller.getAccountInfo());
        if (NetUtil.isAutoSwitch() || NetUtil.isTimedSwitch())
        {
            chooseLineIcon.setImageResource(R.drawable.time);
        } else
        {
            chooseLineIcon.setImageResource(R.drawable.arrow3);
        }
        // A null or empty flag turns the IP check off; "2" turns it on; any other value leaves the
        // earlier setting.
        if (controller.getIpQueryFlag() != null && !"".equals(controller.getIpQueryFlag()))
        {
            if ("2".equals(controller.getIpQueryFlag()))
            {
                ipCheckEnabled = true;
            }
        } else
        {
            ipCheckEnabled = false;
        }
        if (NetUtil.isSmartSelect())
        {
            aiRadio.setChecked(true);
            manualRadio.setChecked(false);
        } else
        {
            aiRadio.setChecked(false);
            manualRadio.setChecked(true);
        }
        // A ping saved in the controller by an earlier lookup is shown until a fresh ping ends.
        linePing = controller.getLinePing();
        if (linePing == null)
        {
            linePing = "-";
        }
        // Auto-switch mode uses the NetUtil line name; other modes use the controller's last line
        // name.
        if (NetUtil.isAutoSwitch())
        {
            // With no saved name the first online line is taken for switch order 0, else a random
            // one, for example index 2 of a five-line list.
            if (TextUtils.isEmpty(lineId))
            {
                lineDb = new LinesDatabaseHelper(getContext());
                cachedLineList = lineDb.getMyLinesOnline();
                if (cachedLineList.size() != 0)
                {
                    if (NetUtil.getSwitchOrder() == 0)
                    {
                        lineId = cachedLineList.get(0).getName();
                    } else
                    {
                        int randomIndex = ThreadLocalRandom.current().nextInt(0, cachedLineList.size());
                        lineId = cachedLineList.get(randomIndex).getName();
                    }
                    lineDb = new LinesDatabaseHelper(getContext());
                    selectedLine = lineDb.findServerByHost(lineId);
                    // A record is accepted when it has an area or a name; otherwise the label
                    // shows that no line is selected and the saved name is cleared.
                    if (selectedLine != null && (!TextUtils.isEmpty(selectedLine.getArea()) || !TextUtils.isEmpty(selectedLine.getName())))
                    {
                        currentLineText.setText(selectedLine.getArea() + " -> " + selectedLine.getName());
                        NetUtil.setAutoLineName(selectedLine.getName());
                    } else
                    {
                        currentLineText.setText("未选择线路");
                        NetUtil.setAutoLineName(null);
                    }
                } else
                {
                    currentLineText.setText("未选择线路");
                    NetUtil.setAutoLineName(null);
                }
            } else
            {
                lineDb = new LinesDatabaseHelper(getContext());
                // A saved name that findMyLineByHost no longer knows is replaced by a fresh pick
                // from the online list; a known one is loaded again through findServerByHost.
                selectedLine = lineDb.findMyLineByHost(lineId);
                if (selectedLine == null)
                {
                    cachedLineList = lineDb.getMyLinesOnline();
                    if (cachedLineList.size() != 0)
                    {
                        if (NetUtil.getSwitchOrder() == 0)
                        {
                            lineId = cachedLineList.get(0).getName();
                        } else
                        {
                            int randomIndex = ThreadLocalRandom.current().nextInt(0, cachedLineList.size());
                            lineId = cachedLineList.get(randomIndex).getName();
                        }
                        selectedLine = lineDb.findServerByHost(lineId);
                        if (selectedLine != null && (!TextUtils.isEmpty(selectedLine.getArea()) || !TextUtils.isEmpty(selectedLine.getName())))
                        {
                            currentLineText.setText(selectedLine.getArea() + " -> " + selectedLine.getName());
                            NetUtil.setAutoLineName(selectedLine.getName());
                        } else
                        {
                            currentLineText.setText("未选择线路");
                            NetUtil.setAutoLineName(null);
                        }
                    } else
                    {
                        currentLineText.setText("未选择线路");
                        NetUtil.setAutoLineName(null);
                    }
                } else
                {
                    lineDb = new LinesDatabaseHelper(getContext());
                    selectedLine = lineDb.findServerByHost(lineId);
                    if (selectedLine != null && (!TextUtils.isEmpty(selectedLine.getArea()) || !TextUtils.isEmpty(selectedLine.getName())))
                    {
                        currentLineText.setText(selectedLine.getArea() + " -> " + selectedLine.getName());
                        NetUtil.setAutoLineName(selectedLine.getName());
                    } else
                    {
                        currentLineText.setText("未选择线路");
                        NetUtil.setAutoLineName(null);
                    }
                }
            }
        } else
        {
            // Manual mode restores the last line with the ping text after it and saves its name
            // through NetUtil.setSelectedLineName.
            if (!TextUtils.isEmpty(lastLineId))
            {
                lineDb = new LinesDatabaseHelper(getContext());
                selectedLine = lineDb.findServerByHost(lastLineId);
                if (selectedLine != null && (!TextUtils.isEmpty(selectedLine.getArea()) || !TextUtils.isEmpty(selectedLine.getName())))
                {
                    currentLineText.setText(selectedLine.getArea() + " -> " + selectedLine.getName() + "  |  " + linePing);
                    NetUtil.setSelectedLineName(selectedLine.getName());
                } else
                {
                    currentLineText.setText("未选择线路");
                    NetUtil.setSelectedLineName(null);
                }
            } else
            {
                currentLineText.setText("未选择线路");
                NetUtil.setSelectedLineName(null);
            }
        }
        // While not connected the chosen line is pinged on a worker, and the result is shown and
        // kept in the controller.
        if (!connected)
        {
            if (selectedLine != null && !TextUtils.isEmpty(selectedLine.getServerIp()) && !TextUtils.isEmpty(selectedLine.getName()))
            {
                ExecutorService pingExecutor = Executors.newFixedThreadPool(4);
                pingExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The worker blocks in NetExecutor.execute until the ping task ends, then
                        // reads its result text.
                        PingTask pingTask = new PingTask(selectedLine.getServerIp(), 3, 5, new StringBuffer());
                        NetExecutor.execute(pingTask);
                        String pingResult = pingTask.getResult();
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                controller.setLinePing(pingResult);
                                linePing = pingResult;
                                currentLineText.setText(selectedLine.getArea() + " -> " + selectedLine.getName() + "  |  " + linePing);
                            }
                        });
                    }
                });
                pingExecutor.shutdown();
            }
        }
        localIpText.setText("");
        remoteIpText.setText("");
        connectStateText.setText("未连接");
        downloadText.setText("");
        uploadText.setText("");
        speedLabel.setText("");
        downloadText.setTextColor(Color.parseColor("#ffffff"));
        uploadText.setTextColor(Color.parseColor("#ffffff"));
        // Without a selected or an active line there is nothing more to show, so the idle labels
        // set above stay.
        if (selectedLine == null && ActiveLineHolder.activeLine == null)
        {
            return;
        }
        // Falls back to the line recorded by requestVpnPermission, so a running connection is
        // still shown after the view is rebuilt.
        if (selectedLine == null)
        {
            selectedLine = ActiveLineHolder.activeLine;
        }
        // The controls show connected only when the active line matches selectedLine; otherwise
        // they show idle.
        if (isVpnConnected())
        {
            localIpText.setText("本地IP: " + localIp);
            connectStateText.setText("已连接");
            connectIcon.setImageResource(R.drawable.mainconnectstatus2);
            connectStatusText.setText("停止加速");
            progressView.setProgressColor(progressColors);
            progressView.setProgress(100);
        } else
        {
            localIpText.setText("");
            remoteIpText.setText("");
            connectStateText.setText("未连接");
            downloadText.setText("");
            uploadText.setText("");
            speedLabel.setText("");
            connectIcon.setImageResource(R.drawable.mainconnectstatus);
            connectStatusText.setText("启动加速");
            progressView.setProgressColor(Color.parseColor("#ffffff"));
            progressView.setProgress(1);
        }
    }

    /**
     * Posts a session status report to the server in a loop while connected, and ends the
     * connection when the reply id is "4" or "5".
     */
    private void startStatusPolling(String realUserIdParam)
    {
        Thread statusThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Each pass sleeps 7 s, reports, then sleeps the controller's status interval;
                // with an interval of 30000 ms a report goes out about every 37 s plus request
                // time.
                while (connected)
                {
                    try
                    {
                        Thread.sleep(7000L);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    // Checked again after the sleep so a connection that ended meanwhile sends no
                    // further report.
                    if (!connected)
                    {
                        break;
                    }
                    AppController controller = (AppController) getActivity().getApplicationContext();
                    HttpURLConnection connection = null;
                    try
                    {
                        String resultMessage;
                        String authKey = realUserIdParam;
                        authKey = ActiveLineHolder.md5(authKey).substring(6, 12);
                        authKey = ActiveLineHolder.md5(authKey).substring(8, 14);
                        String urlStr = getResources().getString(R.string.url_statuscheck);
                        urlStr = urlStr.replace("sys2_domainname", controller.getSysDomain());
                        URL url = new URL(urlStr);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("POST");
                        connection.setConnectTimeout(4000);
                        connection.setReadTimeout(4000);
                        connection.setDoInput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        String postData = "";
                        // URLEncoder.encode throws on null, for example the byte counts before the
                        // second traffic broadcast; the catch below logs it and the loop goes on.
                        postData += "serverip=" + URLEncoder.encode(serverIp, "utf-8");
                        postData += "&clientip=" + URLEncoder.encode(clientIp, "utf-8");
                        postData += "&userpeerip=" + URLEncoder.encode(peerIp, "utf-8");
                        postData += "&onlinetime=" + URLEncoder.encode(onlineTime, "utf-8");
                        postData += "&xmitdata=" + URLEncoder.encode(downloadBytes, "utf-8");
                        postData += "&recvdata=" + URLEncoder.encode(uploadBytes, "utf-8");
                        postData += "&username=" + URLEncoder.encode(userName, "utf-8");
                        postData += "&uniqueid=" + URLEncoder.encode(uniqueId, "utf-8");
                        postData += "&usermac=" + URLEncoder.encode(userMac, "utf-8");
                        postData += "&useroutip=" + URLEncoder.encode(userOutIp, "utf-8");
                        postData += "&secstr=" + URLEncoder.encode(authKey, "utf-8");
                        // The encoded form is plain ASCII, so the character count equals the
                        // number of bytes written.
                        connection.setRequestProperty("Content-Length", String.valueOf(postData.length()));
                        connection.setDoOutput(true);
                        connection.getOutputStream().write(postData.getBytes());
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder result = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null)
                        {
                            result.append(line);
                        }
                        resultMessage = result.toString();
                        if (resultMessage != null && resultMessage.startsWith("\ufeff"))
                        {
                            resultMessage = resultMessage.substring(1);
                        }
                        if (!TextUtils.isEmpty(resultMessage))
                        {
                            JSONObject resultJson = new JSONObject(resultMessage);
                            String state = resultJson.getString("id");
                            // The server asks to drop this session
                            if ((state.equals("4") || state.equals("5")) && isVpnConnected())
                            {
                                // The flags are changed before the stop so the NOPROCESS broadcast
                                // that follows takes the retry path.
                                if (connected)
                                {
                                    connected = false;
                                    retryPending = true;
                                }
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        connectStateText.setText("已断开");
                                        publicIpInfo = "";
                                        downloadText.setText("");
                                        uploadText.setText("");
                                        speedLabel.setText("");
                                        stopRequested = true;
                                        connectIcon.setImageResource(R.drawable.mainconnectstatus);
                                        connectStatusText.setText("启动加速");
                                        progressView.setProgressColor(Color.parseColor("#ffffff"));
                                        progressView.setProgress(1);
                                        stopVpnService();
                                    }
                                });
                            }
                        }
                    } catch (Exception e)
                    {
                        // Any network or parse failure is only logged, so one failed report does
                        // not end the loop.
                        Log.i(logTag, e.toString());
                    } finally
                    {
                        if (connection != null)
                        {
                            connection.disconnect();
                        }
                    }
                    try
                    {
                        Thread.sleep(controller.getStatusInterval());
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
        statusThread.start();
    }

    /**
     * Returns the app's version name, or null when the package manager cannot find this package.
     */
    public static String getAppVersion(Context context)
    {
        PackageManager pm = context.getPackageManager();
        String version = null;
        try
        {
            version = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Sends a final session report on a new thread after a two-second wait; only credentials
     * issued by the server need it.
     */
    private void reportStopStatus(String realUserIdParam)
    {
        Thread reportThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpURLConnection connection = null;
                // directLogin is read again on this thread, so a new profile built during the wait
                // can skip the report.
                if (!directLogin)
                {
                    try
                    {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    try
                    {
                        AppController controller = (AppController) getActivity().getApplicationContext();
                        String authKey = realUserIdParam;
                        authKey = ActiveLineHolder.md5(authKey).substring(6, 12);
                        authKey = ActiveLineHolder.md5(authKey).substring(8, 14);
                        String urlStr = getResources().getString(R.string.url_stopcheck);
                        urlStr = urlStr.replace("sys2_domainname", controller.getSysDomain());
                        URL url = new URL(urlStr);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("POST");
                        connection.setConnectTimeout(4000);
                        connection.setReadTimeout(4000);
                        connection.setDoInput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        String postData = "";
                        postData += "serverip=" + URLEncoder.encode(serverIp, "utf-8");
                        postData += "&clientip=" + URLEncoder.encode(clientIp, "utf-8");
                        postData += "&userpeerip=" + URLEncoder.encode(peerIp, "utf-8");
                        postData += "&onlinetime=" + URLEncoder.encode(onlineTime, "utf-8");
                        postData += "&xmitdata=" + URLEncoder.encode(downloadBytes, "utf-8");
                        postData += "&recvdata=" + URLEncoder.encode(uploadBytes, "utf-8");
                        postData += "&username=" + URLEncoder.encode(userName, "utf-8");
                        postData += "&uniqueid=" + URLEncoder.encode(uniqueId, "utf-8");
                        // The stop report sends the same fields as the status report without
                        // usermac and useroutip.
                        postData += "&secstr=" + URLEncoder.encode(authKey, "utf-8");
                        connection.setRequestProperty("Content-Length", String.valueOf(postData.length()));
                        connection.setDoOutput(true);
                        connection.getOutputStream().write(postData.getBytes());
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder result = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null)
                        {
                            result.append(line);
                        }
                        String resultMessage = result.toString();
                        if (resultMessage != null && resultMessage.startsWith("\ufeff"))
                        {
                            resultMessage = resultMessage.substring(1);
                        }
                        if (!TextUtils.isEmpty(resultMessage))
                        {
                            new JSONObject(resultMessage).getString("id");
                        }
                    } catch (Exception e)
                    {
                        Log.i(logTag, e.toString());
                    } finally
                    {
                        if (connection != null)
                        {
                            connection.disconnect();
                        }
                    }
                }
            }
        });
        reportThread.start();
    }

    /**
     * Monitor-path reconnect from the NOPROCESS handler: checks the account, restarts the progress
     * animation, then calls waitAndReconnect on the same thread.
     */
    private void connectAfterWait()
    {
        connectStateText.setText("正在准备连接...");
        if (!isVpnConnected())
        {
            // As on the start tap, only account status "2" may reconnect; otherwise a toast asks
            // for recharge.
            if (accountStatus.equals("2"))
            {
                connectStateText.setText("正在准备连接...");
                stopRequested = false;
                downloadText.setText("");
                uploadText.setText("");
                speedLabel.setText("");
                downloadText.setTextColor(Color.parseColor("#ffffff"));
                uploadText.setTextColor(Color.parseColor("#ffffff"));
                progressView.setProgressColor(Color.parseColor("#ffffff"));
                progressView.setProgress(1);
                progressView.setProgressColor(progressColors);
                // Same animation as the start tap, except that a stop also puts the connect icon
                // and text back to idle.
                ExecutorService progressExecutor = Executors.newFixedThreadPool(2);
                progressExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int progress = 0;
                        while (progress < 100)
                        {
                            if (progress >= 99)
                            {
                                progress = 0;
                            }
                            progress = progress + 1;
                            if (connected)
                            {
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {

                                        progressView.setProgress(100);
                                    }
                                });
                                break;
                            } else
                            {
                                if (stopRequested)
                                {
                                    getActivity().runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            connectIcon.setImageResource(R.drawable.mainconnectstatus);
                                            connectStatusText.setText("启动加速");
                                            progressView.setProgressColor(Color.parseColor("#ffffff"));
                                            progressView.setProgress(1);
                                        }
                                    });
                                    break;
                                }
                                int finalProgress = progress;
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        progressView.setProgress(finalProgress);
                                    }
                                });
                                try
                                {
                                    Thread.sleep(100L);
                                } catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
                progressExecutor.shutdown();
                // Runs on the thread handling the broadcast and blocks it for about a second in
                // waitAndReconnect.
                waitAndReconnect();
            } else
            {
                Toast.makeText(getContext(), "您的帐户无剩余时间,请充值后使用", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Retry-path reconnect from the NOPROCESS handler; same checks and animation as
     * connectAfterWait, but the attempt itself goes through startDelayedRetry.
     */
    private void connectAfterDelayedRetry()
    {
        connectStateText.setText("正在准备连接...");
        if (!isVpnConnected())
        {
            if (accountStatus.equals("2"))
            {
                connectStateText.setText("正在准备连接...");
                stopRequested = false;
                downloadText.setText("");
                uploadText.setText("");
                speedLabel.setText("");
                downloadText.setTextColor(Color.parseColor("#ffffff"));
                uploadText.setTextColor(Color.parseColor("#ffffff"));
                progressView.setProgressColor(Color.parseColor("#ffffff"));
                progressView.setProgress(1);
                progressView.setProgressColor(progressColors);
                ExecutorService progressExecutor = Executors.newFixedThreadPool(2);
                progressExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int progress = 0;
                        while (progress < 100)
                        {
                            if (progress >= 99)
                            {
                                progress = 0;
                            }
                            progress = progress + 1;
                            if (connected)
                            {
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {

                                        progressView.setProgress(100);
                                    }
                                });
                                break;
                            } else
                            {
                                if (stopRequested)
                                {
                                    getActivity().runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            progressView.setProgressColor(Color.parseColor("#ffffff"));
                                            progressView.setProgress(1);
                                        }
                                    });
                                    break;
                                }
                                int finalProgress = progress;
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        progressView.setProgress(finalProgress);
                                    }
                                });
                                try
                                {
                                    Thread.sleep(100L);
                                } catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
                progressExecutor.shutdown();
                // startDelayedRetry returns at once; its wait and attempt run on a new thread.
                startDelayedRetry();
            } else
            {
                Toast.makeText(getContext(), "您的帐户无剩余时间,请充值后使用", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts a one-second watch loop for auto or timed switching; without either setting nothing
     * starts and monitorRunning keeps its value.
     */
    private void startMonitorThread()
    {
        if (NetUtil.isAutoSwitch())
        {
            // Limit and online seconds are both in seconds; with a limit of 600 the line changes
            // after ten minutes online.
            aiRetryLimit = NetUtil.getAutoSwitchSeconds();
            monitorRunning = true;
            ExecutorService monitorExecutor = Executors.newFixedThreadPool(2);
            monitorExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    int seconds = 0;
                    while (true)
                    {
                        // Clearing monitorRunning is the only way the shown code ends this loop.
                        if (!monitorRunning)
                        {
                            return;
                        }
                        try
                        {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        seconds = seconds + 1;
                        // Checked only on the 16th pass, so once connected the counter runs past
                        // 16 and this check stays quiet until the switch branch zeroes it.
                        if (seconds == 16 && !connected)
                        {
                            if (selectedLine != null)
                            {
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        connectStateText.setText("无法连接,正在准备下一次连接");
                                        resetAfterTimeout();
                                    }
                                });
                            }
                            seconds = 0;
                        }
                        // The lineSwitchNeeded guard keeps the switch from firing again while the
                        // previous one is being handled.
                        if (onlineSeconds >= aiRetryLimit && !lineSwitchNeeded)
                        {
                            if (selectedLine != null)
                            {
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        // Setting lineSwitchNeeded ends the traffic monitor loop,
                                        // so onlineSeconds stops growing.
                                        lineSwitchNeeded = true;
                                        onlineSeconds = 0;
                                        connectStateText.setText("正在准备下一次连接");
                                        // The reset stops the tunnel; the NOPROCESS that follows
                                        // sees monitorRunning and reconnects through
                                        // connectAfterWait and waitAndReconnect, which moves to
                                        // the next line.
                                        resetAfterTimeout();
                                    }
                                });
                            }
                            // After a switch the loop starts over at once without the 16-second
                            // check for this pass.
                            seconds = 0;
                            continue;
                        }
                    }
                }
            });
            monitorExecutor.shutdown();
        } else if (NetUtil.isTimedSwitch())
        {
            // Timed mode uses its own limit and reconnects the same line, since waitAndReconnect
            // refreshes the line only in auto-switch mode.
            manualRetryLimit = NetUtil.getTimedSwitchSeconds();
            monitorRunning = true;
            ExecutorService monitorExecutor = Executors.newFixedThreadPool(2);
            monitorExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    int seconds = 0;
                    while (true)
                    {
                        if (!monitorRunning)
                        {
                            return;
                        }
                        try
                        {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        seconds = seconds + 1;
                        if (seconds == 16 && !connected)
                        {
                            if (selectedLine != null)
                            {
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        connectStateText.setText("无法连接,正在准备下一次连接");
                                        resetAfterTimeout();
                                    }
                                });
                            }
                            seconds = 0;
                        }
                        // Unlike the auto branch there is no lineSwitchNeeded guard, so the
                        // traffic monitor keeps counting until the stop takes effect.
                        if (onlineSeconds >= manualRetryLimit)
                        {
                            if (selectedLine != null)
                            {
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {

                                        onlineSeconds = 0;
                                        connectStateText.setText("正在准备下一次连接");
                                        resetAfterTimeout();
                                    }
                                });
                            }
                            seconds = 0;
                            continue;
                        }
                    }
                }
            });
            monitorExecutor.shutdown();
        }
    }

    /**
     * Stops the tunnel only when connected to the selected line; when not connected it leaves the
     * labels alone.
     */
    private void resetAfterTimeout()
    {
        if (isVpnConnected())
        {
            connectStateText.setText("已断开");
            publicIpInfo = "";
            downloadText.setText("");
            uploadText.setText("");
            speedLabel.setText("");
            // stopRequested ends any running progress animation and freezes the speed label until
            // the next start.
            stopRequested = true;
            connectIcon.setImageResource(R.drawable.mainconnectstatus);
            connectStatusText.setText("启动加速");
            progressView.setProgressColor(Color.parseColor("#ffffff"));
            progressView.setProgress(1);
            stopVpnService();
        }
    }

    /**
     * Takes a partial wake lock named after this class so the worker threads keep running with the
     * screen off; it does nothing if a lock object already exists.
     */
    private void acquireWakeLock()
    {
        if (wakeLock == null)
        {
            PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MainFragment.class.getCanonicalName());
            if (wakeLock != null)
            {
                wakeLock.acquire();
                wakeLockHeld = true;
            }
        }
    }

    /**
     * Rebinds to the VPN service only when it is not running, unbinding an earlier binding first
     * so vpnConnection is not bound twice.
     */
    private void bindVpnService()
    {
        if (!isVpnServiceRunning())
        {
            if (serviceBound)
            {
                serviceBound = false;
                getContext().unbindService(vpnConnection);
            }
            Intent intent = new Intent(getContext(), OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.START_SERVICE");
            // BIND_AUTO_CREATE creates the service if needed; bindService's result is kept so the
            // unbind steps know whether to act.
            serviceBound = getContext().bindService(intent, vpnConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * True only when the recorded active line has the same name as selectedLine and n.c() returns
     * true; with a different line selected it returns false whatever n.c() reports.
     */
    private boolean isVpnConnected()
    {
        if (ActiveLineHolder.activeLine != null && selectedLine != null && ActiveLineHolder.activeLine.getName().equals(selectedLine.getName()))
        {
            return n.c();
        }
        return false;
    }

    /**
     * In auto-switch mode moves selectedLine to another online line and shows it; requires
     * selectedLine to be non-null.
     */
    private void refreshSmartLine()
    {
        if (NetUtil.isAutoSwitch())
        {
            lineDb = new LinesDatabaseHelper(getContext());
            cachedLineList = lineDb.getMyLinesOnline();
            String currentLineId = selectedLine.getName();
            // Sequential order moves to the next line, wrapping around; otherwise pick at random
            if (NetUtil.getSwitchOrder() == 0)
            {
                // With [A, B, C] the line after B is C and after C it wraps to A; a current name
                // not found in the list leaves selectedLine unchanged.
                for (int i = 0; i < cachedLineList.size(); i++)
                {
                    if (currentLineId.equals(cachedLineList.get(i).getName()))
                    {
                        if (i == cachedLineList.size() - 1)
                        {
                            selectedLine = cachedLineList.get(0);
                            break;
                        } else
                        {
                            selectedLine = cachedLineList.get(i + 1);
                            break;
                        }
                    }
                }
            } else
            {
                int randomIndex = ThreadLocalRandom.current().nextInt(0, cachedLineList.size());
                selectedLine = cachedLineList.get(randomIndex);
            }
            NetUtil.setAutoLineName(selectedLine.getName());
            currentLineText.setText(selectedLine.getArea() + " -> " + selectedLine.getName());
            lineDb = new LinesDatabaseHelper(getContext());
            // The list entry is replaced by the full record from findServerByHost, which
            // prepareVpnProfile reads.
            selectedLine = lineDb.findServerByHost(selectedLine.getName());
        }
    }

    /**
     * Scans the running services for the VPN service's class name; true on the first match.
     */
    private boolean isVpnServiceRunning()
    {
        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo serviceInfo : serviceList)
        {
            if ("de.blinkt.openvpn.core.OpenVPNService".equals(serviceInfo.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A wake lock still held from onPause is released when the fragment is destroyed.
        releaseWakeLock();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Unregisters the receivers registered in onCreateView and unbinds the service, keeping
        // each register and bind in pair with this view.
        getContext().unregisterReceiver(vpnStatusReceiver);
        getContext().unregisterReceiver(trafficReceiver);
        if (serviceBound)
        {
            serviceBound = false;
            getContext().unbindService(vpnConnection);
        }
        // Cleared so setUserVisibleHint no longer loads pages into views that are gone.
        fragmentActive = false;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
        adLoaded = false;
        gameLoaded = false;
        // The wake lock taken while paused keeps background reconnects and reports going; onResume
        // releases it.
        if (!wakeLockHeld)
        {
            acquireWakeLock();
        }
    }

    @Override
    public void onResume()
    {
        // Re-reads the saved line names and account state, logs out a locked or cancelled account,
        // picks selectedLine again the same way as loadIntentExtras, and brings the controls in
        // line with the VPN state.
        super.onResume();
        paused = false;
        AppController controller = (AppController) getActivity().getApplicationContext();
        lastLineId = controller.getLastLineName();
        lineId = NetUtil.getAutoLineName();
        usernameText.setText(controller.getLoginUserId() + "  " + controller.getAccountInfo());
        // A lock status of "2" logs the user out and opens the login screen in a new task that
        // replaces this one.
        if (controller.getLockStatus().equals("2"))
        {
            Toast.makeText(getContext(), "账户锁定", Toast.LENGTH_SHORT).show();
            controller.setLoggedIn(false);
            Intent loginIntent = new Intent(getContext(), LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(loginIntent);
        }

        if (controller.getCancelStatus().equals("2"))
        {
            Toast.makeText(getContext(), "账户注消", Toast.LENGTH_SHORT).show();
            controller.setLoggedIn(false);
            Intent loginIntent = new Intent(getContext(), LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(loginIntent);
        }
        if (NetUtil.isAutoSwitch() || NetUtil.isTimedSwitch())
        {
            chooseLineIcon.setImageResource(R.drawable.time);
        } else
        {
            chooseLineIcon.setImageResource(R.drawable.arrow3);
        }
        if (NetUtil.isSmartSelect())
        {
            aiRadio.setChecked(true);
            manualRadio.setChecked(false);
        } else
        {
            aiRadio.setChecked(false);
            manualRadio.setChecked(true);
        }
        linePing = controller.getLinePing();
        if (linePing == null)
        {
            linePing = "-";
        }
        // Same selection rules as loadIntentExtras, run again because settings or the line list
        // may have changed while away.
        if (NetUtil.isAutoSwitch())
        {
            if (TextUtils.isEmpty(lineId))
            {
                lineDb = new LinesDatabaseHelper(getContext());
                cachedLineList = lineDb.getMyLinesOnline();
                if (cachedLineList.size() != 0)
                {
                    if (NetUtil.getSwitchOrder() == 0)
                    {
                        lineId = cachedLineList.get(0).getName();
                    } else
                    {
                        int randomIndex = ThreadLocalRandom.current().nextInt(0, cachedLineList.size());
                        lineId = cachedLineList.get(randomIndex).getName();
                    }
                    lineDb = new LinesDatabaseHelper(getContext());
                    selectedLine = lineDb.findServerByHost(lineId);
                    if (selectedLine != null && (!TextUtils.isEmpty(selectedLine.getArea()) || !TextUtils.isEmpty(selectedLine.getName())))
                    {
                        currentLineText.setText(selectedLine.getArea() + " -> " + selectedLine.getName());
                        NetUtil.setAutoLineName(selectedLine.getName());
                    } else
                    {
                        currentLineText.setText("未选择线路");
                        NetUtil.setAutoLineName(null);
                    }
                } else
                {
                    currentLineText.setText("未选择线路");
                    NetUtil.setAutoLineName(null);
                }
            } else
            {
                lineDb = new LinesDatabaseHelper(getContext());
                selectedLine = lineDb.findMyLineByHost(lineId);
                if (selectedLine == null)
                {
                    cachedLineList = lineDb.getMyLinesOnline();
                    if (cachedLineList.size() != 0)
                    {
                        if (NetUtil.getSwitchOrder() == 0)
                        {
                            lineId = cachedLineList.get(0).getName();
                        } else
                        {
                            int randomIndex = ThreadLocalRandom.current().nextInt(0, cachedLineList.size());
                            lineId = cachedLineList.get(randomIndex).getName();
                        }
                        selectedLine = lineDb.findServerByHost(lineId);
                        if (selectedLine != null && (!TextUtils.isEmpty(selectedLine.getArea()) || !TextUtils.isEmpty(selectedLine.getName())))
                        {
                            currentLineText.setText(selectedLine.getArea() + " -> " + selectedLine.getName());
                            NetUtil.setAutoLineName(selectedLine.getName());
                        } else
                        {
                            currentLineText.setText("未选择线路");
                            NetUtil.setAutoLineName(null);
                        }
                    } else
                    {
                        currentLineText.setText("未选择线路");
                        NetUtil.setAutoLineName(null);
                    }
                } else
                {
                    lineDb = new LinesDatabaseHelper(getContext());
                    selectedLine = lineDb.findServerByHost(lineId);
                    if (selectedLine != null && (!TextUtils.isEmpty(selectedLine.getArea()) || !TextUtils.isEmpty(selectedLine.getName())))
                    {
                        currentLineText.setText(selectedLine.getArea() + " -> " + selectedLine.getName());
                        NetUtil.setAutoLineName(selectedLine.getName());
                    } else
                    {
                        currentLineText.setText("未选择线路");
                        NetUtil.setAutoLineName(null);
                    }
                }
            }
        } else
        {
            if (!TextUtils.isEmpty(lastLineId))
            {
                lineDb = new LinesDatabaseHelper(getContext());
                selectedLine = lineDb.findServerByHost(lastLineId);
                if (selectedLine != null && (!TextUtils.isEmpty(selectedLine.getArea()) || !TextUtils.isEmpty(selectedLine.getName())))
                {
                    currentLineText.setText(selectedLine.getArea() + " -> " + selectedLine.getName() + "  |  " + linePing);
                    NetUtil.setSelectedLineName(selectedLine.getName());
                } else
                {
                    currentLineText.setText("未选择线路");
                    NetUtil.setSelectedLineName(null);
                }
            } else
            {
                currentLineText.setText("未选择线路");
                NetUtil.setSelectedLineName(null);
            }
        }
        if (ActiveLineHolder.activeLine != null && selectedLine != null)
        {
            selectedLine.getServerIp().equals(ActiveLineHolder.activeLine.getServerIp());
        }
        // While not connected the chosen line is pinged again, and the label shows the new result.
        if (!connected)
        {
            if (selectedLine != null && !TextUtils.isEmpty(selectedLine.getServerIp()) && !TextUtils.isEmpty(selectedLine.getName()))
            {
                ExecutorService pingExecutor = Executors.newFixedThreadPool(4);
                pingExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        PingTask pingTask = new PingTask(selectedLine.getServerIp(), 3, 5, new StringBuffer());
                        NetExecutor.execute(pingTask);
                        String pingResult = pingTask.getResult();
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                controller.setLinePing(pingResult);
                                linePing = pingResult;
                                currentLineText.setText(selectedLine.getArea() + " -> " + selectedLine.getName() + "  |  " + linePing);
                            }
                        });
                    }
                });
                pingExecutor.shutdown();
            }
        }
        // When the active line matches, this pauses one second on the main thread so a pending
        // connection level can arrive before the controls are set.
        if (isVpnConnected())
        {
            try
            {
                TimeUnit.SECONDS.sleep(1L);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            if (connected)
            {
                localIpText.setText("本地IP: " + localIp);
                connectStateText.setText("已连接");
                connectIcon.setImageResource(R.drawable.mainconnectstatus2);
                connectStatusText.setText("停止加速");
                progressView.setProgressColor(progressColors);
                progressView.setProgress(100);
                if (controller.getIpQueryFlag().equals("2"))
                {
                    if (ipCheckEnabled && !ipFetched)
                    {
                        fetchPublicIp();
                    }
                }
            }
            // Checked again after the pause; a connection that ended meanwhile clears the active
            // line and shows idle.
            if (!isVpnConnected())
            {
                ActiveLineHolder.activeLine = null;
                localIpText.setText("");
                remoteIpText.setText("");
                downloadText.setText("");
                uploadText.setText("");
                speedLabel.setText("");
                downloadText.setTextColor(Color.parseColor("#ffffff"));
                uploadText.setTextColor(Color.parseColor("#ffffff"));
                connectIcon.setImageResource(R.drawable.mainconnectstatus);
                connectStatusText.setText("启动加速");
                progressView.setProgressColor(Color.parseColor("#ffffff"));
                progressView.setProgress(1);
            }
        } else
        {
            // The opener's auto-connect runs once, and only with a line to connect
            if (autoConnect && selectedLine != null)
            {
                startConnection();
            }
            autoConnect = false;
            localIpText.setText("");
            remoteIpText.setText("");
            downloadText.setText("");
            uploadText.setText("");
            speedLabel.setText("");
            downloadText.setTextColor(Color.parseColor("#ffffff"));
            uploadText.setTextColor(Color.parseColor("#ffffff"));
            connectIcon.setImageResource(R.drawable.mainconnectstatus);
            connectStatusText.setText("启动加速");
            progressView.setProgressColor(Color.parseColor("#ffffff"));
            progressView.setProgress(1);
            // The auto-start setting presses the start control once per fragment instance;
            // autoStarted is set in both branches so later resumes never repeat it.
            if (NetUtil.isAutoStart() && !autoStarted)
            {
                autoStarted = true;
                progressView.performClick();
            }
            autoStarted = true;
        }
        // Pages load only while the fragment is attached; otherwise both views are blanked.
        if (isAdded())
        {
            if (!adLoaded)
            {
                loadAdPage();
            }
            if (!gameLoaded)
            {
                refreshUiState();
            }
        } else
        {
            adWebView.loadUrl("about:blank");
            gameWebView.loadUrl("about:blank");
        }
        if (wakeLockHeld)
        {
            // Releases the lock taken in onPause now that the screen is in front again.
            releaseWakeLock();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Builds the view, registers the two broadcast receivers, loads the saved state, sets the
        // listeners and binds the VPN service; onDestroyView undoes the registrations and the
        // binding.
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        chooseLineLayout = view.findViewById(R.id.mainchooselinelayout);
        chooseLineIcon = view.findViewById(R.id.mainchooselineimg);
        currentLineText = view.findViewById(R.id.currentchooseline);
        versionText = view.findViewById(R.id.versioninfo);
        usernameText = view.findViewById(R.id.usernameinfo);
        adWebView = view.findViewById(R.id.webViewgg);
        gameWebView = view.findViewById(R.id.webViewgame);
        closeAdButton = view.findViewById(R.id.closeggimg);
        contactButton = view.findViewById(R.id.maincontact);
        aiRadio = view.findViewById(R.id.radioaiselect);
        manualRadio = view.findViewById(R.id.radiomanselect);
        aiLabel = view.findViewById(R.id.textaiselect);
        manualLabel = view.findViewById(R.id.textmanselect);
        launchGameButton = view.findViewById(R.id.texttitle4);
        progressView = view.findViewById(R.id.maincpv);
        connectIcon = view.findViewById(R.id.mainconnectstatusimg);
        connectStatusText = view.findViewById(R.id.mainconnectstatustxt);
        connectStateText = view.findViewById(R.id.mainyesnoconnect);
        remoteIpText = view.findViewById(R.id.mainremoteipinfo);
        localIpText = view.findViewById(R.id.mainlocalipinfo);
        downloadText = view.findViewById(R.id.maindowninfo);
        uploadText = view.findViewById(R.id.mainupinfo);
        speedLabel = view.findViewById(R.id.jiasudatalabel);
        vpnStatusReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                onVpnStatusReceived(context, intent);
            }
        };
        // Registered without a handler, so onReceive and the sleeps inside the status handling run
        // on the main thread.
        getContext().registerReceiver(vpnStatusReceiver, new IntentFilter("de.blinkt.openvpn.VPN_STATUS"));
        trafficReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                onTrafficReceived(context, intent);
            }
        };
        getContext().registerReceiver(trafficReceiver, new IntentFilter("traffic_action"));
        Activity activity = getActivity();
        Intent intent = activity.getIntent();
        // loadIntentExtras writes to the views, so it must follow the findViewById calls above,
        // and bindClickListeners needs the same views.
        loadIntentExtras(intent);
        bindClickListeners();
        fragmentActive = true;
        Intent serviceIntent = new Intent(getContext(), OpenVPNService.class);
        serviceIntent.setAction("de.blinkt.openvpn.START_SERVICE");
        // The binding result is stored so onDestroyView and bindVpnService unbind only an existing
        // binding.
        serviceBound = getContext().bindService(serviceIntent, vpnConnection, Context.BIND_AUTO_CREATE);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the code-70 permission result with RESULT_OK starts the profile; a refused dialog
        // leaves the switch timer to report the failure.
        if (resultCode == Activity.RESULT_OK && requestCode == 70)
        {
            m.a(vpnProfile, getActivity().getBaseContext());
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    /**
     * Returns true when the package manager knows the package; null and empty names give false
     * without a lookup.
     */
    public boolean isAppInstalled(Context mContext, String packageName)
    {
        // The empty-string check comes first and "".equals(null) is false, so a null name still
        // reaches the null test and returns false.
        if ("".equals(packageName) || packageName == null)
        {
            return false;
        }
        try
        {
            mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Turns Wi-Fi off only when it is fully enabled and then shows a toast; other states are left
     * alone.
     */
    public void disableWifi(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
        {
            wifiManager.setWifiEnabled(false);
            Toast.makeText(getContext(), "已经关闭WiFi网络设备", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // When this page becomes visible after its view exists, both web pages are loaded again.
        if (isVisibleToUser && fragmentActive)
        {
            loadAdPage();
            refreshUiState();
        }
    }

    /**
     * Starts smart line selection: resets the controller's smart state and the selection flags,
     * then pings candidate lines on a new thread; startSmartSelectWatcher collects the result.
     */
    public void smartSelectLine()
    {
        AppController controller = (AppController) getActivity().getApplicationContext();
        controller.resetSmartState();
        String gameTypeId = controller.getGameTypeId();
        String zoneStr = controller.getZoneStr();
        String providerStr = controller.getProviderStr();
        // Both flags are cleared before the pinging thread starts so neither thread sees the last
        // round's values.
        lineSelected = false;
        smartTimedOut = false;
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                connectStateText.setText("正在智能选择线路...");
            }
        });
        new Thread(new com.daldalia.linghang.activity.SmartSelectRunnable(this, zoneStr, gameTypeId, providerStr, controller)).start();
    }

    /**
     * Clears the route data in the controller and fetches it again on a new thread;
     * startRouteWaiter polls routeLoaded for the outcome.
     */
    public void fetchRouteInfo()
    {
        AppController controller = (AppController) getActivity().getApplicationContext();
        controller.setRouteStr("");
        controller.setGameStr("");
        controller.setAreaStr("");
        controller.setRouteState("1");
        controller.setRegionStr("");
        controller.setZoneStr("");
        // Cleared here on the calling thread, before the request starts, so startRouteWaiter
        // cannot see the previous round's true.
        routeLoaded = false;
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                connectStateText.setText("正在获取线路信息...");
            }
        });
        Thread routeThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String realUserId = userId;
                HttpURLConnection connection = null;
                try
                {
                    String authKey = realUserId;
                    authKey = ActiveLineHolder.md5(authKey).substring(6, 12);
                    authKey = ActiveLineHolder.md5(authKey).substring(8, 14);
                    String urlStr = getResources().getString(R.string.url_routelist);
                    urlStr = urlStr.replace("sys2_domainname", controller.getSysDomain());
                    URL url = new URL(urlStr);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    // Connect and read timeouts of 4 s each, which can together exceed the
                    // waiter's six-second window.
                    connection.setConnectTimeout(4000);
                    connection.setReadTimeout(4000);
                    connection.setDoInput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Sends user id, password and the six-character key as a URL-encoded form.
                    String postData = "UserID=" + URLEncoder.encode(userId, "utf-8") + "&Upassword=" + URLEncoder.encode(password, "utf-8") + "&checkcode=" + URLEncoder.encode(authKey, "utf-8");
                    connection.setRequestProperty("Content-Length", String.valueOf(postData.length()));
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(postData.getBytes());
                    InputStream inputStream = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        result.append(line);
                    }
                    String resultMessage = result.toString();
                    if (resultMessage != null && resultMessage.startsWith("\ufeff"))
                    {
                        resultMessage = resultMessage.substring(1);
                    }
                    JSONObject resultJson = new JSONObject(resultMessage);
                    String state = resultJson.getString("id");
                    // On "ok" every route string is stored in the controller, and routeLoaded is
                    // set even when some are empty; the empty case only changes the status text.
                    if (state.equals("ok"))
                    {
                        String routeStr = resultJson.getString("routestr");
                        String gameStr = resultJson.getString("gamestr");
                        String areaStr = resultJson.getString("areastr");
                        String regionStr = resultJson.getString("regionstr");
                        String zoneStr = resultJson.getString("zonestr");
                        String pnameStr = resultJson.getString("pnamestr");
                        controller.setRouteStr(routeStr);
                        controller.setGameStr(gameStr);
                        controller.setAreaStr(areaStr);
                        controller.setRegionStr(regionStr);
                        controller.setZoneStr(zoneStr);
                        controller.setPnameStr(pnameStr);
                        if (TextUtils.isEmpty(routeStr) || TextUtils.isEmpty(gameStr) || TextUtils.isEmpty(areaStr))
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    connectStateText.setText("未获取线路信息");
                                }
                            });
                        }
                        routeLoaded = true;
                    } else
                    {
                        // Id "7" counts as loaded but sets route state "2"; id "3" only changes
                        // the status text, so routeLoaded stays false and the waiter gives up
                        // after about 6 s.
                        if (state.equals("7"))
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    connectStateText.setText("未添加游戏");
                                }
                            });
                            controller.setRouteState("2");
                            routeLoaded = true;
                        }
                        if (state.equals("3"))
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    connectStateText.setText("错误操作");
                                }
                            });
                        }
                    }
                } catch (Exception e)
                {
                    // Any network or parse error, including a missing key in the reply, shows the
                    // network-error text and leaves routeLoaded false.
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            connectStateText.setText("网络异常，请稍后再试");
                        }
                    });
                } finally
                {
                    if (connection != null)
                    {
                        connection.disconnect();
                    }
                }
            }
        });
        routeThread.start();
    }

    /**
     * Queries the public IP after a short wait and waits longer while the query host does not
     * resolve; the answer goes into userOutIp and the remote IP label.
     */
    public void fetchPublicIp()
    {
        AppController controller = (AppController) getActivity().getApplicationContext();
        Thread ipThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Initial two-second pause before the first lookup.
                    TimeUnit.SECONDS.sleep(2L);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                // Wait with growing delays until the query host resolves
                String rawUrl = controller.getIpQueryHost();
                // Only the part before the first colon is looked up, so "host:8080" becomes
                // "host".
                String cleanUrl = rawUrl.split(":")[0];
                String cachedIp = CryptoUtil.resolveHost(cleanUrl);
                // Retries after 3, 5 and 10 s, and after a fourth empty result waits 20 s more
                // without another check; the request is sent either way, at most about 40 s after
                // the start.
                if (TextUtils.isEmpty(cachedIp))
                {
                    try
                    {
                        TimeUnit.SECONDS.sleep(3L);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    cachedIp = CryptoUtil.resolveHost(cleanUrl);
                    if (TextUtils.isEmpty(cachedIp))
                    {
                        try
                        {
                            TimeUnit.SECONDS.sleep(5L);
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        cachedIp = CryptoUtil.resolveHost(cleanUrl);
                        if (TextUtils.isEmpty(cachedIp))
                        {
                            try
                            {
                                TimeUnit.SECONDS.sleep(10L);
                            } catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            cachedIp = CryptoUtil.resolveHost(cleanUrl);
                            if (TextUtils.isEmpty(cachedIp))
                            {
                                try
                                {
                                    TimeUnit.SECONDS.sleep(20L);
                                } catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                String authKey = userId;
                authKey = ActiveLineHolder.md5(authKey).substring(6, 12);
                authKey = ActiveLineHolder.md5(authKey).substring(8, 14);
                String urlStr = getString(R.string.url_ipquery);
                // The placeholder is replaced with the full host text, port included if present.
                urlStr = urlStr.replace("sys3_domainname", controller.getIpQueryHost());
                c.b.b.b_2.k request = c.b.a_2.a(urlStr);
                request.a("UserID", userId);
                request.a("appname", getString(R.string.app_simname));
                request.a("appversion", controller.getLatestVersion());
                request.a("secstr", authKey);
                request.a("getIpInfo");
                request.a(c.b.b.f_2.MEDIUM);
                request.a().a(new c.b.f.g_2()
                {
                    @Override
                    public void a(c.b.d.a_2 anError)
                    {
                        // A failed query leaves ipFetched false so the next connection or resume
                        // tries again.
                        ipFetched = false;
                    }

                    @Override
                    public void a(JSONObject response)
                    {
                        try
                        {
                            String responseStr = response.toString();
                            if (responseStr != null && responseStr.startsWith("\ufeff"))
                            {
                                responseStr = responseStr.substring(1);
                            }
                            JSONObject resultJson = new JSONObject(responseStr);
                            String publicIpValue = resultJson.getString("publicip");
                            String publicIpAllValue = resultJson.getString("publicipalltxt");
                            // userOutIp is kept even if the connection has dropped, while the
                            // label and publicIpInfo are updated only while still connected.
                            userOutIp = publicIpValue;
                            ipFetched = true;
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (connected)
                                    {
                                        if (TextUtils.isEmpty(publicIpAllValue))
                                        {
                                            remoteIpText.setText("");
                                        } else
                                        {
                                            remoteIpText.setText(publicIpAllValue);
                                            publicIpInfo = publicIpAllValue;
                                        }
                                    }
                                }
                            });
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        ipThread.start();
    }

    /**
     * Sets up and loads the game page on the main thread through WebViewSetupRunnable.
     */
    public void refreshUiState()
    {
        AppController controller = (AppController) getActivity().getApplicationContext();
        getActivity().runOnUiThread(new com.daldalia.linghang.activity.WebViewSetupRunnable(this, controller));
    }

    /**
     * Waits up to eight seconds for smart selection, takes the line found by then, applies the
     * route-mode checks and starts the connection or reports failure.
     */
    public void startSmartSelectWatcher()
    {
        AppController controller = (AppController) getActivity().getApplicationContext();
        smartSelecting = true;
        Thread watcherThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                int seconds = 0;
                while (true)
                {
                    // The wait ends early only when smartSelecting is cleared, which the start tap
                    // does to cancel.
                    if (lineSelected || !smartSelecting)
                    {
                        break;
                    }
                    seconds = seconds + 1;
                    try
                    {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    // Passes 1 to 7 just wait; on the eighth the choice is made once, since the
                    // loop always breaks after it.
                    if (seconds < 8)
                    {
                        continue;
                    }
                    // After the wait, take whatever line the smart selection has found
                    smartTimedOut = true;
                    if (!TextUtils.isEmpty(smartLineName))
                    {
                        if (smartLineName != null)
                        {
                            lineDb = new LinesDatabaseHelper(getContext());
                            selectedLine = lineDb.findServerByHost(smartLineName);
                            if (selectedLine == null)
                            {
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        currentLineText.setText("未选择线路");
                                    }
                                });
                                NetUtil.setSelectedLineName(null);
                            } else if (!TextUtils.isEmpty(selectedLine.getArea()) || !TextUtils.isEmpty(selectedLine.getName()))
                            {
                                // The status and line label change only if the user has not
                                // stopped meanwhile; the selection is saved either way.
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (!userStopped)
                                        {
                                            connectStateText.setText("已经完成智能选线");
                                            currentLineText.setText(selectedLine.getArea() + " -> " + selectedLine.getName() + "  |  " + linePing);
                                        }
                                    }
                                });
                                // The chosen line is saved both in NetUtil and in the controller,
                                // by name and by type.
                                NetUtil.setSelectedLineName(selectedLine.getName());
                                NetUtil.setSelectedLineType(selectedLine.getType());
                                controller.setSmartLineName(selectedLine.getName());
                                controller.setSmartLineType(selectedLine.getType());
                                lineSelected = true;
                                break;
                            } else
                            {
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        currentLineText.setText("未选择线路");
                                    }
                                });
                                NetUtil.setSelectedLineName(null);
                            }
                        }
                    }
                    break;
                }
                smartSelecting = false;
                if (lineSelected)
                {
                    // In route mode "2" a game state of "2" blocks any connection, and a line
                    // whose type differs from the game type is refused.
                    if (controller.getRouteMode().equals("2"))
                    {
                        if (selectedLine != null)
                        {
                            if (!TextUtils.isEmpty(controller.getGameState()) && controller.getGameState().equals("2"))
                            {
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        monitorRunning = false;
                                        retryPending = false;
                                        retryCount = 0;
                                        connectStateText.setText("未添加游戏，不能连接线路");
                                        stopRequested = true;
                                        userStopped = true;
                                        connectIcon.setImageResource(R.drawable.mainconnectstatus);
                                        connectStatusText.setText("启动加速");
                                        progressView.setProgressColor(Color.parseColor("#ffffff"));
                                        progressView.setProgress(1);
                                    }
                                });
                                return;
                            }
                            if (!selectedLine.getType().equals(controller.getGameTypeId()))
                            {
                                // The short game type is turned into a longer name for the
                                // message; when none is found the method returns without a
                                // message.
                                lineDb = new LinesDatabaseHelper(getContext());
                                String lineName = lineDb.getCountryLongByShort(controller.getGameTypeId());
                                if (!TextUtils.isEmpty(lineName))
                                {
                                    getActivity().runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            monitorRunning = false;
                                            retryPending = false;
                                            retryCount = 0;
                                            connectStateText.setText("未添加游戏，只能连接 " + lineName + " 线路");
                                            stopRequested = true;
                                            userStopped = true;
                                            connectIcon.setImageResource(R.drawable.mainconnectstatus);
                                            connectStatusText.setText("启动加速");
                                            progressView.setProgressColor(Color.parseColor("#ffffff"));
                                            progressView.setProgress(1);
                                        }
                                    });
                                }
                                return;
                            }
                        }
                    }
                    // startConnection arms the switch timer, and startMonitorThread begins the
                    // auto or timed switching watch if either is set.
                    startConnection();
                    startMonitorThread();
                } else
                {
                    // Without a line the screen goes back to idle and asks the user to retry later
                    // or choose by hand.
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            monitorRunning = false;
                            retryPending = false;
                            retryCount = 0;
                            connectStateText.setText("未能智能选择线路，请稍后再试或手工选线");
                            stopRequested = true;
                            userStopped = true;
                            connectIcon.setImageResource(R.drawable.mainconnectstatus);
                            connectStatusText.setText("启动加速");
                            progressView.setProgressColor(Color.parseColor("#ffffff"));
                            progressView.setProgress(1);
                        }
                    });
                }
            }
        });
        watcherThread.start();
    }

    /**
     * Polls once a second for up to six passes for the route data, then starts smart selection or
     * a manual connection; if nothing loaded it reports failure.
     */
    public void startRouteWaiter()
    {
        AppController controller = (AppController) getActivity().getApplicationContext();
        routeFetching = true;
        Thread waiterThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                int seconds = 0;
                while (true)
                {
                    if (routeLoaded || !routeFetching)
                    {
                        break;
                    }
                    seconds = seconds + 1;
                    try
                    {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    // Six one-second sleeps, so a reply that arrives later than about 6 s is not
                    // acted on in this round.
                    if (seconds >= 6)
                    {
                        break;
                    }
                }
                routeFetching = false;
                if (routeLoaded)
                {
                    // The radio button decides between smart selection and the manual path with
                    // the route-mode checks.
                    if (aiRadio.isChecked())
                    {
                        smartSelectLine();
                        startSmartSelectWatcher();
                    } else
                    {
                        // Same route-mode checks as in startSmartSelectWatcher, applied to the
                        // line chosen by hand.
                        if (controller.getRouteMode().equals("2"))
                        {
                            if (selectedLine != null)
                            {
                                if (!TextUtils.isEmpty(controller.getGameState()) && controller.getGameState().equals("2"))
                                {
                                    getActivity().runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            monitorRunning = false;
                                            retryPending = false;
                                            retryCount = 0;
                                            connectStateText.setText("未添加游戏，不能连接线路");
                                            stopRequested = true;
                                            userStopped = true;
                                            connectIcon.setImageResource(R.drawable.mainconnectstatus);
                                            connectStatusText.setText("启动加速");
                                            progressView.setProgressColor(Color.parseColor("#ffffff"));
                                            progressView.setProgress(1);
                                        }
                                    });
                                    return;
                                }
                                if (!selectedLine.getType().equals(controller.getGameTypeId()))
                                {
                                    lineDb = new LinesDatabaseHelper(getContext());
                                    String lineName = lineDb.getCountryLongByShort(controller.getGameTypeId());
                                    if (!TextUtils.isEmpty(lineName))
                                    {
                                        getActivity().runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                monitorRunning = false;
                                                retryPending = false;
                                                retryCount = 0;
                                                connectStateText.setText("未添加游戏，只能连接 " + lineName + " 线路");
                                                stopRequested = true;
                                                userStopped = true;
                                                connectIcon.setImageResource(R.drawable.mainconnectstatus);
                                                connectStatusText.setText("启动加速");
                                                progressView.setProgressColor(Color.parseColor("#ffffff"));
                                                progressView.setProgress(1);
                                            }
                                        });
                                    }
                                    return;
                                }
                            }
                        }
                        startConnection();
                        startMonitorThread();
                    }
                } else
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            monitorRunning = false;
                            retryPending = false;
                            retryCount = 0;
                            connectStateText.setText("未能获取线路信息，请稍后再试");
                            stopRequested = true;
                            userStopped = true;
                            connectIcon.setImageResource(R.drawable.mainconnectstatus);
                            connectStatusText.setText("启动加速");
                            progressView.setProgressColor(Color.parseColor("#ffffff"));
                            progressView.setProgress(1);
                        }
                    });
                }
            }
        });
        waiterThread.start();
    }

    /**
     * Sixteen-second timer for a first attempt; if still not connected it marks switchTimedOut and
     * stops the service, so the NOPROCESS reset knows a timeout caused it.
     */
    private class SwitchTimeoutTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                // The sleep runs on the shared thread-pool executor, so several timers can run at
                // once.
                TimeUnit.SECONDS.sleep(16L);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread and only when the task was not cancelled; a
            // null selectedLine leaves the screen as it is.
            if (!connected)
            {
                if (selectedLine != null)
                {
                    switchTimedOut = true;
                    connectStateText.setText("无法连接,请更换其它线路或稍后再试");
                    stopRequested = true;
                    stopVpnService();
                    connectIcon.setImageResource(R.drawable.mainconnectstatus);
                    connectStatusText.setText("启动加速");
                    progressView.setProgressColor(Color.parseColor("#ffffff"));
                    progressView.setProgress(1);
                }
            }
        }
    }

    /**
     * Sixteen-second timer for a retry attempt; on failure it sets retryPending and stops the
     * service, so the next NOPROCESS schedules another retry.
     */
    private class ConnectTimeoutTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                TimeUnit.SECONDS.sleep(16L);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (!connected)
            {
                if (selectedLine != null)
                {
                    // retryPending is set before stopVpnService so the NOPROCESS broadcast that
                    // follows takes the retry path.
                    retryPending = true;
                    connectStateText.setText("无法连接,将稍后再试");
                    stopRequested = true;
                    connectIcon.setImageResource(R.drawable.mainconnectstatus);
                    connectStatusText.setText("启动加速");
                    progressView.setProgressColor(Color.parseColor("#ffffff"));
                    progressView.setProgress(1);
                    stopVpnService();
                }
            }
        }
    }

    /**
     * Pings candidate lines for the current game type in database order and records the first that
     * answers in the fragment's smartLineName.
     */
    class SmartSelectRunnable implements Runnable
    {
        private MainFragment fragment;
        private String zoneStr;
        private String gameTypeId;
        private String providerStr;
        private AppController controller;

        SmartSelectRunnable(MainFragment fragment, String zoneStr, String gameTypeId, String providerStr, AppController controller)
        {
            this.fragment = fragment;
            this.zoneStr = zoneStr;
            this.gameTypeId = gameTypeId;
            this.providerStr = providerStr;
            this.controller = controller;
        }

        @Override
        public void run()
        {
            lineDb = new LinesDatabaseHelper(fragment.getContext());
            // An empty or null candidate list ends the run without a name, so the watcher reports
            // failure after its wait.
            List<LineInfo> candidates = lineDb.findModeOneByHost(gameTypeId);
            if (candidates == null || candidates.size() == 0)
            {
                return;
            }
            // The watcher picks up the first line that answers a ping
            for (LineInfo candidate : candidates)
            {
                // The watcher sets smartTimedOut after eight seconds; checking it before each ping
                // stops further tries.
                if (fragment.smartTimedOut)
                {
                    break;
                }
                // Composite lines and lines without an address are skipped because they cannot be
                // pinged directly.
                if (candidate.getLineKind() == 2 || TextUtils.isEmpty(candidate.getServerIp()))
                {
                    continue;
                }
                PingTask pingTask = new PingTask(candidate.getServerIp(), 3, 5, new StringBuffer());
                NetExecutor.execute(pingTask);
                // A non-empty ping result counts as an answer; for candidates [X, Y] where only Y
                // answers, smartLineName becomes Y's name.
                if (!TextUtils.isEmpty(pingTask.getResult()))
                {
                    fragment.smartLineName = candidate.getName();
                    break;
                }
            }
        }
    }

    /**
     * Configures the game WebView, including pop-up windows and handing certain app schemes to
     * outside apps, then loads gameUrl if the fragment is still attached.
     */
    class WebViewSetupRunnable implements Runnable
    {
        private MainFragment fragment;
        private AppController controller;

        WebViewSetupRunnable(MainFragment fragment, AppController controller)
        {
            this.fragment = fragment;
            this.controller = controller;
        }

        @Override
        public void run()
        {
            gameWebView.getSettings().setJavaScriptEnabled(true);
            // Scripts may open windows, and support for multiple windows makes the WebView call
            // onCreateWindow for them.
            gameWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            gameWebView.getSettings().setSupportMultipleWindows(true);
            gameWebView.getSettings().setDomStorageEnabled(true);
            gameWebView.setWebViewClient(new WebViewClient()
            {

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
                {
                    super.onReceivedError(view, request, error);
                    view.loadUrl("about:blank");
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    try
                    {
                        // The three app schemes listed are opened by an outside app through
                        // ACTION_VIEW; if starting it throws, false is returned and the WebView
                        // handles the URL itself.
                        if (url.startsWith("weixin://") || url.startsWith("wechat://") || url.startsWith("alipays://platformapi/startapp"))
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            return true;
                        }
                    } catch (Exception e)
                    {
                        return false;
                    }
                    // Any other URL is loaded into the same view explicitly, then false is
                    // returned.
                    view.loadUrl(url);
                    return false;
                }
            });
            WebChromeClient webChromeClient = new WebChromeClient()
            {
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
                {
                    // Each pop-up gets a new WebView with the same scheme handling as the main
                    // one.
                    WebView newWebView = new WebView(view.getContext());
                    newWebView.setWebViewClient(new WebViewClient()
                    {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url)
                        {
                            try
                            {
                                if (url.startsWith("weixin://") || url.startsWith("wechat://") || url.startsWith("alipays://platformapi/startapp"))
                                {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(intent);
                                    return true;
                                }
                            } catch (Exception e)
                            {
                                return false;
                            }
                            view.loadUrl(url);
                            return false;
                        }
                    });
                    // The new WebView is handed back through the message's transport object and
                    // sendToTarget, which is how the platform receives a created window; returning
                    // true confirms one was made.
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();
                    return true;
                }
            };
            gameWebView.setWebChromeClient(webChromeClient);
            // Loads only while attached, since the fragment may have been detached before this
            // runnable ran on the main thread.
            if (fragment.isAdded())
            {
                gameWebView.loadUrl(gameUrl);
                gameLoaded = true;
            }
        }
    }
}
