/*
 * Checks LinesDatabaseHelper on Robolectric's application context. setUp imports six server rows
 * built by line(), and each test reads them back through the place and host finders, the grouped
 * lookups, the user's own lists, configs and country lookups, comparing one column per row via
 * col() or names(). The last test also removes rows and clears servers and configs, and expects
 * the user's lists to outlive the server table.
 */
package com.daldalia.linghang.db;

import static org.junit.Assert.*;

import com.daldalia.linghang.model.LineInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class LinesDatabaseHelperTest {
    private final LinesDatabaseHelper db = new LinesDatabaseHelper(RuntimeEnvironment.getApplication());

    static String line(String country, String region, String province, String city, String host, int nasnum, String ip, int mode) {
        return country + "," + region + "," + nasnum + "," + province + "," + city + "," + host + "," + nasnum + ","
                + ip + ",1194,100," + mode + ",sh,1,1,base";
    }

    /** The 16 import fields in import order, read back through LineInfo's getters. */
    public static List<Object> fields(LineInfo l) {
        // equals() against an expected list needs matching types: sort number, nas number, line
        // kind and proto mode come back as Integer, while port, rate and login type come back as
        // String.
        return Arrays.asList(l.getArea(), l.getType(), l.getRegionName(), l.getSortNum(), l.getProvinceName(), l.getCityName(),
                l.getName(), l.getNasNum(), l.getServerIp(), l.getPort(), l.getRate(), l.getLineKind(),
                l.getSubLines(), l.getLoginType(), l.getProtoMode(), l.getConfigKey());
    }

    /**
     * Keeps list order, so assertions on the result check ordering as well as values.
     */
    private static List<Object> col(List<LineInfo> lines, Function<LineInfo, Object> getter) {
        List<Object> values = new ArrayList<>();
        for (LineInfo line : lines) {
            values.add(getter.apply(line));
        }
        return values;
    }

    private static List<Object> names(List<LineInfo> lines) {
        return col(lines, LineInfo::getName);
    }

    @Before
    public void setUp() {
        db.importServers(Arrays.asList(
                line("中国,CN", "华东", "上海", "上海", "sh-b", 3, "127.0.0.1", 1),
                line("中国,CN", "华东", "上海", "浦东", "SH-a", 10, "127.0.0.2", 1),
                line("中国,CN", "华东", "上海", "上海", "sh-c", 4, "127.0.0.1", 1),
                line("中国,CN", "华东", "上海", "上海", "sh-auto", 5, "127.0.0.3", 2),
                line("中国,CN", "华南", "广东", "广州", "gz-c", 2, "127.0.0.4", 1),
                line("日本,JP", "关东", "东京", "东京", "jp-sh", 0, "127.0.0.5", 1)));
    }

    @Test
    public void importsKeepTheFieldOrderSkipOtherFieldCountsAndIgnoreKnownHosts() {
        // Of these entries (16 fields, 16 with an empty last field, 15, 17, and a second h-x), the
        // test expects only the first to be stored. The one ending in an empty field is dropped as
        // well, and the later h-x does not replace the earlier one.
        List<String> entries = Arrays.asList("L,S,R,4,P,C,h-x,8,127.0.0.9,10,11,2,m13,14,3,c16",
                "L,S,R,4,P,C,h-empty,8,127.0.0.9,10,11,2,m13,14,3,",
                "L,S,R,4,P,C,h-15,8,127.0.0.9,10,11,2,m13,14,3",
                "L,S,R,4,P,C,h-17,8,127.0.0.9,10,11,2,m13,14,3,c16,x",
                "L2,S,R,4,P,C,h-x,9,127.0.0.8,10,11,2,m13,14,3,c16");
        db.importServers(entries);
        db.importMyLines(entries);
        db.importMyLasts(entries);
        db.importFavorites(entries);
        List<Object> expected = Arrays.asList("L", "S", "R", 4, "P", "C", "h-x", 8, "127.0.0.9", "10", "11", 2, "m13", "14", 3, "c16");
        // Finders filter on the short country, the second field, so "S" reaches the row; each of
        // the four tables must hold exactly that one row with all 16 fields in order.
        for (List<LineInfo> stored : Arrays.asList(db.findByCountry("S"), db.getMyLines(), db.getMyLasts(), db.getFavorites())) {
            assertEquals(1, stored.size());
            assertEquals(expected, fields(stored.get(0)));
        }
    }

    @Test
    public void findersFilterByPlaceAndHostSubstringAndSortByNasnum() {
        // Region 华东 drops gz-c and jp-sh but keeps SH-a from 浦东; unordered finders come back by
        // ascending nasnum, 3, 4, 5, 10.
        assertEquals(Arrays.asList("sh-b", "sh-c", "sh-auto", "SH-a"), names(db.findByCountryRegion("CN", "华东")));
        assertEquals(Arrays.asList("gz-c", "sh-b", "sh-c", "sh-auto", "SH-a"), names(db.findByCountry("CN")));
        assertEquals(Arrays.asList("sh-b", "sh-c", "sh-auto", "SH-a"), names(db.findByCountryProvince("CN", "上海")));
        assertEquals(Arrays.asList("sh-b", "sh-c", "sh-auto"), names(db.findByCountryProvinceCity("CN", "上海", "上海")));
        // Host matching ignores ASCII case and matches anywhere in the name, so "sh" also finds
        // SH-a, while jp-sh is left out by country.
        assertEquals(Arrays.asList("sh-b", "sh-c", "sh-auto", "SH-a"), names(db.findByCountryHost("CN", "sh")));
        assertEquals(Arrays.asList("sh-auto", "SH-a"), names(db.findByCountryProvinceHost("CN", "上海", "-a")));
        assertEquals(Arrays.asList("sh-c"), names(db.findByCountryProvinceCityHost("CN", "上海", "上海", "c")));
        assertTrue(db.findByCountry(null).isEmpty());
        assertTrue(db.findByCountryHost("CN", "jp").isEmpty());

        // true selects descending order, nasnum 10, 5, 4, 3, 2; the next line's false gives
        // ascending, gz-c (2) before sh-c (4).
        assertEquals(Arrays.asList("SH-a", "sh-auto", "sh-c", "sh-b", "gz-c"), names(db.findByCountryOrdered("CN", "nasnum", true)));
        assertEquals(Arrays.asList("gz-c", "sh-c"), names(db.findByCountryHostOrdered("CN", "nasnum", false, "c")));
        assertEquals(Arrays.asList("SH-a", "sh-auto", "sh-c", "sh-b"), names(db.findByCountryProvinceOrdered("CN", "上海", "nasnum", true)));
        assertEquals(Arrays.asList("SH-a", "sh-auto"), names(db.findByCountryProvinceHostOrdered("CN", "上海", "nasnum", true, "-a")));
        assertEquals(Arrays.asList("sh-b", "sh-c", "sh-auto"), names(db.findByCountryProvinceCityOrdered("CN", "上海", "上海", "nasnum", false)));
        assertEquals(Arrays.asList("sh-auto", "sh-c", "sh-b"), names(db.findByCountryProvinceCityHostOrdered("CN", "上海", "上海", "nasnum", true, "sh-")));
    }

    @Test
    public void groupingsGiveOneRowPerGroupAndCompositeMembersAreModeOneHostsPerIp() {
        assertEquals(Arrays.asList("JP", "CN"), col(db.getAllServers(), LineInfo::getType));
        // Chinese collation: pinyin order, not code point order.
        assertEquals(Arrays.asList("广东", "上海"), col(db.findByCountrySortedByProvince("CN"), LineInfo::getProvinceName));
        assertEquals(Arrays.asList("浦东", "上海"), col(db.findByCountryProvinceSortedByCity("CN", "上海"), LineInfo::getCityName));
        // Composite members: mode 1 only (not sh-auto's 127.0.0.3), host LIKE, one row per ip.
        assertEquals(Arrays.asList("127.0.0.5", "127.0.0.1", "127.0.0.2"), col(db.findModeOneByHost("sh"), LineInfo::getServerIp));
        assertTrue(db.findModeOneByHost(null).isEmpty());
    }

    @Test
    public void myLinesRecentAndFavoritesKeepOrderAndOnlineLinesFollowServers() {
        List<String> mine = Arrays.asList(line("中国,CN", "华东", "上海", "上海", "sh-b", 3, "127.0.0.1", 1),
                line("中国,CN", "华南", "广东", "广州", "gz-c", 2, "127.0.0.4", 1),
                line("中国,CN", "华东", "上海", "上海", "gone", 1, "127.0.0.6", 1));
        db.importMyLines(mine);
        db.importMyLasts(mine);
        db.importFavorites(mine);
        // Config entries are id, key, value; an empty value and an entry with a fourth field are
        // both expected to give null from getConfigItem.
        db.importConfigs(Arrays.asList("1,base,dev tun", "2,base,other", "3,empty,", "4,x,a,b"));
        assertEquals(Arrays.asList("sh-b", "gz-c", "gone"), names(db.getMyLines()));
        // Recent lines and favorites come back reversed from import order, unlike my lines.
        assertEquals(Arrays.asList("gone", "gz-c", "sh-b"), names(db.getMyLasts()));
        assertEquals(Arrays.asList("gone", "gz-c", "sh-b"), names(db.getFavorites()));
        // Only my lines whose host is still a server count as online, so gone is left out;
        // findMyLineByHost follows the same rule.
        assertEquals(Arrays.asList("sh-b", "gz-c"), names(db.getMyLinesOnline()));
        assertEquals("sh-b", db.findMyLineByHost("sh-b").getName());
        assertNull(db.findMyLineByHost("gone"));

        assertEquals("dev tun", db.getConfigItem("base"));
        assertNull(db.getConfigItem("empty"));
        assertNull(db.getConfigItem("x"));
        // The country lookups read server rows, so gone has no country there, while
        // getFavoriteCountryShort reads the favorites row and still gives CN.
        assertEquals("JP", db.getCountryShortByLong("日本"));
        assertEquals("中国", db.getCountryLongByShort("CN"));
        assertEquals("日本", db.getCountryLongByHost("jp-sh"));
        assertEquals("CN", db.getCountryShortByHost("gz-c"));
        assertEquals("CN", db.getFavoriteCountryShort("gone"));
        assertNull(db.getCountryLongByHost("gone"));

        // Removal takes a row read back from a list: here gz-c, then gone, then sh-b.
        db.removeFromMyLines(db.getMyLines().get(1));
        assertEquals(Arrays.asList("sh-b", "gone"), names(db.getMyLines()));
        db.removeFromMyLasts(db.getMyLasts().get(0));
        assertEquals(Arrays.asList("gz-c", "sh-b"), names(db.getMyLasts()));
        db.removeFromFavorites(db.getFavorites().get(2));
        assertEquals(Arrays.asList("gone", "gz-c"), names(db.getFavorites()));

        // Clearing servers and configs empties the finders, the online view, host lookup and
        // config items, but my lines keep sh-b and gone.
        db.clearServersAndConfigs();
        assertTrue(db.getMyLinesOnline().isEmpty());
        assertNull(db.findMyLineByHost("sh-b"));
        assertNull(db.getConfigItem("base"));
        assertTrue(db.findByCountry("CN").isEmpty());
        assertEquals(2, db.getMyLines().size());
        db.removeAllFromMyLines(db.getMyLines());
        assertTrue(db.getMyLines().isEmpty());
    }
}
