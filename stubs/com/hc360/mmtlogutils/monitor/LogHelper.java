/*
 * Stand-in for the monitoring log client, which cannot be had here: values go to the log4j
 * logger "mmtlog".
 */
package com.hc360.mmtlogutils.monitor;

import org.apache.log4j.Logger;

public class LogHelper {

    private static final Logger logger = Logger.getLogger("mmtlog");

    /** The id of a monitored function: its name. */
    public static String getFId(String name) {
        return name;
    }

    public static void log(LogValue value) {
        logger.warn(value);
    }
}
