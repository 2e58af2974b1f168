/*
 * Stand-in for the configuration centre's client, which cannot be had here: a project's file of
 * the local centre folder (see ConfigureCentreHelper) read as properties.
 */
package com.hc360.config.manager.util;

import com.hc360.config.ConfigureCentreHelper;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class ServerInvokerHelper {

    public static PropertiesConfiguration getSysConfigFile(String projectName, String fileName) throws ConfigurationException {
        return new PropertiesConfiguration(ConfigureCentreHelper.getFile(fileName));
    }
}
