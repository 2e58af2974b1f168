/*
 * Exercises reloading from a configuration-centre folder. One test parses the same method xml 400
 * times on eight threads to check ConfigConvertUtils.getDocument under concurrency; the other
 * starts project p with ConfigCenter, then rewrites the properties, method, script and connection
 * files in turn and waits for each change to show in the decoupling switch, the valid-connection
 * map, method timeouts, scripts and connection targets. Each step polls with TestSupport.await for
 * up to five seconds instead of sleeping a fixed time.
 */
package com.hc360.b2b.decoupling;

import com.hc360.b2b.decoupling.common.config.ConfigCenter;
import com.hc360.b2b.decoupling.connection.handle.ConnectionQueueHandle;
import com.hc360.b2b.decoupling.core.SystemDecoupling;
import com.hc360.b2b.decoupling.method.utils.MethodConfigUtils;
import com.hc360.b2b.decoupling.monitor.utils.ScriptConfigUtils;
import com.hc360.b2b.decoupling.utils.ConfigConvertUtils;
import com.hc360.b2b.decoupling.utils.IpUtils;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.dom4j.Document;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** A file changed in the configuration centre is reloaded and takes effect. */
public class ConfigReloadTest {

    private static String method(int timeout) {
        return "<methodlist><method><classname>C</classname><methodname>m</methodname><timeout>" + timeout
                + "</timeout></method></methodlist>";
    }

    private static String script(String text) {
        // Keyed by the running OS name so the script is found on any machine.
        return "<scriptlist><item type=\"http\"><script os=\"" + System.getProperty("os.name") + "\">" + text + "</script></item></scriptlist>";
    }

    private static Map<String, ?> valid() {
        // Connections currently held as valid, keyed by URL as the assertions use it.
        return ConnectionQueueHandle.getInstance().getValidConnection();
    }

    @Test
    public void parsesOnSeveralThreadsAtOnce() throws Exception {
        final byte[] xml = method(100).getBytes("UTF-8");
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<Document>> parses = new ArrayList<Future<Document>>();
        for (int i = 0; i < 400; i++) {
            parses.add(pool.submit(() -> ConfigConvertUtils.getDocument(xml)));
        }
        for (Future<Document> parse : parses) {
            assertEquals("C", parse.get().valueOf("//classname"));
        }
        pool.shutdown();
    }

    @Test
    public void reloadsEachChangedFile() throws Exception {
        // Port 0 takes a free port; the listening socket gives a and b a reachable target until it
        // is closed.
        ServerSocket server = new ServerSocket(0);
        String a = "http://127.0.0.1:" + server.getLocalPort() + "/a";
        String b = "http://127.0.0.1:" + server.getLocalPort() + "/b";
        String delay = "<normal_delay>60000</normal_delay>";
        // The switch key carries this host's first IP; later steps flip it by replacing false with
        // true.
        String off = "system_decoupling_switch_" + IpUtils.getIpList().get(0) + "=false\n";
        File dir = TestSupport.folder("p_decoupling.properties", "", "p_method_conf.xml", method(100),
                "p_decoupling_script_conf.xml", script("echo 1"), "p_connection_conf.xml", TestSupport.items(TestSupport.item("http", a, delay)));
        // Set before start so the poll interval is in place when ConfigCenter begins watching the
        // folder.
        System.setProperty("config.centre.poll", "20");
        TestSupport.start("p", dir, ConfigCenter.class.getName());
        TestSupport.await("first test", 5000, () -> valid().containsKey(a));

        TestSupport.write(new File(dir, "p_decoupling.properties"), off);
        // Switching off is expected to empty the valid map as well as clear the flag.
        TestSupport.await("switched off, queues cleared", 5000, () -> !SystemDecoupling.isDeouplingStatus() && valid().isEmpty());
        TestSupport.write(new File(dir, "p_decoupling.properties"), off.replace("false", "true"));
        TestSupport.await("switched on, tests queued", 5000, () -> valid().containsKey(a));

        TestSupport.write(new File(dir, "p_method_conf.xml"), method(200));
        TestSupport.await("new method timeout", 5000, () -> MethodConfigUtils.getTimeout("C", "m") == 200);
        TestSupport.write(new File(dir, "p_decoupling_script_conf.xml"), script("echo 2"));
        TestSupport.await("new script", 5000, () -> "echo 2".equals(ScriptConfigUtils.getScriptByType("http")));
        TestSupport.write(new File(dir, "p_connection_conf.xml"), TestSupport.items(TestSupport.item("http", b, delay)));
        // Checking that a is gone as well as b present shows the old connection list was replaced,
        // not merged.
        TestSupport.await("new connection tested", 5000, () -> valid().containsKey(b) && !valid().containsKey(a));
        server.close();
    }
}
