/*
 * Keeps a local SQLite store, Lines.db, of server entries in three kinds of table. One catalogue
 * table is filled from imported comma-separated lines. Several more tables share its layout and
 * hold user lists. A configs table holds name/value pairs. Import methods split each text line,
 * map its fields onto named columns and insert the whole batch in one transaction. Query methods
 * filter the catalogue by country, province, city and a host-name substring, then turn every
 * cursor row into a LineInfo through one positional reader that fits all the server-style tables.
 * Every public method opens the database through the helper, does its work and closes it again, so
 * no connection is held between calls.
 */
package com.daldalia.linghang.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.daldalia.linghang.model.LineInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Table names are plain string literals repeated in each method, so renaming a table means
 * changing every occurrence, including the drop list in onUpgrade.
 */
public class LinesDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Current Database Version
     */
    private static final int DATABASE_VERSION = 8;

    public LinesDatabaseHelper(Context context) {
        // Opens or creates the file Lines.db with the default cursor factory; a stored version
        // lower than DATABASE_VERSION makes the first access run onUpgrade.
        super(context, "Lines.db", null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Seven tables get the identical server layout so that the fixed column indexes in
        // readServer fit a row from any of them; configs alone has a different layout.
        createServersTable(db, "servers");
        createServersTable(db, "favorites");
        createServersTable(db, "MyLines");
        createServersTable(db, "mylasts");
        createServersTable(db, "mytables1");
        createServersTable(db, "mytables2");
        createServersTable(db, "bookmark_servers");
        createConfigsTable(db, "configs");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Every upgrade drops all eight tables and recreates them, whatever the old version was,
        // so user lists such as favorites and MyLines are lost along with the catalogue. This list
        // must stay in step with onCreate: a table created there but not dropped here would make
        // the plain create statement fail because the table already exists.
        db.execSQL("drop table if exists servers");
        db.execSQL("drop table if exists favorites");
        db.execSQL("drop table if exists bookmark_servers");
        db.execSQL("drop table if exists MyLines");
        db.execSQL("drop table if exists mytables1");
        db.execSQL("drop table if exists mytables2");
        db.execSQL("drop table if exists mylasts");
        db.execSQL("drop table if exists configs");
        onCreate(db);

    }

    private void createConfigsTable(SQLiteDatabase db, String name) {

        // The unique constraint on configname with ON CONFLICT IGNORE turns a second insert of an
        // existing name into a silent no-op, so the first stored value wins; importing timeout=30
        // and then timeout=60 leaves 30.
        db.execSQL("create table " + name + "("
                + "id integer primary key,"
                + "configname text,"
                + "configitem text,"
                + "temp1 text,"
                + "temp2 text,"
                + "createdate datetime,"
                + "updatetime datetime,"
                + "description text,"
                + "UNIQUE (configname) ON CONFLICT IGNORE)");
    }

    private void createServersTable(SQLiteDatabase db, String name) {

        // Column order here is a contract with readServer, which reads by position: _id is index
        // 0, hostName 1, and so on up to configname at 34. A new column must be appended at the
        // end and read in readServer, or every later index shifts. The ON CONFLICT IGNORE rule on
        // hostName keeps one row per host name in each table, so inserting a host already present
        // leaves the old row untouched instead of updating it.
        db.execSQL("create table " + name + "("
                + "_id integer primary key,"
                + "hostName text,"
                + "ip text,"
                + "nasnum integer,"
                + "sortnum integer,"
                + "port text,"
                + "rate text,"
                + "markid text,"
                + "provincename text,"
                + "cityname text,"
                + "score text,"
                + "ping text,"
                + "speed text,"
                + "countryLong text,"
                + "countryShort text,"
                + "numVpnSessions text,"
                + "uptime text,"
                + "totalUsers text,"
                + "totalTraffic text,"
                + "logType text,"
                + "operator text,"
                + "message text,"
                + "configData text,"
                + "quality integer,"
                + "city text,"
                + "type integer,"
                + "regionName text,"
                + "lat real,"
                + "lon real,"
                + "collectid integer,"
                + "isCheck integer,"
                + "mode integer,"
                + "modekey text,"
                + "protoid integer,"
                + "configname text,"
                + "UNIQUE (hostName) ON CONFLICT IGNORE)");
    }

    /**
     * Builds a LineInfo from the current cursor row purely by column index, skipping index 0
     * (_id). It assumes the cursor returns every column in declared order, which holds for query
     * with a null column list and for SELECT *. The columns nasnum, sortnum, quality, type,
     * collectid, isCheck, mode and protoid are read with getInt, and lat and lon with getDouble.
     * The rest are read as strings, so a NULL text column gives null.
     */
    private LineInfo readServer (Cursor cursor) {

        return new LineInfo(cursor.getString(1),cursor.getString(2),cursor.getInt(3),
                cursor.getInt(4),cursor.getString(5),cursor.getString(6),cursor.getString(7),
                cursor.getString(8),cursor.getString(9),cursor.getString(10),cursor.getString(11),cursor.getString(12),cursor.getString(13),
                cursor.getString(14),cursor.getString(15),cursor.getString(16), cursor.getString(17),cursor.getString(18),
                cursor.getString(19),cursor.getString(20),cursor.getString(21), cursor.getString(22),cursor.getInt(23),
                cursor.getString(24),cursor.getInt(25),cursor.getString(26),
                cursor.getDouble(27), cursor.getDouble(28), cursor.getInt(29), cursor.getInt(30), cursor.getInt(31), cursor.getString(32), cursor.getInt(33), cursor.getString(34));
    }

    /**
     * Returns catalogue rows whose countryShort and regionName both match exactly, ascending by
     * nasnum; a null countryShort returns an empty list without opening the database.
     */
    public List<LineInfo> findByCountryRegion(String countryShort, String regionName) {
        List<LineInfo> mPostArrayResult = new ArrayList<>();
        if (countryShort != null) {
            // The writable handle serves reads as well; because it is closed at the end of every
            // method, each call reopens it.
            SQLiteDatabase db = getWritableDatabase();
            Cursor c = db.query("servers", null, "countryShort=? and regionName=?", new String[]{countryShort, regionName}, null, null, "nasnum");
            // moveToFirst is false on an empty result, so the do-while runs only when at least one
            // row exists, and the else branch just logs.
            if (c.moveToFirst()) {
                do {
                    mPostArrayResult.add(readServer(c));
                } while (c.moveToNext());
            } else {
                Log.d("DBHelper", "0 rows");
            }
            // The list is fully built before the cursor and then the database are closed, so
            // callers receive a complete list with no open resources behind it.
            c.close();
            db.close();
        }
        return mPostArrayResult;
    }

    public List<LineInfo> findByCountryProvinceCity(String countryShort, String provincename, String cityname) {
        List<LineInfo> mPostArrayResult = new ArrayList<>();
        if (countryShort != null) {
            SQLiteDatabase db = getWritableDatabase();
            // Exact match on all three of country, province and city, ascending by nasnum; a null
            // countryShort again short-circuits to an empty list.
            Cursor c = db.query("servers", null, "countryShort=? and provincename=? and cityname=?", new String[]{countryShort, provincename, cityname}, null, null, "nasnum");
            if (c.moveToFirst()) {
                do {
                    mPostArrayResult.add(readServer(c));
                } while (c.moveToNext());
            } else {
                Log.d("DBHelper", "0 rows");
            }
            c.close();
            db.close();
        }
        return mPostArrayResult;
    }

    public List<LineInfo> findByCountryProvinceCityHost(String countryShort, String provincename, String cityname, String hostname) {
        List<LineInfo> mPostArrayResult = new ArrayList<>();
        if (countryShort != null) {
            SQLiteDatabase db = getWritableDatabase();
            // The host term is wrapped in % on both sides, so it matches anywhere in hostName:
            // "bj" matches both "bj-01" and "nbj3". SQLite's LIKE ignores ASCII case by default,
            // and a % or _ typed by the caller acts as a wildcard. A null hostname is concatenated
            // as the text "null".
            Cursor c = db.query("servers", null, "countryShort=? and provincename=? and cityname=? and hostName LIKE?", new String[]{countryShort, provincename, cityname, "%"+hostname+"%"}, null, null, "nasnum");
            if (c.moveToFirst()) {
                do {
                    mPostArrayResult.add(readServer(c));
                } while (c.moveToNext());
            } else {
                Log.d("DBHelper", "0 rows");
            }
            c.close();
            db.close();
        }
        return mPostArrayResult;
    }
    /**
     * Unlike the nasnum-ordered finders, this one has no null check on countryShort and sorts by a
     * column the caller chooses.
     */
    public List<LineInfo> findByCountryProvinceCityOrdered(String countryShort, String provincename, String cityname, String orderKey, boolean isorder) {
        List<LineInfo> mPostArrayResult = new ArrayList<LineInfo>();
        SQLiteDatabase db = getWritableDatabase();
        // The LOCALIZED collator follows the connection locale, so setting Chinese here makes
        // COLLATE LOCALIZED order text under Chinese rules; it must run before the query that uses
        // it.
        db.setLocale(Locale.CHINESE);
        Cursor c ;
        // orderKey is pasted into the ORDER BY clause as is, so it must be a column name. With
        // orderKey "cityname" and isorder false the clause becomes "cityname COLLATE LOCALIZED",
        // ascending; with isorder true it gains DESC.
        if (!isorder)
         c = db.query("servers", null, "countryShort=? and provincename =? and cityname =?", new String[]{countryShort, provincename, cityname}, null, null, orderKey + " COLLATE LOCALIZED");
        else c = db.query("servers", null, "countryShort=? and provincename =? and cityname =?", new String[]{countryShort, provincename, cityname}, null, null, orderKey + " COLLATE LOCALIZED DESC");
        if (c.moveToFirst()) {
            do {          mPostArrayResult.add(readServer(c));
            } while (c.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }
        c.close();
        db.close();
        return mPostArrayResult;
    }

    /**
     * Same as findByCountryProvinceCityOrdered, plus a substring filter on hostName built from
     * hostStr with % on both sides.
     */
    public List<LineInfo> findByCountryProvinceCityHostOrdered(String countryShort, String provincename, String cityname, String orderKey, boolean isorder , String hostStr) {
        List<LineInfo> mPostArrayResult = new ArrayList<LineInfo>();
        SQLiteDatabase db = getWritableDatabase();
        db.setLocale(Locale.CHINESE);
        Cursor c ;
        if (!isorder)
         c = db.query("servers", null, "countryShort=? and provincename =? and cityname =? and hostName LIKE?", new String[]{countryShort, provincename, cityname, "%"+hostStr+"%"}, null, null, orderKey + " COLLATE LOCALIZED");
        else c = db.query("servers", null, "countryShort=? and provincename =? and cityname =? and hostName LIKE?", new String[]{countryShort, provincename, cityname, "%"+hostStr+"%"}, null, null, orderKey + " COLLATE LOCALIZED DESC");
        if (c.moveToFirst()) {
            do {          mPostArrayResult.add(readServer(c));
            } while (c.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }
        c.close();
        db.close();
        return mPostArrayResult;
    }
    /**
     * Filters by country and province only, sorted by orderKey under the Chinese locale; isorder
     * true reverses the order.
     */
    public List<LineInfo> findByCountryProvinceOrdered(String countryShort, String provincename, String orderKey, boolean isorder) {
        List<LineInfo> mPostArrayResult = new ArrayList<LineInfo>();
        SQLiteDatabase db = getWritableDatabase();
        db.setLocale(Locale.CHINESE);
        Cursor  c ;
        if (!isorder)
        c = db.query("servers", null, "countryShort=? and provincename =?", new String[]{countryShort, provincename
        }, null, null, orderKey + " COLLATE LOCALIZED");
        else  c = db.query("servers", null, "countryShort=? and provincename =?", new String[]{countryShort, provincename
        }, null, null, orderKey + " COLLATE LOCALIZED DESC");
        if (c.moveToFirst()) {
            do {          mPostArrayResult.add(readServer(c));
            } while (c.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }
        c.close();
        db.close();
        return mPostArrayResult;
    }
    /**
     * Country and province filter with a hostName substring match, sorted by orderKey under the
     * Chinese locale, descending when isorder is true.
     */
    public List<LineInfo> findByCountryProvinceHostOrdered(String countryShort, String provincename, String orderKey, boolean isorder, String hostStr) {
        List<LineInfo> mPostArrayResult = new ArrayList<LineInfo>();
        SQLiteDatabase db = getWritableDatabase();
        db.setLocale(Locale.CHINESE);
        Cursor c;
        if (!isorder)
        c = db.query("servers", null, "countryShort=? and provincename =? and hostName LIKE?", new String[]{countryShort, provincename, "%"+hostStr+"%"
        }, null, null, orderKey + " COLLATE LOCALIZED");
        else c = db.query("servers", null, "countryShort=? and provincename =? and hostName LIKE?", new String[]{countryShort, provincename, "%"+hostStr+"%"
        }, null, null, orderKey + " COLLATE LOCALIZED DESC");
        if (c.moveToFirst()) {
            do {          mPostArrayResult.add(readServer(c));
            } while (c.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }
        c.close();
        db.close();
        return mPostArrayResult;
    }
    /**
     * Filters by country alone and sorts by the caller's column, localized, ascending or
     * descending by isorder.
     */
    public List<LineInfo> findByCountryOrdered(String countryShort, String orderKey, boolean isorder) {
        List<LineInfo> mPostArrayResult = new ArrayList<LineInfo>();
        SQLiteDatabase db = getWritableDatabase();
        db.setLocale(Locale.CHINESE);
        Cursor  c ;
        if (!isorder)
        c = db.query("servers", null, "countryShort=?", new String[]{countryShort}, null, null, orderKey + " COLLATE LOCALIZED");
        else c = db.query("servers", null, "countryShort=?", new String[]{countryShort}, null, null, orderKey + " COLLATE LOCALIZED DESC");
        if (c.moveToFirst()) {
            do {            mPostArrayResult.add(readServer(c));
            } while (c.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }
        c.close();
        db.close();
        return mPostArrayResult;
    }
    /**
     * Country filter plus hostName substring, sorted by orderKey under the Chinese locale,
     * descending when isorder is true.
     */
    public List<LineInfo> findByCountryHostOrdered(String countryShort, String orderKey, boolean isorder, String hostStr) {
        List<LineInfo> mPostArrayResult = new ArrayList<LineInfo>();
        SQLiteDatabase db = getWritableDatabase();
        db.setLocale(Locale.CHINESE);
        Cursor c;
        if (!isorder)
        c = db.query("servers", null, "countryShort=? and hostName LIKE?", new String[]{countryShort, "%"+hostStr+"%"}, null, null, orderKey + " COLLATE LOCALIZED");
        else c = db.query("servers", null, "countryShort=? and hostName LIKE?", new String[]{countryShort, "%"+hostStr+"%"}, null, null, orderKey + " COLLATE LOCALIZED DESC");
        if (c.moveToFirst()) {
            do {          mPostArrayResult.add(readServer(c));
            } while (c.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }
        c.close();
        db.close();
        return mPostArrayResult;
    }
    /**
     * Deletes the MyLines row whose hostName equals the value returned by getName; because
     * hostName is unique in the table, at most one non-null row can match.
     */
    public void removeFromMyLines(LineInfo linfo) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("MyLines", "hostName = ?",
                new String[] { linfo.getName() });
        db.close();
    }

    public void removeAllFromMyLines(List<LineInfo> lines) {
        SQLiteDatabase db = getWritableDatabase();
        // All deletes run inside one transaction, so the batch commits together; an empty list
        // still begins and commits a transaction that changes nothing.
        db.beginTransaction();
        for(int i=0; i<lines.size(); i++) {

             db.delete("MyLines", "hostName = ?",
                    new String[]{lines.get(i).getName()});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Returns the configitem stored under configName, or null when no row has that name.
     */
    public String getConfigItem(String configName) {
        String configItem = null;
        SQLiteDatabase db = getWritableDatabase();
        String sql = "SELECT configitem FROM configs WHERE configname = ?";
        Cursor c = db.rawQuery(sql, new String[]{configName});
        if (c.moveToFirst()) {
            configItem = c.getString(0);
        } else {
            Log.d("DBHelper", "0 rows");
        }
        c.close();
        db.close();
        return configItem;
    }

    /**
     * Substring match on hostName within one country, ascending by nasnum; a null countryShort
     * returns an empty list.
     */
    public List<LineInfo> findByCountryHost(String countryShort, String hostname) {
        List<LineInfo> mPostArrayResult = new ArrayList<LineInfo>();
        if (countryShort != null) {
            SQLiteDatabase db = getWritableDatabase();
            Cursor c = db.query("servers", null, "countryShort=? and hostName LIKE?", new String[]{countryShort, "%"+hostname+"%"}, null, null, "nasnum");
            if (c.moveToFirst()) {
                do {
                    mPostArrayResult.add(readServer(c));
                } while (c.moveToNext());
            } else {
                Log.d("DBHelper", "0 rows");
            }
            c.close();
            db.close();
        }
        return mPostArrayResult;
    }

    /**
     * Country and province must match exactly and hostName must contain the term, ascending by
     * nasnum; a null countryShort gives an empty list.
     */
    public List<LineInfo> findByCountryProvinceHost(String countryShort, String provincename, String hostname) {
        List<LineInfo> mPostArrayResult = new ArrayList<LineInfo>();
        if (countryShort != null) {
            SQLiteDatabase db = getWritableDatabase();
            Cursor c = db.query("servers", null, "countryShort=? and provincename=? and hostName LIKE?", new String[]{countryShort, provincename, "%"+hostname+"%"}, null, null, "nasnum");
            if (c.moveToFirst()) {
                do {          mPostArrayResult.add(readServer(c));
                } while (c.moveToNext());
            } else {
                Log.d("DBHelper", "0 rows");
            }
            c.close();
            db.close();
        }
        return mPostArrayResult;
    }

    /**
     * Deletes from favorites the row whose hostName equals the value returned by getName.
     */
    public void removeFromFavorites(LineInfo linfo) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("favorites", "hostName = ?",
                new String[] { linfo.getName() });
        db.close();
    }

    /**
     * Each entry must split on commas into exactly three fields. The first is ignored, the second
     * becomes configname and the third configitem. "x,timeout,30" stores timeout as 30, while
     * "timeout,30" or a value that itself contains a comma is skipped without notice.
     */
    public void importConfigs(List<String> configs) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        for(int i=0; i<configs.size(); i++){
            String str = configs.get(i);
            String values[] = str.split(",");
            if(values.length == 3){
                ContentValues temp = new ContentValues();
                temp.put("configname",values[1]);
                temp.put("configitem",values[2]);
                db.insert("configs", null, temp);
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

    }

    /**
     * Returns countryLong from the first servers row with this code, or null when none exists;
     * with no ORDER BY, that row is whichever SQLite yields first.
     */
    public String getCountryLongByShort(String countryShort) {
        String ret = null;
        SQLiteDatabase db = getWritableDatabase();
        String sql = "SELECT countryLong FROM servers WHERE countryShort = ?";
        Cursor c = db.rawQuery(sql, new String[]{countryShort});
        if (c.moveToFirst()) {
            ret = c.getString(0);
        } else {
            Log.d("DBHelper", "0 rows");
        }
        c.close();
        db.close();
        return ret;
    }

    /**
     * Exact country and province match, ascending by nasnum; a null countryShort returns an empty
     * list.
     */
    public List<LineInfo> findByCountryProvince(String countryShort, String provincename) {
        List<LineInfo> mPostArrayResult = new ArrayList<>();
        if (countryShort != null) {
            SQLiteDatabase db = getWritableDatabase();
            Cursor c = db.query("servers", null, "countryShort=? and provincename=?", new String[]{countryShort, provincename}, null, null, "nasnum");
            if (c.moveToFirst()) {
                do {
                    mPostArrayResult.add(readServer(c));
                } while (c.moveToNext());
            } else {
                Log.d("DBHelper", "0 rows");
            }
            c.close();
            db.close();
        }
        return mPostArrayResult;
    }

    /**
     * Deletes from mylasts the row whose hostName equals the value returned by getName.
     */
    public void removeFromMyLasts(LineInfo linfo) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("mylasts", "hostName = ?",
                new String[] { linfo.getName() });
        db.close();
    }

    /**
     * Uses the same 16-field line format and column mapping as importServers, but writes into
     * MyLines; lines with any other field count are dropped.
     */
    public void importMyLines(List<String> lastlines) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        for(int i=0; i<lastlines.size(); i++){
            String str = lastlines.get(i);
            String values[] = str.split(",");
            if(values.length == 16){
                ContentValues temp = new ContentValues();
                temp.put("countryLong", values[0]);
                temp.put("countryShort",values[1]);
                temp.put("regionName", values[2]);
                temp.put("sortnum", values[3]);
                temp.put("provincename", values[4]);
                temp.put("cityname", values[5]);
                temp.put("hostName", values[6]);
                temp.put("nasnum", values[7]);

                temp.put("ip", values[8]);
                temp.put("port", values[9]);
                temp.put("rate", values[10]);
                temp.put("mode", values[11]);

                temp.put("modekey", values[12]);
                temp.put("markid", values[13]);
                temp.put("protoid", values[14]);
                temp.put("configname", values[15]);
                temp.put("configData", "");
                temp.put("type", "0");
                temp.put("quality", "1");
                db.insert("MyLines", null, temp);
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

    }

    /**
     * Reverse of getCountryLongByShort: returns the countryShort of the first servers row with
     * this long name, or null.
     */
    public String getCountryShortByLong(String countryLong) {
        String ret = null;
        SQLiteDatabase db = getWritableDatabase();
        String sql = "SELECT countryShort FROM servers WHERE countryLong = ?";
        Cursor c = db.rawQuery(sql, new String[]{countryLong});
        if (c.moveToFirst()) {
            ret = c.getString(0);
        } else {
            Log.d("DBHelper", "0 rows");
        }
        c.close();
        db.close();
        return ret;
    }

    /**
     * Grouping by cityname yields one row per distinct city, taken from some server in that city.
     * Cities come out in Chinese localized order, so the result suits a city list rather than a
     * server list.
     */
    public List<LineInfo> findByCountryProvinceSortedByCity(String countryShort, String provincename) {
        List<LineInfo> mPostArrayResult = new ArrayList<LineInfo>();
        SQLiteDatabase db = getWritableDatabase();
        db.setLocale(Locale.CHINESE);
        Cursor c = db.query("servers", null,"countryShort=? and provincename=?", new String[] {countryShort , provincename}, "cityname", null, "cityname COLLATE LOCALIZED");
        if (c.moveToFirst()) {
            do {
                mPostArrayResult.add(readServer(c));
            } while (c.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }
        c.close();
        db.close();
        return mPostArrayResult;
    }

    /**
     * Splits each line on commas and inserts it only when exactly 16 fields result; other lines
     * are dropped silently.
     */
    public void importServers(List<String> servers) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        for(int i=0; i<servers.size(); i++){
            String str = servers.get(i);
            // String.split drops trailing empty fields, so a line whose last field, configname, is
            // empty yields 15 parts and is skipped: "…,tcp," splits into 15 pieces, not 16.
            String values[] = str.split(",");
            if(values.length == 16){
                ContentValues temp = new ContentValues();
                // Field order in a line is 0 countryLong, 1 countryShort, 2 regionName, 3 sortnum,
                // 4 provincename, 5 cityname, 6 hostName, 7 nasnum, 8 ip, 9 port, 10 rate, 11
                // mode, 12 modekey, 13 markid, 14 protoid, 15 configname.
                temp.put("countryLong", values[0]);
                temp.put("countryShort",values[1]);
                temp.put("regionName", values[2]);
                // Numeric fields are put as strings. The integer affinity of columns such as
                // sortnum stores numeric text like "12" as the integer 12, which getInt in
                // readServer then reads back.
                temp.put("sortnum", values[3]);
                temp.put("provincename", values[4]);
                temp.put("cityname", values[5]);
                temp.put("hostName", values[6]);
                temp.put("nasnum", values[7]);

                temp.put("ip", values[8]);
                temp.put("port", values[9]);
                temp.put("rate", values[10]);
                temp.put("mode", values[11]);

                temp.put("modekey", values[12]);
                temp.put("markid", values[13]);
                temp.put("protoid", values[14]);
                temp.put("configname", values[15]);
                // Every imported row gets an empty configData, type 0 and quality 1, while columns
                // not put here, such as lat, lon and score, stay NULL.
                temp.put("configData", "");
                temp.put("type", "0");
                temp.put("quality", "1");
                // A hostName already present is ignored by the table's conflict rule, so
                // re-importing does not refresh existing rows; emptying the table first with
                // clearServersAndConfigs is what lets a new list replace it.
                db.insert("servers", null, temp);
            }
        }
        // Committing once after the loop makes the whole list appear together rather than line by
        // line.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

    }

    /**
     * Empties only the catalogue and configs; favorites, MyLines and mylasts keep their rows.
     * Lookups that check MyLines against servers find nothing until servers is imported again.
     */
    public void clearServersAndConfigs() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("servers", null, null);
        db.delete("configs", null, null);
        db.close();
    }

    /**
     * Exact hostName lookup in servers, returning its countryLong or null when the host is absent.
     */
    public String getCountryLongByHost(String hostname) {
        String ret = null;
        SQLiteDatabase db = getWritableDatabase();
        String sql = "SELECT countryLong FROM servers WHERE hostName = ?";
        Cursor c = db.rawQuery(sql, new String[]{hostname});
        if (c.moveToFirst()) {
            ret = c.getString(0);
        } else {
            Log.d("DBHelper", "0 rows");
        }
        c.close();
        db.close();
        return ret;
    }

    /**
     * Same 16-field format and mapping as importServers, inserted into favorites; duplicates by
     * hostName are ignored.
     */
    public void importFavorites(List<String> favorites) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        for(int i=0; i<favorites.size(); i++){
            String str = favorites.get(i);
            String values[] = str.split(",");
            if(values.length == 16){
                ContentValues temp = new ContentValues();
                temp.put("countryLong", values[0]);
                temp.put("countryShort",values[1]);
                temp.put("regionName", values[2]);
                temp.put("sortnum", values[3]);
                temp.put("provincename", values[4]);
                temp.put("cityname", values[5]);
                temp.put("hostName", values[6]);
                temp.put("nasnum", values[7]);

                temp.put("ip", values[8]);
                temp.put("port", values[9]);
                temp.put("rate", values[10]);
                temp.put("mode", values[11]);

                temp.put("modekey", values[12]);
                temp.put("markid", values[13]);
                temp.put("protoid", values[14]);
                temp.put("configname", values[15]);
                temp.put("configData", "");
                temp.put("type", "0");
                temp.put("quality", "1");
                db.insert("favorites", null, temp);
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

    }

    /**
     * Exact hostName lookup in servers, returning its countryShort or null.
     */
    public String getCountryShortByHost(String hostname) {
        String ret = null;
        SQLiteDatabase db = getWritableDatabase();
        String sql = "SELECT countryShort FROM servers WHERE hostName = ?";
        Cursor c = db.rawQuery(sql, new String[]{hostname});
        if (c.moveToFirst()) {
            ret = c.getString(0);
        } else {
            Log.d("DBHelper", "0 rows");
        }
        c.close();
        db.close();
        return ret;
    }

    /**
     * Same 16-field format and mapping as importServers, inserted into mylasts; duplicates by
     * hostName are ignored.
     */
    public void importMyLasts(List<String> lastlines) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        for(int i=0; i<lastlines.size(); i++){
            String str = lastlines.get(i);
            String values[] = str.split(",");
            if(values.length == 16){
                ContentValues temp = new ContentValues();
                temp.put("countryLong", values[0]);
                temp.put("countryShort",values[1]);
                temp.put("regionName", values[2]);
                temp.put("sortnum", values[3]);
                temp.put("provincename", values[4]);
                temp.put("cityname", values[5]);
                temp.put("hostName", values[6]);
                temp.put("nasnum", values[7]);

                temp.put("ip", values[8]);
                temp.put("port", values[9]);
                temp.put("rate", values[10]);
                temp.put("mode", values[11]);

                temp.put("modekey", values[12]);
                temp.put("markid", values[13]);
                temp.put("protoid", values[14]);
                temp.put("configname", values[15]);
                temp.put("configData", "");
                temp.put("type", "0");
                temp.put("quality", "1");
                db.insert("mylasts", null, temp);
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

    }

    /**
     * Reads countryShort from favorites rather than servers, so it still answers for a favorite
     * whose host has left the catalogue.
     */
    public String getFavoriteCountryShort(String hostname) {
        String ret = null;
        SQLiteDatabase db = getWritableDatabase();
        String sql = "SELECT countryShort FROM favorites WHERE hostName = ?";
        Cursor c = db.rawQuery(sql, new String[]{hostname});
        if (c.moveToFirst()) {
            ret = c.getString(0);
        } else {
            Log.d("DBHelper", "0 rows");
        }
        c.close();
        db.close();
        return ret;
    }
    /**
     * Returns mode-1 catalogue rows whose host contains the term, grouped by ip so each address
     * appears once, ordered by nasnum; a null hostname yields an empty list.
     */
    public List<LineInfo> findModeOneByHost(String hostname) {
        List<LineInfo> mPostArrayResult = new ArrayList<>();
        if (hostname!= null) {
            SQLiteDatabase db = getWritableDatabase();
            db.setLocale(Locale.CHINESE);

            // The mode value is bound as the text "1"; because the column has integer affinity,
            // SQLite converts it and compares it as the number 1.
            Cursor c = db.query("servers", null, "mode=? and hostName LIKE?", new String[]{"1", "%"+hostname+"%"}, "ip", null, "nasnum");

            if (c.moveToFirst()) {
                do {          mPostArrayResult.add(readServer(c));
                } while (c.moveToNext());
            } else {
                Log.d("DBHelper", "0 rows");
            }
            c.close();
            db.close();
        }
        return mPostArrayResult;
    }

    /**
     * Every catalogue row for one country, ascending by nasnum; a null countryShort returns an
     * empty list.
     */
    public List<LineInfo> findByCountry(String countryShort) {
        List<LineInfo> mPostArrayResult = new ArrayList<>();
        if (countryShort != null) {
            SQLiteDatabase db = getWritableDatabase();
            Cursor c = db.query("servers", null, "countryShort=?", new String[]{countryShort}, null, null, "nasnum");
            if (c.moveToFirst()) {
                do {
                    mPostArrayResult.add(readServer(c));
                } while (c.moveToNext());
            } else {
                Log.d("DBHelper", "0 rows");
            }
            c.close();
            db.close();
        }
        return mPostArrayResult;
    }

    /**
     * Grouping by provincename yields one row per province of the country, in Chinese localized
     * order, suitable for building a province list.
     */
    public List<LineInfo> findByCountrySortedByProvince(String countryShort) {
        List<LineInfo> mPostArrayResult = new ArrayList<LineInfo>();
        SQLiteDatabase db = getWritableDatabase();
        db.setLocale(Locale.CHINESE);
        Cursor c = db.query("servers", null,"countryShort=?", new String[] {countryShort}, "provincename", null, "provincename COLLATE LOCALIZED");
        if (c.moveToFirst()) {
            do {          mPostArrayResult.add(readServer(c));
            } while (c.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }
        c.close();
        db.close();
        return mPostArrayResult;
    }

    /**
     * Exact hostName match in servers; returns null when the host is absent, and at most one row
     * can match since hostName is unique.
     */
    public LineInfo findServerByHost(String hostname) {
        LineInfo ret=null;
        SQLiteDatabase db = getWritableDatabase();
        String sql = "SELECT * FROM servers WHERE hostName = ?";
        Cursor c = db.rawQuery(sql, new String[]{hostname});
        if (c.moveToFirst()) {
            ret = readServer(c);
        } else {
            Log.d("DBHelper", "0 rows");
        }
        c.close();
        db.close();
        return ret;
    }

    public  LineInfo findMyLineByHost(String hostname) {
        LineInfo ret=null;
        SQLiteDatabase db = getWritableDatabase();
        // The subquery keeps a MyLines entry only while the same host still exists in servers.
        // SQLite column names ignore case, so hostname and hostName name the same column.
        String sql = "SELECT * FROM MyLines WHERE hostname in (select hostname from servers) and hostName = ?";
        Cursor c = db.rawQuery(sql, new String[]{hostname});
        if (c.moveToFirst()) {
            ret = readServer(c);
        } else {
            Log.d("DBHelper", "0 rows");
        }
        c.close();
        db.close();
        return ret;
    }

    /**
     * All MyLines rows in ascending _id order, whether or not servers still lists them.
     */
    public List<LineInfo> getMyLines() {
        List<LineInfo> servers = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query("MyLines", null, null, null, null, null, "_id");

        if (c.moveToFirst()) {
            do {
                servers.add(readServer(c));

            } while (c.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }
        c.close();
        db.close();
        return servers;
    }

    /**
     * Only MyLines rows whose host is still in servers, in ascending _id order; an empty catalogue
     * therefore gives an empty list.
     */
    public List<LineInfo> getMyLinesOnline() {
        List<LineInfo> servers = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query("MyLines", null, "hostName in (select hostname from servers )", null, null, null, "_id");

        if (c.moveToFirst()) {
            do {
                servers.add(readServer(c));

            } while (c.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }
        c.close();
        db.close();
        return servers;
    }

    /**
     * _id DESC lists rows with higher ids first; a newly inserted row normally receives the
     * highest rowid, so recent favorites come first.
     */
    public List<LineInfo> getFavorites() {
        List<LineInfo> servers = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query("favorites", null, null, null, null, null, "_id DESC");

        if (c.moveToFirst()) {
            do {          servers.add(readServer(c));

            } while (c.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }
        c.close();
        db.close();
        return servers;
    }

    /**
     * mylasts rows with higher ids first, the same ordering rule as getFavorites.
     */
    public List<LineInfo> getMyLasts() {
        List<LineInfo> servers = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query("mylasts", null, null, null, null, null, "_id DESC");

        if (c.moveToFirst()) {
            do {          servers.add(readServer(c));

            } while (c.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }
        c.close();
        db.close();
        return servers;
    }
    /**
     * Grouping by countryShort returns one row per country rather than every server, ordered by
     * the sortnum of the row picked for that country.
     */
    public List<LineInfo> getAllServers() {
        List<LineInfo> servers = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query("servers", null, null, null, "countryShort", null, "sortnum");

        if (c.moveToFirst()) {
            do {          servers.add(readServer(c));

            } while (c.moveToNext());
        } else {
            Log.d("DBHelper", "0 rows");
        }
        c.close();
        db.close();
        return servers;
    }
}
