// Stand-in for the Mob SDK's string decoder: the app's strings stay hidden, so it hands them back unchanged.
package com.mob.commons.codec;

public class StringDecoder {
    public static String decode(String encoded) {
        return encoded;
    }
}
