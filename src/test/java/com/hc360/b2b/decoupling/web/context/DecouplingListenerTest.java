/*
 * Drives DecouplingListener through its start and stop with fake servlet contexts. A blank project
 * name leaves no context. An unknown config class still records the context but leaves decoupling
 * off. Plain params fall back to the default builder class and location, and the listed URL gets
 * probed. Destroying the context must end the executors of the queue, counter and monitor handles,
 * and the two checking threads of the queue handle, each within five seconds.
 */
package com.hc360.b2b.decoupling.web.context;

import com.hc360.b2b.decoupling.TestSupport;
import com.hc360.b2b.decoupling.common.Constant;
import com.hc360.b2b.decoupling.connection.handle.ConnectionQueueHandle;
import com.hc360.b2b.decoupling.connection.handle.TimeoutCountStatHandle;
import com.hc360.b2b.decoupling.core.SystemDecoupling;
import com.hc360.b2b.decoupling.monitor.SystemMonitor;
import com.hc360.b2b.decoupling.utils.ReflectionUtils;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;

import org.junit.Test;

import static org.junit.Assert.*;

public class DecouplingListenerTest {

    @Test
    public void startsFromTheContextParamsAndStopsWithTheApplication() throws Exception {
        ServerSocket server = new ServerSocket(0);
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/x";
        File dir = TestSupport.folder("p_connection_conf.xml", TestSupport.items(TestSupport.item("http", url, "")),
                "p_decoupling.properties", "check_timeout_initial_delay=0\n");
        // The configuration centre reads its files from this folder.
        System.setProperty("config.centre.dir", dir.getPath());
        DecouplingListener listener = new DecouplingListener();

        // The project name " " is blank, and no context is expected afterwards.
        listener.contextInitialized(new ServletContextEvent(Fakes.context(dir, Constant.DECOUPLING_CONTEXT_CONFIG_PROJECT_NAME, " ")));
        assertNull("no project, no start", SystemDecoupling.getContext());

        // a failing start is logged and the application goes on
        listener.contextInitialized(new ServletContextEvent(Fakes.context(dir, Constant.DECOUPLING_CONTEXT_CONFIG_PROJECT_NAME, "p",
                Constant.DECOUPLING_CONTEXT_CONFIG_CLASS, "no.Such", Constant.DECOUPLING_CONTEXT_CONFIG_LOCATIONPATH, "conf/")));
        assertEquals("no.Such", SystemDecoupling.getContext().getConfigClass());
        // The location is resolved through the fake context's getRealPath, so it becomes conf/
        // under the folder.
        assertEquals(new File(dir, "conf/").getPath(), SystemDecoupling.getContext().getLocationPath());
        assertFalse(SystemDecoupling.isDeouplingStatus());

        ServletContextEvent event = new ServletContextEvent(Fakes.context(dir, Constant.DECOUPLING_CONTEXT_CONFIG_PROJECT_NAME, "p"));
        listener.contextInitialized(event);
        DecouplingContext context = SystemDecoupling.getContext();
        assertEquals("p", context.getProjectName());
        assertEquals(Constant.DEFAULT_CONFIG_BUILDER_CLASS, context.getConfigClass());
        // With no class or location given, the defaults are filled in, and the location is again
        // resolved under the folder.
        assertEquals(new File(dir, Constant.DEFAULT_CONTEXT_CONFIG_LOCATIONPATH).getPath(), context.getLocationPath());
        // This value comes from the fake context.
        assertEquals("Apache Tomcat/7.0.109", context.getServerInfo());
        TestSupport.await("the url probed", 5000, () -> ConnectionQueueHandle.getInstance().getValidConnection().containsKey(url));

        listener.contextDestroyed(event);
        // Each executor is read from its private field, and an executor that never shut down makes
        // awaitTermination return false after five seconds.
        assertTrue(ended(ConnectionQueueHandle.getInstance(), "httpExecutor"));
        assertTrue(ended(TimeoutCountStatHandle.getInstance(), "counterService"));
        assertTrue(ended(new SystemMonitor(), "monitorService"));
        // The two checking loops are plain threads, so they are joined and then checked as no
        // longer alive.
        for (String loop : new String[] {"checkNomalConnectionThread", "checkTimeoutConnectionThread"}) {
            Thread thread = (Thread) ReflectionUtils.getFieldValue(ConnectionQueueHandle.getInstance(), loop);
            thread.join(5000);
            assertFalse(loop, thread.isAlive());
        }
        server.close();
    }

    /**
     * Returns false if the executor in the named field has not terminated within five seconds.
     */
    private static boolean ended(Object owner, String executor) throws InterruptedException {
        return ((ExecutorService) ReflectionUtils.getFieldValue(owner, executor)).awaitTermination(5, TimeUnit.SECONDS);
    }
}
