/*
 * Decides whether a call on a URL should trigger an active connection check and, if so, hands the
 * URL to ConnectionQueueHandle. A call must pass these checks in order: the decoupling switch, a
 * configured-URL lookup, a per-URL frequency gate kept in a static map, and a substring blacklist.
 */
package com.hc360.b2b.decoupling.connection.utils;

import com.hc360.b2b.decoupling.connection.handle.ConnectionQueueHandle;
import com.hc360.b2b.decoupling.core.SystemDecoupling;
import com.hc360.b2b.decoupling.monitor.SystemMonitor;
import com.hc360.b2b.decoupling.monitor.utils.MonitorCounterType;
import com.hc360.b2b.decoupling.utils.DecouplingConfigUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ActiveDetectionUtils {

    /**
     * Holds the last time, in epoch milliseconds, that each URL passed the frequency gate; it is
     * read and written only inside the synchronized activeDetection.
     */
    private static Map<String, Long> adTimeMap = new HashMap<String, Long>();

    public synchronized static void activeDetection(String url) {
        if (!SystemDecoupling.isDeouplingStatus()) {
            return;
        }
        // url的配置是否存在
        if (ConnectionConfigUtils.getConfigByURL(url) == null) {
            return;
        }
        // 主动检测计数器加1
        SystemMonitor.incrementCounter(url, MonitorCounterType.ACTIVE_DETECTION);
        // 主动检测频率控制
        long currentTime = System.currentTimeMillis();
        Long adTime = adTimeMap.get(url);
        // The monitor counter is bumped before this gate, so throttled calls are still counted.
        // With a frequency of 5000, a call 5000 ms after the stored time is dropped, while one at
        // 5001 ms passes and stores the new time.
        if (adTime == null || (currentTime - adTime) > DecouplingConfigUtils.ACTIVE_DETECTION_FREQUENCY) {
            adTimeMap.put(url, currentTime);
        } else {
            return;
        }
        // 主动检测黑名单中的接口不进行检测
        if (isInBlackList(url)) {
            return;
        }
        // 主动检测
        ConnectionQueueHandle.getInstance().activeDetection(url);
    }

    private static boolean isInBlackList(String url) {
        // Matching is by substring, so a blacklist entry excludes every URL that contains it.
        for (String black : DecouplingConfigUtils.ACTIVE_DETECTION_BLACK_LIST) {
            if (StringUtils.contains(url, black)) {
                return true;
            }
        }
        return false;
    }

}
