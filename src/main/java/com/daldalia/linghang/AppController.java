/*
 * Keeps the app's string state in a map that mirrors the "linghang" SharedPreferences file.
 * onCreate opens the file, copies every key in the two key arrays into the map (missing ones as
 * ""), and hands the file to NetUtil. Getters read only the map; setters write the map and queue a
 * write to the file. Keys outside the two arrays, such as lineConfigKey or gameState, are never
 * loaded from the file, so they hold only what a setter stored since the app started.
 */
package com.daldalia.linghang;

import android.app.Application;
import android.content.SharedPreferences;

import com.daldalia.linghang.db.LinesDatabaseHelper;
import com.daldalia.linghang.util.NetUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: the signed-in account, the app's settings and the route information the main
 * screen fetched, all kept in one SharedPreferences file. Getters return "" where nothing is
 * stored.
 */
public class AppController extends Application {
    private static final String[] USER_KEYS = {"userId", "userPassword", "localIp", "accountStatus",
            "accountInfo", "realNameRequired", "realNameStatus", "latestVersion", "updateFlag", "ipQueryFlag",
            "lockStatus", "cancelStatus", "gamePackage", "routeMode", "statusInterval"};
    private static final String[] SETTING_KEYS = {"selectedLineName", "selectedLineId", "locationInfo",
            "protocolMode", "sysDomain", "webDomain", "web2Domain", "ipQueryHost"};

    /**
     * Opened in onCreate; every setter here, and NetUtil's setter, writes through it, so none may
     * run before onCreate.
     */
    private SharedPreferences prefs;
    /**
     * The values the getters read; load and set fill it, and nothing reads the file back into it
     * afterwards.
     */
    private final Map<String, String> values = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("linghang", MODE_PRIVATE);
        reloadUserInfo();
        // Settings load after the account; loadSettings also gives NetUtil the preferences its
        // setter writes through.
        loadSettings();
    }

    private String get(String key) {
        String value = values.get(key);
        // A key that was never loaded or set reads as "".
        return value == null ? "" : value;
    }

    private void set(String key, String value) {
        values.put(key, value);
        // The map changes first, so a following get sees the value at once, while apply writes the
        // file in the background.
        prefs.edit().putString(key, value).apply();
    }

    private void load(String[] keys) {
        for (String key : keys) {
            // Afterwards every listed key is in the map, with "" for the ones the file lacks.
            values.put(key, prefs.getString(key, ""));
        }
    }

    /** Reads the stored account again. */
    public void reloadUserInfo() {
        load(USER_KEYS);
    }

    /** Reads the stored settings again, the user's switches in NetUtil among them. */
    public void loadSettings() {
        load(SETTING_KEYS);
        NetUtil.load(prefs);
    }

    /** Not getUserId: the android-all jar the app compiles against has a hidden int getUserId(). */
    public String getLoginUserId() {
        return get("userId");
    }

    public String getUserPassword() {
        return get("userPassword");
    }

    public String getLocalIp() {
        return get("localIp");
    }

    /** "2" while the account has time left. */
    public String getAccountStatus() {
        return get("accountStatus");
    }

    public String getAccountInfo() {
        return get("accountInfo");
    }

    public String getRealNameRequired() {
        return get("realNameRequired");
    }

    public String getRealNameStatus() {
        return get("realNameStatus");
    }

    public String getLatestVersion() {
        return get("latestVersion");
    }

    public String getUpdateFlag() {
        return get("updateFlag");
    }

    public String getIpQueryFlag() {
        return get("ipQueryFlag");
    }

    public String getLockStatus() {
        return get("lockStatus");
    }

    public String getCancelStatus() {
        return get("cancelStatus");
    }

    public String getGamePackage() {
        return get("gamePackage");
    }

    public String getRouteMode() {
        return get("routeMode");
    }

    /** Milliseconds between two status reports. */
    public long getStatusInterval() {
        String interval = get("statusInterval");
        // "30000" gives 30000 and "" gives 0; any other non-numeric text throws
        // NumberFormatException.
        return interval.isEmpty() ? 0 : Long.parseLong(interval);
    }

    public void setLoggedIn(boolean loggedIn) {
        // Stored only in the file, not in the map, so no getter here returns it.
        prefs.edit().putBoolean("loggedIn", loggedIn).apply();
    }

    /** 1 connects over TCP on Wi-Fi. */
    public int getProtocolMode() {
        String mode = get("protocolMode");
        // "" gives 0 and "1" gives 1; non-numeric text throws NumberFormatException.
        return mode.isEmpty() ? 0 : Integer.parseInt(mode);
    }

    public String getSysDomain() {
        return get("sysDomain");
    }

    public String getWebDomain() {
        return get("webDomain");
    }

    public String getWeb2Domain() {
        return get("web2Domain");
    }

    public String getIpQueryHost() {
        return get("ipQueryHost");
    }

    public String getSelectedLineName() {
        return get("selectedLineName");
    }

    /**
     * Reads the same key as getSelectedLineName.
     */
    public String getLastLineName() {
        return get("selectedLineName");
    }

    public void setSelectedLineName(String name) {
        set("selectedLineName", name);
    }

    /**
     * Shares the selectedLineName key with setSelectedLineName, so whichever runs last wins.
     */
    public void setSmartLineName(String name) {
        set("selectedLineName", name);
    }

    public void setSelectedLineId(String id) {
        set("selectedLineId", id);
    }

    /**
     * Shares the selectedLineId key with setSelectedLineId.
     */
    public void setSmartLineType(String type) {
        set("selectedLineId", type);
    }

    /** Forgets the last line the smart selection chose. */
    public void resetSmartState() {
        set("selectedLineName", "");
        set("selectedLineId", "");
    }

    public String getLinePing() {
        // locationInfo is the key setLinePing writes.
        return get("locationInfo");
    }

    public void setLinePing(String ping) {
        set("locationInfo", ping);
    }

    /**
     * lineConfigKey is not in SETTING_KEYS, so after a restart it reads as "" until it is set
     * again.
     */
    public void setLineConfigKey(String key) {
        set("lineConfigKey", key);
    }

    /** The stored config item of the line's config key. */
    public String getBaseConfig() {
        // Opens a new LinesDatabaseHelper on each call and looks up the stored key, which is ""
        // when none was set; a null item becomes "".
        String config = new LinesDatabaseHelper(this).getConfigItem(get("lineConfigKey"));
        return config == null ? "" : config;
    }

    /**
     * Stored under gameState, which getGameState reads back.
     */
    public void setRouteState(String state) {
        set("gameState", state);
    }

    public String getGameState() {
        return get("gameState");
    }

    public void setGameStr(String game) {
        set("gameName", game);
    }

    public String getGameName() {
        return get("gameName");
    }

    public void setAreaStr(String area) {
        set("gameServerName", area);
    }

    public String getGameServerName() {
        return get("gameServerName");
    }

    /**
     * Stored under gameTypeId, which getGameTypeId reads back.
     */
    public void setRouteStr(String route) {
        set("gameTypeId", route);
    }

    public String getGameTypeId() {
        return get("gameTypeId");
    }

    /**
     * Stored under providerStr, which getProviderStr reads back.
     */
    public void setPnameStr(String province) {
        set("providerStr", province);
    }

    public String getProviderStr() {
        return get("providerStr");
    }

    public void setZoneStr(String zone) {
        set("zoneStr", zone);
    }

    public String getZoneStr() {
        return get("zoneStr");
    }

    public void setRegionStr(String region) {
        set("regionStr", region);
    }

    /** The page shown in place of a game page that failed or is not the app's. */
    public String getErrorPageHtml() {
        // try-with-resources closes the raw resource on both return paths.
        try (InputStream in = getResources().openRawResource(R.raw.error_page)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding all the collected bytes at once keeps a multi-byte character that was split
            // across two reads intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed read yields "" rather than a partial page.
            return "";
        }
    }
}
