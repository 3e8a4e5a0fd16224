// Stand-in for the OpenVPN client's service: "connects" a profile by keeping a TCP echo link to its remote.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

/**
 * Unlike the client's service, which extends VpnService and routes device traffic through a
 * tunnel, this stub is a plain Service that opens no tunnel. It keeps a TCP socket to the
 * profile's remote, sends a four-byte probe each second, waits for it to be echoed back and
 * retries 2 seconds after any failure. The traffic broadcasts count only these probe bytes.
 */
public class OpenVPNService extends Service {
    private static final byte[] PROBE = "ping".getBytes();
    private final e_2 binder = new e_2();
    private final Management management = new Management();
    private final n.StateListener statusBroadcaster = (state, level) -> {
        Intent intent = new Intent("de.blinkt.openvpn.VPN_STATUS");
        intent.putExtra("status", level.name());
        intent.putExtra("detailstatus", state);
        sendBroadcast(intent);
    };
    private Thread worker;
    private Socket socket;

    public class e_2 extends Binder {
        public OpenVPNService a() {
            return OpenVPNService.this;
        }
    }

    public class Management {
        public void a(boolean replaceConnection) {
            stop(true);
        }
    }

    public Management b() {
        return management;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        n.addListener(statusBroadcaster);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        n.addListener(statusBroadcaster);
        d.a.a.a_2 profile = k.c(this).find(intent == null ? null : intent.getStringExtra(m.EXTRA_PROFILE_NAME));
        if (profile == null) {
            return START_NOT_STICKY;
        }
        synchronized (this) {
            stop(false);
            worker = new Thread(() -> run(profile), "vpn-connection");
            k.running = management;
            worker.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop(true);
        n.removeListener(statusBroadcaster);
        super.onDestroy();
    }

    /** Ends the running connection; announces NOPROCESS if one was running and announce is set. */
    private synchronized void stop(boolean announce) {
        if (worker == null) {
            return;
        }
        worker.interrupt();
        worker = null;
        closeSocket();
        if (k.running == management) {
            k.running = null;
        }
        n.setAddresses("", "");
        if (announce) {
            n.a("NOPROCESS", "", 0, n.c_2.LEVEL_NOTCONNECTED);
        }
    }

    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    /** Sets the status only while the calling thread is still the running connection. */
    private synchronized boolean announce(String state, n.c_2 level) {
        if (worker != Thread.currentThread()) {
            return false;
        }
        n.a(state, "", 0, level);
        return true;
    }

    private synchronized boolean useSocket(Socket s) {
        if (worker != Thread.currentThread()) {
            return false;
        }
        socket = s;
        return true;
    }

    private void run(d.a.a.a_2 profile) {
        long down = 0;
        long up = 0;
        announce("CONNECTING", n.c_2.LEVEL_START);
        while (true) {
            Socket s = new Socket();
            if (!useSocket(s)) {
                return;
            }
            try {
                // The profile's proto is ignored here: this stub always connects over TCP, whereas
                // the client follows the config's proto setting.
                s.connect(new InetSocketAddress(profile.remoteHost, profile.remotePort), 3000);
                s.setSoTimeout(3000);
                synchronized (this) {
                    if (worker != Thread.currentThread()) {
                        return;
                    }
                    n.setAddresses(s.getInetAddress().getHostAddress(), s.getLocalAddress().getHostAddress());
                    n.a("CONNECTED", "", 0, n.c_2.LEVEL_CONNECTED);
                }
                OutputStream out = s.getOutputStream();
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] echo = new byte[PROBE.length];
                while (true) {
                    out.write(PROBE);
                    out.flush();
                    up += PROBE.length;
                    in.readFully(echo);
                    down += echo.length;
                    sendTraffic(down, up);
                    Thread.sleep(1000);
                }
            } catch (IOException e) {
                // Refused, timed out or closed: retry below, as a real client does.
            } catch (InterruptedException e) {
                return;
            } finally {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            if (!announce("RECONNECTING", n.c_2.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)) {
                return;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void sendTraffic(long down, long up) {
        Intent intent = new Intent("traffic_action");
        intent.putExtra("download_session", humanReadable(down));
        intent.putExtra("download_byte", String.valueOf(down));
        intent.putExtra("upload_session", humanReadable(up));
        intent.putExtra("upload_byte", String.valueOf(up));
        sendBroadcast(intent);
    }

    private static String humanReadable(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
