package com.daldalia.linghang.activity;

import com.daldalia.linghang.db.LinesDatabaseHelper;
import com.daldalia.linghang.model.LineInfo;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The line being connected and the line database the line list works on.
 */
public class ActiveLineHolder {
    public static LineInfo activeLine;
    public static LinesDatabaseHelper lineDb;

    /**
     * The MD5 of the UTF-8 text as 32 lowercase hex digits; check codes are cut out of it.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
