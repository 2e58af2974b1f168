/*
 * Stand-in for the configuration centre's notification service, which cannot be had here: a
 * daemon thread watches a file of the local centre folder (see ConfigureCentreHelper) and tells
 * the listener when its content changes. The poll period in ms is the system property
 * config.centre.poll (default 1000).
 */
package com.hc360.config.manager.util;

import com.hc360.config.ConfigureCentreHelper;
import com.hc360.config.manager.po.ConfigFileNotify;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class ServerNotifyService {

    public static void addListener(String projectName, final String fileName, final ConfigFileNotify notify) {
        final File file = ConfigureCentreHelper.getFile(fileName);
        final long period = Long.getLong("config.centre.poll", 1000L);
        Thread watcher = new Thread(new Runnable() {
            public void run() {
                byte[] last = read(file);
                while (true) {
                    try {
                        Thread.sleep(period);
                    } catch (InterruptedException e) {
                        return;
                    }
                    byte[] now = read(file);
                    if (!Arrays.equals(last, now)) {
                        last = now;
                        notify.notifyUpdate(fileName);
                    }
                }
            }
        }, "config-centre-watch " + fileName);
        watcher.setDaemon(true);
        watcher.start();
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return null;
        }
    }
}
