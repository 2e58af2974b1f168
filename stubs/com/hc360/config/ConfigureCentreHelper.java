/*
 * Stand-in for the configuration centre's client, which cannot be had here. The centre is a local
 * folder named by the system property config.centre.dir; a project's files are the files in it.
 */
package com.hc360.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ConfigureCentreHelper {

    public static final String CENTRE_DIR_PROPERTY = "config.centre.dir";

    /** The folder that holds the centre's files. */
    public static File getFile(String fileName) {
        return new File(System.getProperty(CENTRE_DIR_PROPERTY, "."), fileName);
    }

    /** The bytes of the file; throws when it cannot be read. */
    public static byte[] downloadConfig(String projectName, String fileName) throws IOException {
        return Files.readAllBytes(getFile(fileName).toPath());
    }
}
