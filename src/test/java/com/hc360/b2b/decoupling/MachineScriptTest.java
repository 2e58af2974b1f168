/*
 * Sets up two socket items on a port that was just closed, so every probe fails, and a script
 * config that maps types and OS names to shell commands. It waits until both items have failed
 * more than five times and checks that only the matching script ran, and ran once. The 60000 ms
 * collect frequency is expected to allow a single run within the five-second wait.
 */
package com.hc360.b2b.decoupling;

import com.hc360.b2b.decoupling.monitor.SystemMonitor;
import com.hc360.b2b.decoupling.monitor.utils.MonitorCounterType;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** A failed connection runs the script of its type and OS, at most once per collect period a type. */
public class MachineScriptTest {

    /**
     * The text after "sh " is the command, so the path given becomes the argument to sh.
     */
    private static String script(String os, String file) {
        return "<script os=\"" + os + "\">sh " + file + "</script>";
    }

    @Test
    public void runsTheScriptOfTheFailedTypeOncePerPeriod() throws Exception {
        File dir = TestSupport.folder("mark.sh", "echo run >> \"$(dirname \"$0\")/marks\"\n", "wrong.sh", "echo x > \"$(dirname \"$0\")/wrong\"\n");
        String mark = new File(dir, "mark.sh").getPath();
        String wrong = new File(dir, "wrong.sh").getPath();
        // Binding port 0 takes a free port; closing it at once leaves a port that refuses
        // connects.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String extra = "<port>" + closed.getLocalPort() + "</port><retry_count>1</retry_count><anomaly_delay>20</anomaly_delay>";
        TestSupport.write(new File(dir, "p_decoupling.properties"), "machine_status_collect_frequency=60000\n");
        TestSupport.write(new File(dir, "p_connection_conf.xml"), TestSupport.items(
                TestSupport.item("socket", "127.0.0.1", extra), TestSupport.item("socket", "localhost", extra)));
        // The http entry matches this OS, but no http item is configured. The first socket entry
        // names an OS that cannot match. So only mark.sh should run, and a run of wrong.sh would
        // create the file "wrong".
        TestSupport.write(new File(dir, "p_decoupling_script_conf.xml"), "<scriptlist><item type=\"http\">" + script(System.getProperty("os.name"), wrong)
                + "</item><item type=\"socket\">" + script("NoSuchOS", wrong) + script(System.getProperty("os.name"), mark) + "</item></scriptlist>");
        TestSupport.start("p", dir, null);

        File marks = new File(dir, "marks");
        TestSupport.await("failures repeated and script run", 5000, () -> marks.exists()
                && SystemMonitor.getCounter("127.0.0.1", MonitorCounterType.CONNECTION_TIMEOUT) > 5
                && SystemMonitor.getCounter("localhost", MonitorCounterType.CONNECTION_TIMEOUT) > 5);
        // Each run of mark.sh appends one line, so one line means one run even though both socket
        // items failed repeatedly.
        assertEquals(1, Files.readAllLines(marks.toPath()).size());
        assertEquals(false, new File(dir, "wrong").exists());
    }
}
