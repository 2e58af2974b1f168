/*
 * Starts the project s once through DecouplingListener, with mock pages enabled for every local
 * IPv4 address. It probes four HTTP URLs, a socket, and two H2 data sources. Each test then calls
 * DecouplingServlet the way Tomcat would, using fake requests and responses. The tests render the
 * HTML pages and read the report as JSON and as GBK CSV. They occupy and release data sources,
 * drive each mock HTTP type, and read and change the connection and counter parameters. All tests
 * share the same servlet and probe state, so each one waits for the state it needs instead of
 * assuming it.
 */
package com.hc360.b2b.decoupling.web.context;

import com.google.gson.Gson;
import com.hc360.b2b.decoupling.TestSupport;
import com.hc360.b2b.decoupling.common.Constant;
import com.hc360.b2b.decoupling.utils.DecouplingConfigUtils;
import com.hc360.b2b.decoupling.utils.IpUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.tomcat.dbcp.dbcp.BasicDataSource;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import static org.junit.Assert.*;

/** The console: started through DecouplingListener, called through DecouplingServlet with the mock pages on. */
public class DecouplingServletTest {

    /**
     * Several tests wait on background probes, and this limit stops a test that hangs.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    /**
     * These fields are static because the one-time start in start() fills them for every test.
     */
    static final DecouplingServlet servlet = new DecouplingServlet();
    /**
     * With at most 2 active connections and a 100 ms wait, occupying both connections starves the
     * pool, and the probe then sees it as cut off.
     */
    static final BasicDataSource db = new BasicDataSource();
    /**
     * Through slow, this pool hands out each connection 1200 ms late, so connections arrive after
     * the servlet's wait.
     */
    static final BasicDataSource late = TestSupport.h2("org.h2.Driver", "console-late");
    static ServerSocket server;
    static String http, closed;
    static File dir;

    @BeforeClass
    public static void start() throws Exception {
        // The test is skipped rather than failed when the machine has only one address.
        Assume.assumeTrue("the mock pages need an IPv4 address other than 127.0.0.1", IpUtils.getIpList().size() > 1);
        // With a backlog of 200, connections are queued by the system without accept being called,
        // so probes of this port succeed.
        server = new ServerSocket(0, 200);
        http = "http://127.0.0.1:" + server.getLocalPort() + "/";
        // This port is closed right away, so the URL built from it refuses connections.
        ServerSocket gone = new ServerSocket(0);
        closed = "http://127.0.0.1:" + gone.getLocalPort() + "/";
        gone.close();
        db.setDriverClassName("org.h2.Driver");
        db.setUrl("jdbc:h2:mem:console");
        db.setMaxActive(2);
        db.setMaxWait(100);
        TestSupport.JNDI.put("java:comp/env/jdbc/s", db);
        TestSupport.JNDI.put("java:comp/env/jdbc/late", TestSupport.slow(late, 1200));
        // jdbc/s retries once with a 200 ms anomaly delay, so it recovers quickly. jdbc/late waits
        // 60000 ms between normal checks, so the probe leaves it alone during the test.
        dir = TestSupport.folder("s_connection_conf.xml", TestSupport.items(TestSupport.item("http", http + "1", ""),
                TestSupport.item("http", http + "2", ""), TestSupport.item("http", http + "3", ""), TestSupport.item("http", closed, ""),
                TestSupport.item("socket", "127.0.0.1", "<port>" + server.getLocalPort() + "</port>"),
                TestSupport.item("jdbc", "jdbc/s", "<retry_count>1</retry_count><anomaly_delay>200</anomaly_delay>"),
                TestSupport.item("jdbc", "jdbc/late", "<retry_count>1</retry_count><normal_delay>60000</normal_delay>")));
        StringBuilder properties = new StringBuilder("active_detection_frequency=100\nsystem_running_report_period=1\n");
        // Backslashes are turned into slashes because a properties file reads a backslash as an
        // escape, which would corrupt a Windows path.
        properties.append("monitor_logs_root_path=").append(dir.getPath().replace('\\', '/')).append('\n');
        // One mock-test key per local IP turns on the mock pages, whatever address the code looks
        // up.
        for (String ip : IpUtils.getIpList()) {
            properties.append(Constant.MOCK_TEST_PREFIX).append(ip).append("=true\n");
        }
        TestSupport.write(new File(dir, "s_decoupling.properties"), properties.toString());
        System.setProperty("config.centre.dir", dir.getPath());
        new DecouplingListener().contextInitialized(new ServletContextEvent(Fakes.context(dir, Constant.DECOUPLING_CONTEXT_CONFIG_PROJECT_NAME, "s")));
        servlet.init(Fakes.fake(ServletConfig.class, Fakes.map("getServletContext", Fakes.context(dir))));
    }

    @Test
    public void eachPageRendersWithItsValues() throws Exception {
        // The page values are built from the monitor logs root, and the report file adds
        // _report.csv to the same base.
        String logs = DecouplingConfigUtils.MONITOR_LOGS_ROOT_PATH + "/s/decoupling";
        page("index", "系统解耦：s", ">开启<", "/demo/decoupling/db-mock.html", "/demo/decoupling/http-mock.html");
        page("report", logs + "_report.csv", "<span id=\"period\">1</span>", "/demo/decoupling?method=downloadReort");
        page("introduction", logs + ".log", logs + "_report.csv");
        page("db-mock", "'/demo/decoupling?method=' + query", "'occupationDB'", "'releaseDB'");
        // The page must show the normal delay of 10 and the current wait recovery time.
        page("http-mock", "<span id=\"normalDelay\">10</span>", ">" + DecouplingConfigUtils.WAIT_RECOVERY_TIME + "</span>");
    }

    @Test
    public void reportAsJsonAndWholeCsv() throws Exception {
        TestSupport.await("own port normal", 5000, () -> "1".equals(rows("getReportDataGrid").get("127.0.0.1").get("status")));
        Map<String, Object> report = json(get(null, "method", "getReportDataGrid"));
        assertEquals("0", rows("getReportDataGrid").get(closed).get("status"));
        assertEquals("Total:", ((List<Map<String, String>>) report.get("footer")).get(0).get("type"));

        Map<String, Object> response = new HashMap<String, Object>();
        // The response map records each setter under its name, so the length the servlet declared
        // can be compared with the bytes it wrote.
        byte[] csv = call(response, null, "method", "downloadReort");
        assertEquals(csv.length, ((Integer) response.get("setContentLength")).intValue());
        // The CSV is decoded as GBK, and it must start with its header and hold the closed URL's
        // row and the total row.
        String text = new String(csv, "GBK");
        assertTrue(text, text.startsWith("接口URL,接口类型,拦截次数") && text.contains(closed + ",http,") && text.contains("总计,"));
    }

    @Test
    public void occupiesThenReleasesADataSource() throws Exception {
        TestSupport.await("db normal", 5000, () -> "1".equals(rows("getDbDateGrid").get("jdbc/s").get("status")));
        // occupationDB blocks while it holds the connections, so it runs on its own thread, and
        // release is sent from this one.
        Thread occupy = new Thread(() -> get(null, "method", "occupationDB", "db", "jdbc/s"));
        occupy.start();
        // The test waits for both connections to be taken and for the probe to mark jdbc/s as cut
        // off.
        TestSupport.await("db cut off", 5000, () -> db.getNumActive() == 2 && "0".equals(rows("getDbDateGrid").get("jdbc/s").get("status")));
        assertEquals("jdbc/s数据库即将恢复正常", get(null, "method", "releaseDB", "db", "jdbc/s"));
        occupy.join(5000);
        assertFalse(occupy.isAlive());
        TestSupport.await("db normal again", 5000, () -> "1".equals(rows("getDbDateGrid").get("jdbc/s").get("status")));
        // Every connection must go back to the pool, not only the status, or later use of jdbc/s
        // would starve.
        TestSupport.await("all connections back", 5000, () -> db.getNumActive() == 0);
    }

    @Test
    public void connectionsThatComeAfterTheWaitAreHeldAndReleased() throws Exception {
        // Each connection of jdbc/late arrives 1200 ms late. The test checks that connections
        // obtained after the occupying call stops waiting are still held and then returned on
        // release.
        Thread occupy = new Thread(() -> get(null, "method", "occupationDB", "db", "jdbc/late"));
        occupy.start();
        TestSupport.await("late connections held", 5000, () -> late.getNumActive() >= 2);
        assertEquals("jdbc/late数据库即将恢复正常", get(null, "method", "releaseDB", "db", "jdbc/late"));
        occupy.join(5000);
        TestSupport.await("all late connections back", 5000, () -> late.getNumActive() == 0);
    }

    @Test
    public void eachMockHttpTypeReachesItsState() throws Exception {
        // Entries 1 and 3 must report normal first, so each mock type starts from a known state.
        TestSupport.await("http normal", 5000, () -> description(http + "1").contains("正常") && description(http + "3").contains("正常"));
        assertTrue(mock(http + "1", 1).contains("连接超时计数已超过阀值"));
        assertTrue(description(http + "1").contains("连接超时计数超过阀值"));
        assertTrue(mock(http + "2", 2).contains("读取超时计数已超过阀值"));
        assertTrue(description(http + "2").contains("读取超时计数超过阀值"));
        // Type 3 cuts the URL off and its row shows status 0. Type 4 starts its recovery, which
        // the last wait sees completed.
        assertEquals(http + "3被切断", mock(http + "3", 3));
        assertEquals("0", rows("getHttpDateGrid").get(http + "3").get("status"));
        assertEquals(http + "3即将恢复正常...", mock(http + "3", 4));
        TestSupport.await("cut url back", 5000, () -> description(http + "3").contains("正常"));
    }

    @Test
    public void readsAndChangesTheParams() throws Exception {
        String fields = "timeout,readTimeout,normalDelay,anomalyDelay,retryCount,retryDelay";
        // These are the defaults for socket connections before any change.
        assertEquals("{\"timeout\":3000,\"readTimeout\":3000,\"normalDelay\":10000,\"anomalyDelay\":3000,\"retryCount\":3,\"retryDelay\":1000}",
                get(null, "method", "getConnParams", "types", "socket", "fields", fields));
        assertEquals("true", get(null, "method", "modifyConnParams", "types", "socket", "timeout", "2001", "readTimeout", "2002",
                "normalDelay", "9003", "anomalyDelay", "2004", "retryCount", "2", "retryDelay", "506"));
        assertEquals("{\"timeout\":2001,\"readTimeout\":2002,\"normalDelay\":9003,\"anomalyDelay\":2004,\"retryCount\":2,\"retryDelay\":506}",
                get(null, "method", "getConnParams", "types", "socket", "fields", fields));

        // Both sides are parsed by Gson, so numbers compare as Doubles whether written bare or in
        // quotes.
        assertEquals(json("{check_timeout_period:2000,connection_available_compare_count:20,wait_recovery_time:10,connection_recovery_percentage:50}"),
                json(get(null, "method", "getCounterStrategyParams")));
        assertEquals("true", get(null, "method", "modifyCounterStrategyParams", "check_timeout_period", "2500",
                "connection_available_compare_count", "16", "wait_recovery_time", "12", "connection_recovery_percentage", "25"));
        assertEquals(json("{check_timeout_period:2500,connection_available_compare_count:16,wait_recovery_time:12,connection_recovery_percentage:25}"),
                json(get(null, "method", "getCounterStrategyParams")));
        // The count follows from the new values: 16 comparisons times 25 percent gives 4.
        assertEquals(4, DecouplingConfigUtils.CONNECTION_RECOVERING_COMPARE_COUNT);
    }

    /**
     * An empty page or any "$" left in the HTML fails, and then each expected value must appear.
     */
    private static void page(String name, String... values) throws Exception {
        String html = get("/" + name + ".html");
        assertFalse(html, html.isEmpty() || html.contains("$"));
        for (String value : values) {
            assertTrue(name + " lacks " + value, html.contains(value));
        }
    }

    private static String mock(String url, int type) {
        return get(null, "method", "mockHttpTest", "url", url, "type", String.valueOf(type));
    }

    private static String description(String url) throws Exception {
        return rows("getHttpDateGrid").get(url).get("description");
    }

    /**
     * Rows are keyed by their url column, so a socket row is found under its host.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, String>> rows(String method) throws Exception {
        Map<String, Map<String, String>> rows = new HashMap<String, Map<String, String>>();
        for (Map<String, String> row : (List<Map<String, String>>) json(get(null, "method", method)).get("rows")) {
            rows.put(row.get("url"), row);
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(String text) {
        return new Gson().fromJson(text, Map.class);
    }

    /**
     * Checked exceptions are wrapped so that get can be called inside lambdas for threads and
     * waits. The body is read as UTF-8.
     */
    private static String get(String path, String... params) {
        try {
            return new String(call(new HashMap<String, Object>(), path, params), "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One GET through the servlet as Tomcat calls it; the body in the charset of its content type. */
    private static byte[] call(Map<String, Object> response, String path, String... params) throws Exception {
        // The writer is made on the first getWriter call, using the charset from the content type
        // set before it, and then it replaces the function so later calls get the same writer.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        response.put("getWriter", (Function<Object, Object>) none -> {
            String charset = StringUtils.substringAfter((String) response.get("setContentType"), "charset=");
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(body, Charset.forName(charset)));
            response.put("getWriter", writer);
            return writer;
        });
        // The params alternate between name and value, and getParameter answers from this map. A
        // null path gives a null getPathInfo, which serves the method calls.
        Map<String, Object> query = Fakes.map((Object[]) params);
        servlet.service(Fakes.fake(HttpServletRequest.class, Fakes.map("getMethod", "GET", "getPathInfo", path,
                "getParameter", (Function<Object, Object>) query::get)), Fakes.fake(HttpServletResponse.class, response));
        return body.toByteArray();
    }
}
