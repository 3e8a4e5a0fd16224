/*
 * Stores one value in the mob_local_cache preferences, builds a DeviceSecurityChecker and reads
 * one character of its five-digit getSecurityFlags string: index 0 for the level key, 1 for the
 * status key, 2 for the flag key. The tests expect '1' only for a red or orange level and an exact
 * "0" flag.
 */
package com.mob.tools.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceSecurityCheckerTest {
    // The stand-in decoder hands strings back as they are, so the checker's keys are its encoded literals.
    private static final String LEVEL_KEY = "025NekfegegffefeAjYgeee5g9ekejfgej>g8edgffefeOjTgiLjejg";
    private static final String STATUS_KEY = "027Nekfegegffefe!j)geeegfeg.gje%geed]g^eeejSdgUeigiQjejg";
    private static final String EXPECTED_STATUS = "008.eh9fh^feGdMemXgVed";
    private static final String FLAG_KEY = "020-ekfegegffefe,jAgefgGhe5gi:iXge(hSfe3dRem0gUed";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * clear() drops values stored by earlier calls so only this key is set, and commit() writes
     * synchronously so the new checker reads the value.
     */
    private char flag(int index, String key, String value) {
        context.getSharedPreferences("mob_local_cache", Context.MODE_PRIVATE).edit().clear().putString(key, value).commit();
        return new DeviceSecurityChecker(context).getSecurityFlags().charAt(index);
    }

    @Test
    public void nothingStoredGivesFiveDigitsStartingWithZero() {
        String flags = new DeviceSecurityChecker(context).getSecurityFlags();
        assertTrue(flags, flags.matches("[01]{5}"));
        assertEquals('0', flags.charAt(0));
    }

    @Test
    public void warningLevelRedOrOrangeInAnyCase() {
        // Level matching ignores case: every spelling of red and orange sets the digit, yellow
        // does not.
        for (String level : new String[]{"red", "ORANGE", "Red", "orange"}) {
            assertEquals(level, '1', flag(0, LEVEL_KEY, level));
        }
        assertEquals('0', flag(0, LEVEL_KEY, "yellow"));
    }

    @Test
    public void expectedStatusComparesLowercasedValue() {
        // Only the stored value is lowercased; the undecoded expected text has capitals, so
        // neither it nor its lowercase form can match.
        assertEquals('0', flag(1, STATUS_KEY, EXPECTED_STATUS));
        assertEquals('0', flag(1, STATUS_KEY, EXPECTED_STATUS.toLowerCase()));
        assertEquals('0', flag(1, STATUS_KEY, "other"));
    }

    @Test
    public void onlyExactZeroIsDisabledFlag() {
        assertEquals('1', flag(2, FLAG_KEY, "0"));
        // The flag value is neither trimmed nor parsed as a number, so "00" and " 0" do not count
        // as zero.
        for (String value : new String[]{"1", "00", " 0"}) {
            assertEquals(value, '0', flag(2, FLAG_KEY, value));
        }
    }
}
