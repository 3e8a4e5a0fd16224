// Stand-in for the Mob SDK's common utilities: runs a command as a process and closes streams quietly.
package com.mob.commons;

import java.io.Closeable;
import java.io.IOException;

public class CommonUtils {
    public static Object runCommand(String command) throws IOException {
        return Runtime.getRuntime().exec(command);
    }

    public static void closeQuietly(Closeable... closeables) {
        for (Closeable c : closeables) {
            if (c != null) {
                try {
                    c.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
