package com.daldalia.linghang.net;

/**
 * Runs a network task to its end on the calling thread.
 */
public class NetExecutor {
    public static void execute(Runnable task) {
        task.run();
    }
}
