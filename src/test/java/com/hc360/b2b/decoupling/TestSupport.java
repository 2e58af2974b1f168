package com.hc360.b2b.decoupling;

import com.hc360.b2b.decoupling.connection.handle.ConnectionQueueHandle;
import com.hc360.b2b.decoupling.core.SystemDecoupling;
import com.hc360.b2b.decoupling.web.context.DecouplingContext;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

import org.apache.tomcat.dbcp.dbcp.BasicDataSource;

import static org.junit.Assert.fail;

/**
 * Shared by the tests: config files in a folder, the library started as its callers start it,
 * JNDI names bound for DataSourceUtils, and waiting for background work.
 */
public class TestSupport {

    /** Objects that the test JNDI context hands out, by full name (e.g. java:comp/env/jdbc/db). */
    public static final Map<String, Object> JNDI = new ConcurrentHashMap<String, Object>();

    static {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
    }

    /** A JNDI provider for tests: lookup reads {@link #JNDI}. */
    public static class Jndi implements InitialContextFactory {
        public Context getInitialContext(Hashtable<?, ?> environment) {
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
                    new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("lookup")) {
                                Object value = JNDI.get(String.valueOf(args[0]));
                                if (value == null) {
                                    throw new NameNotFoundException(String.valueOf(args[0]));
                                }
                                return value;
                            }
                            return null;
                        }
                    });
        }
    }

    /** A new folder holding the files, name -> content. */
    public static File folder(String... nameAndContent) throws IOException {
        File dir = Files.createTempDirectory("decoupling").toFile();
        for (int i = 0; i < nameAndContent.length; i += 2) {
            write(new File(dir, nameAndContent[i]), nameAndContent[i + 1]);
        }
        return dir;
    }

    public static void write(File file, String content) throws IOException {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts the library from the folder: with configClass null the configuration-centre
     * stand-in serves it, with ConfigLocation's name the folder is the location path.
     */
    public static void start(String project, File dir, String configClass) throws Exception {
        System.setProperty("config.centre.dir", dir.getPath());
        SystemDecoupling.init(new DecouplingContext(project, configClass, dir.getPath(), "Apache Tomcat/7.0.109"));
    }

    /** Tomcat's pool over an H2 database in memory, with the driver class given. */
    public static BasicDataSource h2(String driver, String db) {
        BasicDataSource ds = new BasicDataSource();
        ds.setDriverClassName(driver);
        ds.setUrl("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
        return ds;
    }

    /** The data source, but getConnection comes after ms, and is not stopped by an interrupt. */
    public static DataSource slow(final DataSource ds, final long ms) {
        return (DataSource) Proxy.newProxyInstance(DataSource.class.getClassLoader(), new Class<?>[] {DataSource.class}, (p, m, args) -> {
            for (long end = System.currentTimeMillis() + ms; m.getName().equals("getConnection") && System.currentTimeMillis() < end; ) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // a driver that does not stop
                }
            }
            return m.invoke(ds, args);
        });
    }

    /**
     * Starts project p with one jdbc item jdbc/x, an H2 pool bound at java:comp/env/jdbc/x and
     * probed every 50 ms, and waits until the probe finds it normal.
     */
    public static BasicDataSource startWithH2() throws Exception {
        BasicDataSource ds = h2("org.h2.Driver", "x");
        JNDI.put("java:comp/env/jdbc/x", ds);
        start("p", folder("p_connection_conf.xml", items(item("jdbc", "jdbc/x", "<timeout>1000</timeout>"
                + "<normal_delay>50</normal_delay><anomaly_delay>50</anomaly_delay><retry_count>1</retry_count>"))), null);
        await("probed normal", 5000, () -> ConnectionQueueHandle.getInstance().getValidConnection().containsKey("jdbc/x"));
        return ds;
    }

    /** A connection_conf.xml item. */
    public static String item(String type, String url, String extra) {
        return "<item><type>" + type + "</type><url>" + url + "</url>" + extra + "</item>";
    }

    public static String items(String... items) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><itemlist>");
        for (String item : items) {
            sb.append(item);
        }
        return sb.append("</itemlist>").toString();
    }

    /** Waits up to ms for the condition, failing with the message. */
    public static void await(String message, long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail(message);
            }
            Thread.sleep(20);
        }
    }
}
