/*
 * Registers two methods of this class in p_method_conf.xml with a 150 ms limit, then calls them
 * through MethodTimeoutHandleUtils. A 10 ms sleep must return its value and a 400 ms sleep must
 * end in TimeoutException. The two-argument pause overload has no entry, so a 3000 ms call through
 * it must be cut after about one second.
 */
package com.hc360.b2b.decoupling;

import com.hc360.b2b.decoupling.method.utils.MethodTimeoutHandleUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Methods run with the time limit of their entry in p_method_conf.xml, else 1000 ms. */
public class MethodTimeLimitTest {

    @BeforeClass
    public static void start() throws Exception {
        String name = MethodTimeLimitTest.class.getName();
        // The static entry lists no parameter types, yet the 400 ms pauseStatic call below must
        // still time out, which happens only under the 150 ms limit and not under the 1000 ms
        // default.
        TestSupport.start("p", TestSupport.folder("p_method_conf.xml", "<methodlist>"
                + method(name, "pause", "<type>long</type>") + method(name, "pauseStatic", "") + "</methodlist>"), null);
    }

    private static String method(String className, String methodName, String types) {
        return "<method><classname>" + className + "</classname><methodname>" + methodName
                + "</methodname><timeout>150</timeout><parametertypes>" + types + "</parametertypes></method>";
    }

    public long pause(long ms) throws InterruptedException {
        Thread.sleep(ms);
        return ms;
    }

    /**
     * This overload has no config entry, so calls to it fall back to the default limit.
     */
    public long pause(long ms, String tag) throws InterruptedException {
        return pause(ms);
    }

    public static long pauseStatic(long ms) throws InterruptedException {
        Thread.sleep(ms);
        return ms;
    }

    /**
     * Only TimeoutException passes; any other exception propagates and fails the test.
     */
    private static void assertTimesOut(Callable<Object> call) throws Exception {
        try {
            call.call();
            fail("no time limit");
        } catch (TimeoutException e) {
            // past the limit
        }
    }

    @Test
    public void returnsWithinTheLimitAndThrowsPastIt() throws Exception {
        assertEquals(10L, MethodTimeoutHandleUtils.invokeMethod(this, "pause", 10L));
        assertEquals(10L, MethodTimeoutHandleUtils.invokeStaticMethod(MethodTimeLimitTest.class, "pauseStatic", 10L));
        // Giving the argument types explicitly selects pause(long) and not the two-argument
        // overload.
        assertTimesOut(() -> MethodTimeoutHandleUtils.invokeMethod(this, "pause", new Object[] {400L}, new Class<?>[] {long.class}));
        assertTimesOut(() -> MethodTimeoutHandleUtils.invokeStaticMethod(MethodTimeLimitTest.class, "pauseStatic", 400L));
    }

    @Test
    public void usesOneSecondWhereNoEntryMatches() throws Exception {
        long begin = System.currentTimeMillis();
        try {
            MethodTimeoutHandleUtils.invokeMethod(this, "pause", new Object[] {3000L, "x"}, new Class<?>[] {long.class, String.class});
            fail("no time limit");
        } catch (TimeoutException e) {
            long took = System.currentTimeMillis() - begin;
            // The bounds show the 3000 ms sleep was cut near the one-second default: a cut at 1000
            // ms plus scheduling delay passes, while a full 3000 ms run fails.
            assertTrue(took + " ms", took >= 1000 && took < 2500);
        }
    }
}
