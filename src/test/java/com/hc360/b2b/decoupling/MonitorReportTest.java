/*
 * Starts the library with three items: an http url on an open port, one on a closed port, and a
 * jdbc name not put in the test JNDI map. It waits for one background connection timeout on each
 * failing item, then adds a refused validation and four socket timeouts on the down url. It checks
 * the CSV download report cell by cell, then the full report with its title line, and finally that
 * SystemReportJob logs the same body.
 */
package com.hc360.b2b.decoupling;

import com.hc360.b2b.decoupling.connection.support.ConnectionHelper;
import com.hc360.b2b.decoupling.exception.ConnectionTimeoutException;
import com.hc360.b2b.decoupling.monitor.SystemMonitor;
import com.hc360.b2b.decoupling.monitor.SystemReportJob;
import com.hc360.b2b.decoupling.monitor.utils.MonitorCounterType;
import com.hc360.b2b.decoupling.monitor.utils.MonitorDataUtils;

import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The counters rise with their events and the CSV report shows them, also through SystemReportJob. */
public class MonitorReportTest {

    @Test
    public void countsEventsAndReportsThem() throws Exception {
        ServerSocket open = new ServerSocket(0);
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        final String up = "http://127.0.0.1:" + open.getLocalPort() + "/up";
        // The query holds a comma, so the report must quote this url in its CSV row.
        final String down = "http://127.0.0.1:" + closed.getLocalPort() + "/down?a=1,2";
        // One try and a 60 s anomaly delay keep the probe from repeating during the test, so each
        // failing item counts exactly one timeout.
        String once = "<retry_count>1</retry_count><anomaly_delay>60000</anomaly_delay>";
        TestSupport.start("p", TestSupport.folder("p_decoupling.properties", "connection_available_compare_count=1\nip_address_prefix=127.\n",
                "p_connection_conf.xml", TestSupport.items(TestSupport.item("http", up, once),
                        TestSupport.item("http", down, once), TestSupport.item("jdbc", "jdbc/db", once))), null);
        TestSupport.await("failed probes counted", 5000, () -> SystemMonitor.getCounter(down, MonitorCounterType.CONNECTION_TIMEOUT) == 1
                && SystemMonitor.getCounter("jdbc/db", MonitorCounterType.CONNECTION_TIMEOUT) == 1);
        try {
            ConnectionHelper.validateConnection(down);
            fail("a cut-off url passed");
        } catch (ConnectionTimeoutException e) {
            // counted
        }
        // Two connect and two read timeout messages give the down row its last cells 1,1,4: each
        // message kind adds one to its threshold column, and all four add to the final column.
        for (String message : new String[] {"connect timed out", "connect timed out", "Read timed out", "Read timed out"}) {
            ConnectionHelper.checkExceptionAndDetection(down, new SocketTimeoutException(message));
        }

        String download = MonitorDataUtils.getDownloadReportData();
        List<String> lines = Arrays.asList(download.split(System.lineSeparator()));
        // The five lines are the header, the jdbc row, the two http rows in either order, and the
        // totals row.
        assertEquals(5, lines.size());
        assertEquals("接口URL,接口类型,拦截次数,连接超时次数,连接超过阀值次数,读取超过阀值次数,主动探测次数", lines.get(0));
        assertEquals("jdbc/db,jdbc,0,1,0,0,0", lines.get(1));
        assertEquals(new HashSet<String>(Arrays.asList(up + ",http,0,0,0,0,0", "\"" + down + "\",http,1,1,1,1,4")),
                new HashSet<String>(lines.subList(2, 4)));
        // Each total sums its column; for example, connection timeouts are 1 (jdbc) + 0 (up) + 1
        // (down) = 2.
        assertEquals("总计,,1,2,1,1,4", lines.get(4));

        String report = MonitorDataUtils.getReportData();
        String[] title = report.split(System.lineSeparator(), 2);
        assertTrue(title[0], title[0].matches("-+ 127\\.0\\.0\\.1_[-0-9]+ [:0-9]+ system decoupling running data -+"));
        // The title is padded with dashes to 120 characters, the same width as the closing dash
        // line.
        assertEquals(120, title[0].length());
        assertEquals(download + System.lineSeparator() + StringUtils.repeat("-", 120) + System.lineSeparator(), title[1]);

        StringWriter log = new StringWriter();
        Logger logger = Logger.getLogger(SystemReportJob.class);
        logger.setLevel(Level.INFO);
        // With additivity off and a message-only layout, the captured text holds just what the job
        // logs.
        logger.setAdditivity(false);
        logger.addAppender(new WriterAppender(new PatternLayout("%m"), log));
        new SystemReportJob().run();
        // Only the body after the title is compared, since the job's title carries its own time.
        assertTrue(log.toString(), log.toString().endsWith(title[1]));
        open.close();
    }
}
