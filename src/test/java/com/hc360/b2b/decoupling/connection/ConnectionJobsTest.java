/*
 * Starts one library instance for the whole class from a location folder with eighteen items of
 * the http, socket, jdbc, hbase, ftp and webservice types. Local peers back them: an HttpServer
 * that echoes method, path and input, TCP peers that echo or hold the socket, H2 pools in the test
 * JNDI map, and a closed port for dead addresses. The tests wait on the background probes through
 * the valid-connection map and the monitor counters, then drive ConnectionHelper,
 * TimeoutCounterUtils and DBTestSQLUtils directly. All tests share the started library and peers,
 * so each one waits for the state it needs and does not rely on test order.
 */
package com.hc360.b2b.decoupling.connection;

import static com.hc360.b2b.decoupling.TestSupport.await;
import static com.hc360.b2b.decoupling.TestSupport.h2;
import static com.hc360.b2b.decoupling.TestSupport.item;
import static com.hc360.b2b.decoupling.monitor.utils.MonitorCounterType.*;
import static org.junit.Assert.*;

import com.caucho.sql.DBPool;
import com.hc360.b2b.decoupling.TestSupport;
import com.hc360.b2b.decoupling.common.config.ConfigLocation;
import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;
import com.hc360.b2b.decoupling.connection.handle.ConnectionQueueHandle;
import com.hc360.b2b.decoupling.connection.handle.TimeoutCountStatHandle;
import com.hc360.b2b.decoupling.connection.support.AbstractConnectionInvocationHandle;
import com.hc360.b2b.decoupling.connection.support.ConnectionHelper;
import com.hc360.b2b.decoupling.connection.support.ConnectionParam;
import com.hc360.b2b.decoupling.connection.utils.DBTestSQLUtils;
import com.hc360.b2b.decoupling.connection.utils.TimeoutCounterUtils;
import com.hc360.b2b.decoupling.connection.utils.WebServerJndiUtils;
import com.hc360.b2b.decoupling.exception.ConnectionTimeoutException;
import com.hc360.b2b.decoupling.monitor.SystemMonitor;
import com.ibm.ws.rsadapter.jdbc.WSJdbcDataSource;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.apache.commons.lang.SystemUtils;
import org.apache.tomcat.dbcp.dbcp.BasicDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

/** The library started from local config files, probing real peers on this machine. */
public class ConnectionJobsTest {

    static final String NL = SystemUtils.LINE_SEPARATOR;
    /**
     * H is the echoing HTTP server, DEAD a refused port and R a peer that never answers; all three
     * are set once in start().
     */
    static String H, DEAD, R;
    static int socketPort;
    /**
     * Counts connections accepted by the holding peer behind R, counting calls and probes alike.
     */
    static final AtomicInteger heldAccepts = new AtomicInteger();
    /**
     * Created when the class loads so a test can read its idle and active counts; only a slowed
     * proxy of it is bound in JNDI.
     */
    static final BasicDataSource late = h2("org.h2.Driver", "late");

    interface Job {
        void run() throws Exception;
    }

    /**
     * Daemon threads keep the peers from holding the JVM open; an exception ends only that thread.
     */
    static void daemon(final Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // peer closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** A TCP peer: sends the greeting, answers the first chunk read with reply + chunk; a null reply holds the socket. */
    static int peer(final AtomicInteger accepts, final String greeting, final String reply) throws Exception {
        // Port 0 picks a free port, which is returned once the accept loop is running.
        final ServerSocket server = new ServerSocket(0);
        daemon(() -> {
            while (true) {
                final Socket s = server.accept();
                accepts.incrementAndGet();
                daemon(() -> {
                    if (greeting != null) {
                        s.getOutputStream().write(greeting.getBytes());
                    }
                    byte[] b = new byte[512];
                    int n = s.getInputStream().read(b);
                    // With a null reply, reading goes on until the client closes and read gives
                    // -1, so the client sees no answer and hits its read timeout.
                    while (reply == null && n >= 0) {
                        n = s.getInputStream().read(b);
                    }
                    // Skips the write when the client sent nothing. For example, the socket peer
                    // with reply "re:" that receives "s" answers "re:s".
                    if (n > 0) {
                        s.getOutputStream().write((reply + new String(b, 0, n)).getBytes());
                    }
                    s.close();
                });
            }
        });
        return server.getLocalPort();
    }

    /** An H2 driver whose class name tells DB2. */
    public static class Db2Driver extends org.h2.Driver {
    }

    @BeforeClass
    public static void start() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", (HttpExchange ex) -> {
            String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getQuery();
            // /slow answers after 500 ms, past the 200 ms read_timeout of its item.
            if (path.equals("/slow")) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // Input comes from the query when there is one, else from the first line of the body,
            // so a GET to /h?a=1 echoes "GET /h a=1".
            String in = query != null ? query : new BufferedReader(new InputStreamReader(ex.getRequestBody())).readLine();
            byte[] body = (ex.getRequestMethod() + " " + path + " " + in).getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        H = "http://127.0.0.1:" + http.getAddress().getPort();
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        DEAD = "http://127.0.0.1:" + closed.getLocalPort();
        // The hbase probe first points at a refused port, so t1 starts out timed out until a test
        // points it at the socket peer.
        System.setProperty("hbase.check.address", "127.0.0.1:" + closed.getLocalPort());
        // The socket peer answers "re:" plus the data, the ftp peer greets with 220 and answers
        // "221 " plus the data, and R holds every socket.
        socketPort = peer(new AtomicInteger(), null, "re:");
        int ftpPort = peer(new AtomicInteger(), "220 ready\r\n", "221 ");
        R = "http://127.0.0.1:" + peer(heldAccepts, null, null);
        TestSupport.JNDI.put("java:comp/env/jdbc/x", h2("org.h2.Driver", "x"));
        // Both of these pools use Db2Driver, but only jdbc/db2 runs H2 in DB2 mode, so the SQL
        // test expects jdbc/db2 valid and jdbc/h2 timed out.
        TestSupport.JNDI.put("java:comp/env/jdbc/db2", h2(Db2Driver.class.getName(), "db2;MODE=DB2"));
        TestSupport.JNDI.put("java:comp/env/jdbc/h2", h2(Db2Driver.class.getName(), "h2"));
        // The slow proxy delivers its connections 400 ms late, past the 200 ms timeout given to
        // jdbc/late below.
        TestSupport.JNDI.put("java:comp/env/jdbc/late", TestSupport.slow(late, 400));

        // fast items are probed every 200 ms; once items every 60 s, so after the start probe only
        // detections reach their peers.
        String fast = "<retry_count>1</retry_count><retry_delay>50</retry_delay><timeout>1000</timeout>"
                + "<normal_delay>200</normal_delay><anomaly_delay>200</anomaly_delay>";
        String once = "<retry_count>1</retry_count><read_timeout>200</read_timeout><normal_delay>60000</normal_delay>"
                + "<anomaly_delay>60000</anomaly_delay>";
        String sock = "<type>socket</type><url>127.0.0.1</url><port>" + socketPort + "</port>";
        String connections = TestSupport.items(
                item("http", H + "/h", fast),
                item("socket", "127.0.0.1", fast + "<port>" + socketPort + "</port>"),
                item("jdbc", "jdbc/x", fast),
                item("hbase", "t1", fast),
                item("ftp", "localhost", fast + "<port>" + ftpPort + "</port>"),
                item("webservice", H + "/ws", fast),
                item("http", DEAD + "/r", fast + "<reserves><url>" + H + "/r</url></reserves>"),
                item("http", DEAD + "/rc", fast + "<reserves><reserve>" + sock + "</reserve></reserves>"),
                item("http", DEAD + "/rh", fast + "<reserves><reserve><type>http</type><url>" + H + "/rh</url></reserve></reserves>"),
                item("http", DEAD + "/d", fast),
                item("http", H + "/slow", fast + "<read_timeout>200</read_timeout>"),
                item("http", H + "/c8", fast.replace(">200</normal", ">1000</normal")),
                item("http", H + "/r8", fast),
                item("http", R + "/reprobe", once),
                item("http", R + "/getlastinfo.cgi", once),
                item("jdbc", "jdbc/db2", once),
                item("jdbc", "jdbc/h2", once),
                item("jdbc", "jdbc/late", once.replace("<read_timeout>", "<timeout>200</timeout><read_timeout>")));
        // wait_recovery_time is in minutes: 0 moves a url cut off by read timeouts to recovering at once
        String properties = "check_timeout_period=1000\ncheck_timeout_initial_delay=0\n"
                + "connection_available_compare_count=5\nwait_recovery_time=0\nactive_detection_frequency=500\n";
        // With ConfigLocation as the config class, the folder is read as the location path.
        TestSupport.start("t", TestSupport.folder("t_connection_conf.xml", connections, "t_decoupling.properties", properties),
                ConfigLocation.class.getName());
    }

    /**
     * Keyed by item url. For an item running on a reserve, the value is the reserve's config, as
     * the test for DEAD/r checks.
     */
    static Map<String, ConnectionConfig> valid() {
        return ConnectionQueueHandle.getInstance().getValidConnection();
    }

    static void awaitValid(final String... urls) throws Exception {
        await("valid: " + Arrays.toString(urls), 5000, () -> valid().keySet().containsAll(Arrays.asList(urls)));
    }

    static void awaitTimedOut(final String url) throws Exception {
        // A positive CONNECTION_TIMEOUT counter is the sign used here that the url failed a probe.
        await(url + " in the timeout queue", 5000, () -> SystemMonitor.getCounter(url, CONNECTION_TIMEOUT) > 0);
    }

    /**
     * validateConnection returns null for a url with no item, so this gives true for that too;
     * false means the url was cut.
     */
    static boolean passes(String url) {
        try {
            return ConnectionHelper.validateConnection(url) != null;
        } catch (ConnectionTimeoutException e) {
            return false;
        }
    }

    /**
     * Only SocketTimeoutException passes; any other outcome fails.
     */
    static void failingGet(String url) throws Exception {
        try {
            ConnectionHelper.executeHttpAsGet(new ConnectionParam(url));
            fail("no read timeout from " + url);
        } catch (SocketTimeoutException expected) {
            // rethrown after counting and detection
        }
    }

    @Test
    public void probesEachTypeInTheBackgroundWithReserves() throws Exception {
        // DEAD/r and DEAD/rc can turn valid only through their reserves, since DEAD refuses
        // connects.
        awaitValid(H + "/h", "127.0.0.1", "jdbc/x", "localhost", H + "/ws", DEAD + "/r", DEAD + "/rc");
        assertEquals(H + "/r", valid().get(DEAD + "/r").getUrl());
        assertEquals("socket", valid().get(DEAD + "/rc").getType());
        // t1 cannot pass while the hbase check address is the refused port.
        awaitTimedOut("t1");
        assertFalse(valid().containsKey("t1"));
        // Pointing the hbase check at the socket peer lets the next 200 ms probe pass.
        System.setProperty("hbase.check.address", "127.0.0.1:" + socketPort);
        awaitValid("t1");
    }

    @Test
    public void aConnectionThatComesAfterTheTimeoutGoesBackToThePool() throws Exception {
        awaitTimedOut("jdbc/late");
        // The connection arrives 400 ms after the call, past the 200 ms timeout; the wait succeeds
        // only once it is back in the pool, one idle and none active.
        await("the late connection closed", 3000, () -> late.getNumIdle() == 1 && late.getNumActive() == 0);
    }

    @Test
    public void validatesBeforeUse() throws Exception {
        awaitValid(H + "/h");
        awaitTimedOut(DEAD + "/d");
        assertEquals(H + "/h", ConnectionHelper.validateConnection(H + "/h").getUrl());
        long refused = SystemMonitor.getCounter(DEAD + "/d", VALIDATA_CONNECTION);
        try {
            ConnectionHelper.validateConnection(DEAD + "/d");
            fail();
        } catch (ConnectionTimeoutException e) {
            assertEquals(DEAD + "/d", e.getUrl());
        }
        // The refused call must add exactly one to VALIDATA_CONNECTION.
        assertEquals(refused + 1, SystemMonitor.getCounter(DEAD + "/d", VALIDATA_CONNECTION));
        // A url with no item gives null instead of throwing.
        assertNull(ConnectionHelper.validateConnection(H + "/unnamed"));
    }

    @Test
    public void callsOverTheValidAddress() throws Exception {
        awaitValid(H + "/h", "127.0.0.1", DEAD + "/r", DEAD + "/rc", DEAD + "/rh", H + "/slow");
        // The returned text ends with the line separator after the single echoed line.
        assertEquals("GET /h a=1" + NL, ConnectionHelper.executeHttpAsGet(new ConnectionParam(H + "/h", "a=1")));
        assertEquals("POST /h b=2" + NL, ConnectionHelper.executeHttpAsPost(new ConnectionParam(H + "/h", "b=2")));
        assertEquals("GET /r c=3" + NL, ConnectionHelper.execute(new ConnectionParam(DEAD + "/r", "c=3")));
        assertEquals("re:s", ConnectionHelper.executeSocket(new ConnectionParam("127.0.0.1", "s")));
        // Over the socket reserve the peer receives the search param rs, not p, and answers re:rs.
        assertEquals("re:rs", ConnectionHelper.execute(new ConnectionParam(DEAD + "/rc", "p").addSearchParam("rs")));
        // Over the http reserve the search param becomes the query, so the echo shows rh=1.
        assertEquals("GET /rh rh=1" + NL, ConnectionHelper.execute(new ConnectionParam(DEAD + "/rh", "p").addSearchParam("rh=1")));
        try {
            // H/h is an http item, so asking for a socket call on it throws
            // IllegalArgumentException.
            ConnectionHelper.executeSocket(new ConnectionParam(H + "/h", "x"));
            fail();
        } catch (IllegalArgumentException expected) {
            // an http address asked for a socket call
        }
        long detections = SystemMonitor.getCounter(H + "/slow", ACTIVE_DETECTION);
        failingGet(H + "/slow");
        // One read timeout adds one to the timeout counter and starts one active detection.
        assertEquals(1, TimeoutCounterUtils.getCounter(H + "/slow"));
        assertEquals(detections + 1, SystemMonitor.getCounter(H + "/slow", ACTIVE_DETECTION));
    }

    @Test
    public void runsCallerCodeWithTheValidConfig() throws Exception {
        awaitValid(DEAD + "/rc");
        // The handle receives the config that is valid at call time, here the socket reserve with
        // the peer's port.
        ConnectionConfig given = ConnectionHelper.execute(new AbstractConnectionInvocationHandle<ConnectionConfig>() {
            public ConnectionConfig execute(ConnectionConfig validConfig, ConnectionParam param) {
                return validConfig;
            }
        }, new ConnectionParam(DEAD + "/rc"));
        assertEquals("socket", given.getType());
        assertEquals(socketPort, given.getPort());
    }

    @Test
    public void connectTimeoutsCutUntilAProbeSucceeds() throws Exception {
        final String url = H + "/c8";
        awaitValid(url);
        // With connection_available_compare_count=5, five connect timeouts still let the url pass
        // and the sixth cuts it.
        for (int i = 0; i < 5; i++) {
            TimeoutCounterUtils.incrementCounter(url, 1);
        }
        assertTrue(passes(url));
        TimeoutCounterUtils.incrementCounter(url, 1);
        assertFalse(passes(url));
        await("a successful probe clears the cut", 3000, () -> passes(url));
    }

    @Test
    public void readTimeoutsMoveThroughTheStates() throws Exception {
        final String url = H + "/r8";
        awaitValid(url);
        // Read timeout status 1 means available and 2 means recovering, as the waits below use
        // them.
        final Map<String, Integer> status = TimeoutCountStatHandle.getInstance().getReadTimeoutStatusMap();
        for (int i = 0; i < 5; i++) {
            TimeoutCounterUtils.incrementCounter(url, 2);
        }
        assertEquals(1, (int) status.get(url));
        // The sixth read timeout cuts the url and counts one READ_COUNTER_TIMEOUT; with
        // wait_recovery_time=0 the status then turns to 2.
        TimeoutCounterUtils.incrementCounter(url, 2);
        assertEquals(1, SystemMonitor.getCounter(url, READ_COUNTER_TIMEOUT));
        await("recovering", 2000, () -> status.get(url) == 2);
        int passed = 0;
        // 200 calls are enough to see that recovering lets some calls through and refuses others.
        for (int i = 0; i < 200; i++) {
            passed += passes(url) ? 1 : 0;
        }
        assertTrue("limited while recovering: " + passed, passed > 0 && passed < 200);
        await("available again", 3000, () -> status.get(url) == 1);
        assertTrue(passes(url));
    }

    @Test
    public void failedCallReprobesOncePerFrequencyExceptBlackListed() throws Exception {
        awaitValid(R + "/reprobe", R + "/getlastinfo.cgi");
        // The two start probes each open one connection to R.
        await("start probes", 2000, () -> heldAccepts.get() == 2);
        // The first failure is the call plus one detection probe, which makes 4 accepts.
        failingGet(R + "/reprobe");
        await("call and probe", 2000, () -> heldAccepts.get() == 4);
        final long probed = System.currentTimeMillis();
        // Within the 500 ms frequency, this call gets no probe; the getlastinfo.cgi call never
        // gets one. That makes 6 accepts.
        failingGet(R + "/reprobe");
        failingGet(R + "/getlastinfo.cgi");
        // 600 ms exceeds active_detection_frequency=500, so the next failure may probe again.
        await("frequency passed", 2000, () -> System.currentTimeMillis() - probed > 600);
        failingGet(R + "/reprobe");
        await("call and probe", 2000, () -> heldAccepts.get() >= 8);
        // The last call and its probe bring the count to 8, which must not go higher.
        assertEquals("calls 4, probes 2 at start and 2 detections", 8, heldAccepts.get());
    }

    @Test
    public void testSqlByContainerAndDatabase() throws Exception {
        awaitValid("jdbc/x", "jdbc/db2");
        awaitTimedOut("jdbc/h2");
        assertFalse("no SYSIBM.SYSDUMMY1 outside DB2 mode", valid().containsKey("jdbc/h2"));
        // The same pool gives SELECT 1 under the Tomcat name from start but SELECT * FROM DUAL
        // under WebSphere below, so the server name takes part in choosing the SQL.
        BasicDataSource mysql = h2("com.mysql.jdbc.Driver", "my");
        assertEquals("SELECT 1", DBTestSQLUtils.getTestSQL("jdbc/my", mysql));
        DBPool pool = new DBPool();
        pool.setJDBCDriver(new org.h2.Driver());
        pool.setURL("jdbc:sqlserver://db");
        // Every method returns another proxy of its return type, except getDatabaseProductName,
        // which returns a DB2 name, and close, which returns null. This lets the metadata chain
        // report DB2 without any database.
        DataSource db2 = (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DataSource.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        return m.getName().equals("getDatabaseProductName") ? "DB2/LINUXX8664" : m.getName().equals("close")
                                ? null : Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {m.getReturnType()}, this);
                    }
                });
        try {
            WebServerJndiUtils.setWebServerName("Resin/4.0.66");
            assertEquals("SELECT GETDATE()", DBTestSQLUtils.getTestSQL("jdbc/resin", pool));
            WebServerJndiUtils.setWebServerName("IBM WebSphere Application Server/8.0");
            assertEquals("SELECT CURRENT DATE FROM SYSIBM.SYSDUMMY1", DBTestSQLUtils.getTestSQL("jdbc/was", new WSJdbcDataSource(db2)));
            assertEquals("SELECT * FROM DUAL", DBTestSQLUtils.getTestSQL("jdbc/my2", mysql));
        } finally {
            // Puts back the server name used at start, so other tests run under Tomcat again.
            WebServerJndiUtils.setWebServerName("Apache Tomcat/7.0.109");
        }
    }
}
