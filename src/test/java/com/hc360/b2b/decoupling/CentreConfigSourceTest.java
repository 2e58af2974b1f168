/*
 * Checks that a null config class makes SystemDecoupling read its files from the folder named by
 * the config.centre.dir system property, not from the location folder. Both folders hold the same
 * file names tagged differently, so assertFilesFrom can tell from the connection URL, method name
 * and script text which folder was read; only the centre folder also holds the properties file.
 */
package com.hc360.b2b.decoupling;

import com.hc360.b2b.decoupling.connection.utils.ConnectionConfigUtils;
import com.hc360.b2b.decoupling.core.SystemDecoupling;
import com.hc360.b2b.decoupling.method.utils.MethodConfigUtils;
import com.hc360.b2b.decoupling.monitor.utils.ScriptConfigUtils;
import com.hc360.b2b.decoupling.utils.DecouplingConfigUtils;
import com.hc360.b2b.decoupling.utils.IpUtils;
import com.hc360.b2b.decoupling.web.context.DecouplingContext;

import java.io.File;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** With a blank config class the four files come from the configuration centre. */
public class CentreConfigSourceTest {

    /** The three xml files of project p, marked with tag, as name/content pairs. */
    static String[] xmlFiles(String tag) {
        // Names and contents alternate in the array; the tag goes into the URL, the method name
        // and the script text.
        return new String[] {
            "p_connection_conf.xml", TestSupport.items(TestSupport.item("http", "http://127.0.0.1:1/" + tag, "<retry_count>1</retry_count>")),
            "p_method_conf.xml", "<methodlist><method><classname>C</classname><methodname>" + tag
                    + "</methodname><timeout>77</timeout></method></methodlist>",
            "p_decoupling_script_conf.xml", "<scriptlist><item type=\"http\"><script os=\"" + System.getProperty("os.name")
                    + "\">echo " + tag + "</script></item></scriptlist>"};
    }

    /** Starts project p with its files in the centre folder and the location folder. */
    static void start(String configClass, File centre, File location) throws Exception {
        // Set before init so init sees the centre folder.
        System.setProperty("config.centre.dir", centre.getPath());
        SystemDecoupling.init(new DecouplingContext("p", configClass, location.getPath(), null));
    }

    static void assertFilesFrom(String tag) {
        assertEquals("http://127.0.0.1:1/" + tag, ConnectionConfigUtils.getConfigs().get(0).getUrl());
        assertEquals(77, MethodConfigUtils.getTimeout("C", tag));
        assertEquals("echo " + tag, ScriptConfigUtils.getScriptByType("http"));
    }

    @Test
    public void readsTheCentreFilesAndAppliesTheProperties() throws Exception {
        List<String> ips = IpUtils.getIpList();
        // The switch properties are keyed by a local IP; the last list entry is used, which is the
        // default address whenever IpUtils had to append it.
        String ip = ips.get(ips.size() - 1);
        File centre = TestSupport.folder(xmlFiles("centre"));
        TestSupport.write(new File(centre, "p_decoupling.properties"), "connection_available_compare_count=10\n"
                + "connection_recovery_percentage=30%\nactive_detection_frequency=1234\n"
                + "system_decoupling_switch_" + ip + "=false\ncounter_strategy_switch_" + ip + "=false\n");
        start(null, centre, TestSupport.folder(xmlFiles("location")));

        assertFilesFrom("centre");
        // Expects the compare count and recovery percentage from the properties to combine as 10 ×
        // 30% = 3.
        assertEquals(3, DecouplingConfigUtils.CONNECTION_RECOVERING_COMPARE_COUNT);
        assertEquals(1234, DecouplingConfigUtils.ACTIVE_DETECTION_FREQUENCY);
        // Both switches were set false for this IP, so both flags read false.
        assertFalse(SystemDecoupling.isDeouplingStatus());
        assertFalse(SystemDecoupling.isCounterStatus());
    }
}
