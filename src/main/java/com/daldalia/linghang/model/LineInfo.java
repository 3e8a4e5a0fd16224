/*
 * Holds one line's values, all final except the check flag. The 34-argument constructor follows
 * the column order of a line table, keeps 17 of the values in fields and drops the rest. Several
 * fields take their value from a column under another name.
 */
package com.daldalia.linghang.model;

/**
 * One stored line. LinesDatabaseHelper.readServer passes every column of a line table in table
 * order; only the columns the app reads are kept.
 */
public class LineInfo {
    private final String name;
    private final String serverIp;
    private final int nasNum;
    private final int sortNum;
    private final String port;
    private final String rate;
    private final String loginType;
    private final String provinceName;
    private final String cityName;
    private final String area;
    private final String type;
    private final String regionName;
    private final int lineKind;
    private final String subLines;
    private final int protoMode;
    private final String configKey;
    /**
     * The only mutable field; LineListAdapter ticks the row when it is 1.
     */
    private int checked;

    /**
     * Arguments are matched only by position, so two swapped arguments of the same type compile
     * and land in the wrong fields.
     */
    public LineInfo(String hostName, String ip, int nasnum, int sortnum, String port, String rate, String markid,
                    String provincename, String cityname, String score, String ping, String speed, String countryLong,
                    String countryShort, String numVpnSessions, String uptime, String totalUsers, String totalTraffic,
                    String logType, String operator, String message, String configData, int quality, String city,
                    int type, String regionName, double lat, double lon, int collectid, int isCheck, int mode,
                    String modekey, int protoid, String configname) {
        this.name = hostName;
        this.serverIp = ip;
        this.nasNum = nasnum;
        this.sortNum = sortnum;
        this.port = port;
        this.rate = rate;
        this.loginType = markid;
        // The markid column becomes the login type.
        this.provinceName = provincename;
        this.cityName = cityname;
        // countryLong becomes the area and countryShort the type; the int type argument is not
        // stored.
        this.area = countryLong;
        this.type = countryShort;
        this.regionName = regionName;
        // isCheck seeds the check flag.
        this.checked = isCheck;
        // mode becomes the line kind, modekey the sub-lines, protoid the protocol mode and
        // configname the config key.
        this.lineKind = mode;
        this.subLines = modekey;
        this.protoMode = protoid;
        this.configKey = configname;
    }

    public String getArea() {
        return area;
    }

    public String getType() {
        return type;
    }

    public String getRegionName() {
        return regionName;
    }

    public int getSortNum() {
        return sortNum;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public String getName() {
        return name;
    }

    public int getNasNum() {
        return nasNum;
    }

    public String getServerIp() {
        return serverIp;
    }

    public String getPort() {
        return port;
    }

    public String getRate() {
        return rate;
    }

    public int getLineKind() {
        return lineKind;
    }

    public String getSubLines() {
        return subLines;
    }

    public String getLoginType() {
        return loginType;
    }

    public int getProtoMode() {
        return protoMode;
    }

    public String getConfigKey() {
        return configKey;
    }

    public int getChecked() {
        return checked;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }
}
