/*
 * Checks that with this machine's decoupling switch set to false in the project's properties file,
 * validateConnection still hands back the configured entry for an HTTP URL that nothing listens
 * on, with its URL unchanged.
 */
package com.hc360.b2b.decoupling.connection;

import static org.junit.Assert.assertEquals;

import com.hc360.b2b.decoupling.TestSupport;
import com.hc360.b2b.decoupling.connection.support.ConnectionHelper;

import java.net.ServerSocket;

import org.junit.Test;

/** Validation with the decoupling switch of this machine off, read from the configuration centre. */
public class DecouplingSwitchOffTest {

    @Test
    public void validationReturnsTheConfigOfAnUnprobedUrl() throws Exception {
        // Binding port 0 and closing the socket at once leaves a port with no listener, so the URL
        // below points at nothing.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String url = "http://127.0.0.1:" + closed.getLocalPort() + "/off";
        // Both files carry the project prefix off, which the start call is given as the project
        // name.
        TestSupport.start("off", TestSupport.folder("off_connection_conf.xml", TestSupport.items(TestSupport.item("http", url, "")),
                "off_decoupling.properties", "system_decoupling_switch_127.0.0.1=false\n"), null);
        assertEquals(url, ConnectionHelper.validateConnection(url).getUrl());
    }
}
