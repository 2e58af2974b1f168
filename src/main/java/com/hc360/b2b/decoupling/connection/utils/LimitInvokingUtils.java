/*
 * isLimited draws a pseudo-random remainder and lets the call through when it is below the tens
 * digit of the configured recovery percentage, logging a warning otherwise.
 */
package com.hc360.b2b.decoupling.connection.utils;

import com.hc360.b2b.decoupling.utils.DecouplingConfigUtils;

import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 在接口恢复可用状态时，按比例随机限制接口调用
 */
public class LimitInvokingUtils {

    private static final Logger logger = Logger.getLogger(LimitInvokingUtils.class);

    private static Random random = new Random();

    public static boolean isLimited(String url) {
        // The divisor is 1 to 24; with a divisor of 5 the remainder is 0 to 4, so a limit of 3
        // passes 0, 1 and 2 and blocks 3 and 4.
        int tmp = (int) ((System.nanoTime() + random.nextInt()) % (random.nextInt(24) + 1));
        if (tmp < getLimitValue()) {
            return false;
        }
        logger.warn(url + "接口处于恢复过程中。很不幸，此次接口调用被限制");
        return true;
    }

    private static int getLimitValue() {
        // Tens of the percentage, e.g. "30%" gives 3 and "100%" gives 10.
        return Integer.parseInt(StringUtils.substringBefore(DecouplingConfigUtils.CONNECTION_RECOVERY_PERCENTAGE, "%")) / 10;
    }

}
