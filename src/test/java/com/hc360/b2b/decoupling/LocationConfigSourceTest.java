/*
 * Starts the library with ConfigLocation, handing it a centre folder and a separate location
 * folder, each filled with the name/content pairs from CentreConfigSourceTest.xmlFiles. It checks
 * that the config files were read from the location folder, that the recovery compare count and
 * detection frequency hold the expected values, and that both switches are on.
 */
package com.hc360.b2b.decoupling;

import com.hc360.b2b.decoupling.common.config.ConfigLocation;
import com.hc360.b2b.decoupling.core.SystemDecoupling;
import com.hc360.b2b.decoupling.utils.DecouplingConfigUtils;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** With ConfigLocation the files come from the location path; a missing file keeps the defaults. */
public class LocationConfigSourceTest {

    @Test
    public void readsTheLocationFilesAndKeepsDefaultsForAMissingOne() throws Exception {
        File centre = TestSupport.folder(CentreConfigSourceTest.xmlFiles("centre"));
        // This properties file is written into the centre folder only, so its 30% recovery setting
        // must not change the values checked below.
        TestSupport.write(new File(centre, "p_decoupling.properties"), "connection_recovery_percentage=30%\n");
        CentreConfigSourceTest.start(ConfigLocation.class.getName(), centre,
                TestSupport.folder(CentreConfigSourceTest.xmlFiles("location")));

        CentreConfigSourceTest.assertFilesFrom("location");
        assertEquals(10, DecouplingConfigUtils.CONNECTION_RECOVERING_COMPARE_COUNT);
        assertEquals(2000, DecouplingConfigUtils.ACTIVE_DETECTION_FREQUENCY);
        assertTrue(SystemDecoupling.isDeouplingStatus());
        assertTrue(SystemDecoupling.isCounterStatus());
    }
}
