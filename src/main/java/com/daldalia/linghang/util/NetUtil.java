/*
 * Holds the switches as static fields that load refreshes from the app's SharedPreferences, using
 * the defaults below for missing keys. load runs when the app starts and again each time the
 * settings are reloaded. setSmartSelect is the only setter that also writes the file, so it needs
 * load to have run first. The line-name setters keep their values in memory only.
 */
package com.daldalia.linghang.util;

import android.content.SharedPreferences;

/**
 * The user's connection switches, stored in the app's settings and loaded when the app starts,
 * and the line names the main screen has told it about.
 */
public class NetUtil {
    /**
     * The preferences from the last load; null before the first one.
     */
    private static SharedPreferences settings;
    private static boolean smartSelect;
    private static boolean autoSwitch;
    private static int autoSwitchSeconds;
    private static int switchOrder;
    private static boolean timedSwitch;
    private static int timedSwitchSeconds;
    private static int reconnectMode;
    private static boolean moveToBack;
    private static boolean autoStart;
    private static String autoLineName;
    private static String currentLineName;
    private static String currentLineId;
    private static String selectedLineName;
    private static String selectedLineType;

    public static void load(SharedPreferences prefs) {
        settings = prefs;
        smartSelect = prefs.getBoolean("smartSelect", false);
        autoSwitch = prefs.getBoolean("autoSwitch", false);
        // Both switching intervals default to 600 seconds.
        autoSwitchSeconds = prefs.getInt("autoSwitchSeconds", 600);
        switchOrder = prefs.getInt("switchOrder", 0);
        timedSwitch = prefs.getBoolean("timedSwitch", false);
        timedSwitchSeconds = prefs.getInt("timedSwitchSeconds", 600);
        reconnectMode = prefs.getInt("reconnectMode", 0);
        moveToBack = prefs.getBoolean("moveToBack", false);
        autoStart = prefs.getBoolean("autoStart", false);
    }

    public static boolean isSmartSelect() {
        return smartSelect;
    }

    public static void setSmartSelect(boolean smart) {
        smartSelect = smart;
        // The field changes at once, while apply writes the file in the background.
        settings.edit().putBoolean("smartSelect", smart).apply();
    }

    public static boolean isAutoSwitch() {
        return autoSwitch;
    }

    public static int getAutoSwitchSeconds() {
        return autoSwitchSeconds;
    }

    /**
     * 0 takes the lines in order, anything else at random.
     */
    public static int getSwitchOrder() {
        return switchOrder;
    }

    public static boolean isTimedSwitch() {
        return timedSwitch;
    }

    public static int getTimedSwitchSeconds() {
        return timedSwitchSeconds;
    }

    /**
     * 0 retries with growing delays, 2 turns Wi-Fi off.
     */
    public static int getReconnectMode() {
        return reconnectMode;
    }

    public static boolean isMoveToBack() {
        return moveToBack;
    }

    public static boolean isAutoStart() {
        return autoStart;
    }

    public static String getAutoLineName() {
        // null until setAutoLineName runs.
        return autoLineName;
    }

    public static void setAutoLineName(String name) {
        autoLineName = name;
    }

    public static void setCurrentLineName(String name) {
        currentLineName = name;
    }

    public static void setCurrentLineId(String id) {
        currentLineId = id;
    }

    public static void setSelectedLineName(String name) {
        selectedLineName = name;
    }

    public static void setSelectedLineType(String type) {
        selectedLineType = type;
    }
}
