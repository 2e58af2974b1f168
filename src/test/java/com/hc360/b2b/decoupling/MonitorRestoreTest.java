package com.hc360.b2b.decoupling;

import com.hc360.b2b.decoupling.monitor.SystemMonitor;
import com.hc360.b2b.decoupling.monitor.utils.MonitorCounterType;
import com.hc360.b2b.decoupling.utils.IpUtils;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A start restores the counters from this node's newest block of the report file. */
public class MonitorRestoreTest {

    /**
     * The comma in the query forces quoted CSV rows, so the restore has to read the quoted url
     * back.
     */
    private static final String URL = "http://127.0.0.1:1/a?b=1,2";

    /** A report block as SystemReportJob logs it through a message-only file appender. */
    private static String block(String node, String... rows) {
        // StringUtils.center pads both sides with dashes to 120 characters, matching the title
        // checked in MonitorReportTest.
        String title = StringUtils.center(" " + node + "_2020-01-01 00:00:00 system decoupling running data ", 120, "-");
        return title + "\n接口URL,接口类型\n" + StringUtils.join(rows, "\n") + "\n总计,,0,0,0,0,0\n" + StringUtils.repeat("-", 120) + "\n\n";
    }

    @Test
    public void restoresTheNewestBlockOfThisNode() throws Exception {
        File logs = TestSupport.folder();
        File dir = TestSupport.folder("p_decoupling.properties", "ip_address_prefix=127.\nmonitor_logs_root_path=" + logs
                + "\nsystem_decoupling_switch_" + IpUtils.getIpList().get(0) + "=false\n",
                "p_connection_conf.xml", TestSupport.items(TestSupport.item("http", URL, ""), TestSupport.item("jdbc", "jdbc/db", "")));
        new File(logs, "p").mkdir();
        TestSupport.write(new File(logs, "p/decoupling_report.csv"), block("127.0.0.1", "\"" + URL + "\",http,1,1,1,1,1")
                + block("127.0.0.1", "jdbc/db,jdbc,7,0,0,0,0", "\"" + URL + "\",http,5,4,3,2,1", "http://x/,http,9,9,9,9,9")
                + block("192.0.2.99_AppSrv01", "\"" + URL + "\",http,99,99,99,99,99"));
        TestSupport.start("p", dir, null);

        // Indexed by ordinal, so the row's columns 5,4,3,2,1 map to the counter types in their
        // declaration order.
        long[] expected = {5, 4, 3, 2, 1};
        for (MonitorCounterType type : MonitorCounterType.values()) {
            assertEquals(type.name(), expected[type.ordinal()], SystemMonitor.getCounter(URL, type));
        }
        // 7 is the first count of the jdbc row, so it lands on the first type, as 5 does for the
        // url.
        assertEquals(7, SystemMonitor.getCounter("jdbc/db", MonitorCounterType.VALIDATA_CONNECTION));
        assertNull(SystemMonitor.getCounterMapByURL("http://x/"));
    }
}
