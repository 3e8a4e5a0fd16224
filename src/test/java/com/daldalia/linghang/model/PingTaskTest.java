/*
 * Pings loopback and an unresolvable host through NetExecutor.execute, which is expected to return
 * only once the task has finished. A reply gives a non-negative average followed by ms, with
 * getOutput equal to the last line written to the buffer; no reply gives a result without ms.
 */
package com.daldalia.linghang.model;

import static org.junit.Assert.*;

import com.daldalia.linghang.net.NetExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PingTaskTest {
    @Test
    public void resultIsTheAverageInMsOrNoMsWithoutReply() {
        StringBuffer output = new StringBuffer();
        PingTask task = new PingTask("127.0.0.1", 4, 6, output);
        NetExecutor.execute(task);
        assertTrue(task.isFinished());
        String result = task.getResult();
        assertTrue(result, result.endsWith("ms"));
        assertTrue(Double.parseDouble(result.substring(0, result.length() - 2)) >= 0);
        String[] lines = output.toString().split("\n");
        assertEquals(lines[lines.length - 1], task.getOutput());

        PingTask unknown = new PingTask("no-such-host.invalid", 4, 6, new StringBuffer());
        NetExecutor.execute(unknown);
        assertTrue(unknown.isFinished());
        assertFalse(unknown.getResult().endsWith("ms"));
    }
}
