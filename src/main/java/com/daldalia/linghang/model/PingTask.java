/*
 * run is meant for a background thread. It starts ping, copies each output line to the shared
 * buffer, and keeps the latest line and the parsed average in volatile fields. Another thread can
 * poll those fields through getOutput, getResult and isFinished.
 */
package com.daldalia.linghang.model;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pings a host through the system ping. The output lines go to the given buffer as they come;
 * getResult gives the average round trip such as "23.7ms", or a text not ending in "ms" when no
 * reply came.
 */
public class PingTask implements Runnable {
    /**
     * Group 1 is the average in the summary line: in "rtt min/avg/max/mdev = 20.1/23.74/30.2/3.1
     * ms" it is 23.74, which becomes "23.7ms".
     */
    private static final Pattern AVERAGE = Pattern.compile("= [\\d.]+/([\\d.]+)/");

    private final String host;
    private final int count;
    private final int deadline;
    private final StringBuffer output;
    private volatile String lastLine = "";
    private volatile String result = "超时";
    private volatile boolean finished;

    public PingTask(String host, int count, int deadline, StringBuffer output) {
        this.host = host;
        this.count = count;
        this.deadline = deadline;
        this.output = output;
    }

    @Override
    public void run() {
        try {
            // -c stops after count replies, -i waits 0.2 s between them and -w ends the run after
            // deadline seconds; errors join standard output.
            Process process = new ProcessBuilder("ping", "-c", String.valueOf(count), "-i", "0.2",
                    "-w", String.valueOf(deadline), host).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
                lastLine = line;
                Matcher matcher = AVERAGE.matcher(line);
                if (matcher.find()) {
                    // Locale.US keeps the decimal point a dot.
                    result = String.format(Locale.US, "%.1fms", Double.parseDouble(matcher.group(1)));
                }
            }
            process.waitFor();
        } catch (Exception e) {
            // A failure to start or read ping replaces the result with a different text, which
            // also does not end in "ms".
            result = "无法测速";
        } finally {
            // Set on every path, whether the run succeeds or fails.
            finished = true;
        }
    }

    public String getOutput() {
        return lastLine;
    }

    public String getResult() {
        return result;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
