/*
 * Builds a short string of "1"/"0" flags describing device state, one per check. Three checks read
 * values from LocalCacheManager under encoded keys. One runs a command built from this process's
 * pid and scans its output. One inspects build tags and then falls back to file-existence probes.
 * getSecurityFlags runs them in a fixed order and concatenates the results.
 */
package com.mob.tools.utils;

import android.content.Context;
import android.text.TextUtils;

import com.mob.commons.CommonUtils;
import com.mob.commons.codec.StringDecoder;
import com.mob.tools.MobLog;
import com.mob.tools.storage.LocalCacheManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DeviceSecurityChecker {
    private final Context context;

    public DeviceSecurityChecker(Context context) {
        this.context = context;
    }

    /**
     * True only when the cached value is exactly "0". A missing key compares unequal, so it gives
     * false.
     */
    private boolean isFlagDisabled() {
        return "0".equals(LocalCacheManager.getInstance(context).getString(StringDecoder.decode("020-ekfegegffefe,jAgefgGhe5gi:iXge(hSfe3dRem0gUed")));
    }

    /**
     * Compares case-insensitively against "orange" or "red". A null cached value gives false
     * instead of failing on toLowerCase.
     */
    private boolean isWarningLevel() {
        String level = LocalCacheManager.getInstance(context).getString(StringDecoder.decode("025NekfegegffefeAjYgeee5g9ekejfgej>g8edgffefeOjTgiLjejg"));
        return level != null && (TextUtils.equals(level.toLowerCase(), "orange") || TextUtils.equals(level.toLowerCase(), "red"));
    }

    /**
     * Lowercases the cached status before comparing, so the decoded constant must itself be
     * lowercase to match.
     */
    private boolean hasExpectedStatus() {
        String status = LocalCacheManager.getInstance(context).getString(StringDecoder.decode("027Nekfegegffefe!j)geeegfeg.gje%geed]g^eeejSdgUeigiQjejg"));
        return status != null && (TextUtils.equals(StringDecoder.decode("008.eh9fh^feGdMemXgVed"), status.toLowerCase()));
    }

    /**
     * Runs an external command and reports whether its combined output contains a decoded marker.
     * Any failure is logged at debug level. The result is then judged on whatever output was
     * collected, which may be empty.
     */
    private boolean processOutputMatches() {
        int pid = android.os.Process.myPid();
        InputStream inputStream = null;
        BufferedReader reader = null;
        StringBuilder output = new StringBuilder();
        Object process = null;
        try {
            // The command argument is this process's pid followed by a decoded suffix. The command
            // is the decoded prefix joined directly to that argument.
            String file = pid + StringDecoder.decode("007m$egfeeh-fjPgi");
            process = CommonUtils.runCommand(StringDecoder.decode("010dej)jg4mkHekfe8dm") + file);
            // The output stream is fetched reflectively with the no-throw helper, so a null stream
            // just leaves output empty.
            inputStream = ReflectHelper.invokeInstanceMethodNoThrow(process, StringDecoder.decode("014_ff1gjWfj7fkNeh]jNfk]j>ekWge6eg"), null);
            if (inputStream != null) {
                reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line is re-terminated with "\n", so the marker can be matched across
                    // the joined text but not across a line break.
                    output.append(line).append("\n");
                }
            }

        } catch (Throwable e) {
            MobLog.getInstance().d(e);
        } finally {
            // The reader and stream are closed before the second reflective call on the process
            // object, and that call runs only if the process was created.
            CommonUtils.closeQuietly(new Closeable[]{reader, inputStream});
            if (process != null) {
                ReflectHelper.invokeInstanceMethodNoThrow(process, StringDecoder.decode("007]ed%gWgiXjJekfeel"), null);
            }
        }
        return output.toString().contains(StringDecoder.decode("006ZegDe!ffejgiem"));

    }

    /**
     * Returns true if the tags contain a decoded marker. Otherwise the answer comes from
     * hasKnownFiles. Any throwable here yields false.
     */
    private boolean matchesBuildTags() {
        try {
            String clz = StringDecoder.decode("027efHedekfeejedgefegigefkelgiPjgGeghlekfe$kgWekFj@ej+g]gi");
            Class<?> buildClz = ReflectHelper.importClassNoThrow(clz, null);
            String name = StringDecoder.decode("003=ff^gj");
            Object result = ReflectHelper.invokeStaticMethodNoThrow(buildClz, name, "", "ro.build.tags");
            // A null reflective result, such as when the class lookup failed, becomes null tags
            // and skips straight to the file checks.
            String tags = result == null ? null : String.valueOf(result);
            if (tags != null && tags.contains(StringDecoder.decode("009jg(gi%j8ilemXg;elgi"))) {
                return true;
            }
            return hasKnownFiles();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Checks one fixed path first. It then checks three file names against the same sixteen
     * directories, finishing all directories for one name before the next, and returns on the
     * first hit. Exceptions are logged as warnings and give false.
     */
    private boolean hasKnownFiles() {
        try {
            if (new File(StringDecoder.decode("025m2gielgiXjg*egCmekkmPfkeh6kg8ekehgiGg0ekge,ek$em")).exists()) {
                return true;
            }

            String[] searchPaths = new String[]{
                    StringDecoder.decode("012m?edCejemh=feZdehm"),
                    StringDecoder.decode("016m8edHejemh[feNdehmSgfejFfm"),
                    StringDecoder.decode("017m!edYejemh feDdehm!fdgfej1fm"),
                    StringDecoder.decode("006m9gigfej1fm"),
                    StringDecoder.decode("008mQgieh8mIgfej-fm"),
                    StringDecoder.decode("012m$gielgiEjgAegJmVgfejQfm"),
                    StringDecoder.decode("017mAgielgiKjg-eg4m)gfejIfmJgeZg]fd.jm"),
                    StringDecoder.decode("021m1gielgi]jg>egYm5gfej]fmCfg%eLej*h1giLeVfgFgm"),
                    StringDecoder.decode("016m'gielgi4jgFegYm giedCmNfdgfej7fm"),
                    StringDecoder.decode("025mKgielgi.jg[egYm(ehgiekXm!gg?gVilOfggHedilekfefe6jm"),
                    StringDecoder.decode("013m1gielgi*jgDegImJfdgfej6fm"),
                    StringDecoder.decode("013mSgielgiZjgGegYm3gigfejUfm"),
                    StringDecoder.decode("012mCee?gfZedfeekDm(gfej]fm"),
                    StringDecoder.decode("006mdedig"),
                    StringDecoder.decode("005m>edPeje"),
                    StringDecoder.decode("004mBed5gJee")
            };
            String fileName = StringDecoder.decode("002$gieh");
            for (String p : searchPaths) {
                if (new File(p, fileName).exists()) {
                    return true;
                }
            }
            fileName = StringDecoder.decode("0073gfehgielgffefd");
            for (String p : searchPaths) {
                if (new File(p, fileName).exists()) {
                    return true;
                }
            }
            fileName = StringDecoder.decode("006+eg;eSffejgiem");
            for (String p : searchPaths) {
                if (new File(p, fileName).exists()) {
                    return true;
                }
            }
        } catch (Throwable t) {
            MobLog.getInstance().w(t);
        }
        return false;
    }


    // One "1" or "0" per check, in a fixed order.
    public String getSecurityFlags() {
        StringBuilder builder = new StringBuilder("");
        // The three cache checks do not catch exceptions themselves. If one throws, the catch
        // below returns only the flags built so far, so the string can be shorter than five
        // characters.
        try {
            if (isWarningLevel()) {
                builder.append("1");
            } else {
                builder.append("0");
            }
            if (hasExpectedStatus()) {
                builder.append("1");
            } else {
                builder.append("0");
            }
            if (isFlagDisabled()) {
                builder.append("1");
            } else {
                builder.append("0");
            }
            if (matchesBuildTags()) {
                builder.append("1");
            } else {
                builder.append("0");
            }
            if (processOutputMatches()) {
                builder.append("1");
            } else {
                builder.append("0");
            }
        } catch (Throwable ignored) {
        }
        return builder.toString();
    }
}
