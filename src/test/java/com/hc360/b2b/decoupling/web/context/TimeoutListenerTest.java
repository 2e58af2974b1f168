/*
 * Starts TimeoutListener from a context that only names a config location of two files, with a
 * switch file turning this machine on. The project name expected is t, the prefix the listed files
 * share. Decoupling is on, and the listed URL is probed.
 */
package com.hc360.b2b.decoupling.web.context;

import com.hc360.b2b.decoupling.TestSupport;
import com.hc360.b2b.decoupling.connection.handle.ConnectionQueueHandle;
import com.hc360.b2b.decoupling.core.SystemDecoupling;

import java.io.File;
import java.net.ServerSocket;

import javax.servlet.ServletContextEvent;

import org.junit.Test;

import static org.junit.Assert.*;

public class TimeoutListenerTest {

    @Test
    public void startsFromTheConfigLocationAndTheSwitchFile() throws Exception {
        ServerSocket server = new ServerSocket(0);
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/x";
        File dir = TestSupport.folder("t_connection_conf.xml", TestSupport.items(TestSupport.item("http", url, "")),
                "t_decoupling_switch.properties", "127.0.0.1=true");
        System.setProperty("config.centre.dir", dir.getPath());

        // The location lists two files separated by "; ", so the listener must split and trim
        // them.
        new TimeoutListener().contextInitialized(new ServletContextEvent(
                Fakes.context(dir, "timeoutConfigLocation", "t_method_conf.xml; t_connection_conf.xml")));

        assertEquals("t", SystemDecoupling.getProjectName());
        assertTrue(SystemDecoupling.isDeouplingStatus());
        TestSupport.await("the url probed", 5000, () -> ConnectionQueueHandle.getInstance().getValidConnection().containsKey(url));
        server.close();
    }
}
