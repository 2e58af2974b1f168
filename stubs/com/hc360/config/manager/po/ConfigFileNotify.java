/*
 * Stand-in for the configuration centre's change listener, which cannot be had here.
 */
package com.hc360.config.manager.po;

public abstract class ConfigFileNotify {

    /** Called with the file's name when the file changed in the centre. */
    public abstract void notifyUpdate(String fileName);
}
