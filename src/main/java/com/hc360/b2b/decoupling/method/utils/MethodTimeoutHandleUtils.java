/*
 * Runs a reflective method call on a shared fixed-size thread pool and waits for it no longer than
 * the timeout that MethodConfigUtils gives, in milliseconds, for that class, method and parameter
 * types. Instance and static calls follow the same path: validate the target and name, submit a
 * Callable that calls commons-beanutils MethodUtils, then block on the Future. On timeout or any
 * other failure, the Future is cancelled with interruption, the error is logged and the same
 * exception is rethrown to the caller.
 */
package com.hc360.b2b.decoupling.method.utils;

import com.hc360.b2b.decoupling.common.Constant;
import com.hc360.b2b.decoupling.utils.AssertUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * 方法调用超时处理工具
 */
public class MethodTimeoutHandleUtils {

    /** 日志对象 */
    private static final Logger logger = Logger.getLogger(MethodTimeoutHandleUtils.class);

    /** 超时线程池 */
    private static ExecutorService executor = Executors.newFixedThreadPool(Constant.METHOD_INVOKE_THREAD_POOL_SIZE);

    /**
     * 调用指定方法，不指定参数类型
     * @param object 类或者对象
     * @param methodName 方法名
     * @param parameters 方法参数
     * @return 目标对象方法返回值
     * @throws Exception 异常
     */
    public static Object invokeMethod(Object object, String methodName, Object... parameters) throws Exception {
        // Null types make the Callable use the overload that takes parameter types from the
        // arguments' runtime classes. The timeout lookup then matches any entry with this class
        // and method name.
        return invokeMethod(object, methodName, parameters, null);
    }

    /**
     * 调用指定方法，有参数
     * @param object 类或者对象
     * @param methodName 方法名
     * @param parameters 方法参数
     * @param parameterTypes 参数类型
     * @return 目标对象方法返回值
     * @throws Exception 异常
     */
    public static Object invokeMethod(final Object object, final String methodName, final Object[] parameters, final Class<?>[] parameterTypes)
            throws Exception {
        assertParameter(object, methodName);
        Future<Object> future = null;
        try {
            future = executor.submit(new Callable<Object>() {
                public Object call() throws Exception {
                    if (ArrayUtils.isEmpty(parameterTypes)) {
                        return MethodUtils.invokeMethod(object, methodName, parameters);
                    } else {
                        return MethodUtils.invokeMethod(object, methodName, parameters, parameterTypes);
                    }
                }
            });
            // The wait starts only here, so time spent queued behind busy pool threads counts
            // against the timeout, and the lookup uses the target's runtime class name. A timeout
            // arrives as TimeoutException, and an exception thrown by the target method arrives
            // wrapped in ExecutionException.
            return future.get(MethodConfigUtils.getTimeout(object.getClass().getName(), methodName, parameterTypes), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            if (future != null) {
                // Cancelling with interruption asks the pool thread to stop, so a hung call need
                // not keep holding one of the fixed threads; a target that ignores interrupts
                // keeps running.
                future.cancel(true);
            }
            logger.error(String.format("调用%s.%s()超时方法异常", object.getClass().getName(), methodName), e);
            throw e;
        }
    }

    /**
     * 调用指定静态方法，不指定参数类型
     * @param objectClass 类
     * @param methodName 方法名
     * @param parameters 方法参数
     * @return 目标对象方法返回值
     * @throws Exception 异常
     */
    public static Object invokeStaticMethod(Class<?> objectClass, String methodName, Object... parameters) throws Exception {
        return invokeStaticMethod(objectClass, methodName, parameters, null);
    }

    /**
     * 调用指定静态方法，有参数
     * @param objectClass 类
     * @param methodName 方法名
     * @param parameters 方法参数
     * @param parameterTypes 参数类型
     * @return 目标对象方法返回值
     * @throws Exception 异常
     */
    public static Object invokeStaticMethod(final Class<?> objectClass, final String methodName, final Object[] parameters, 
                final Class<?>[] parameterTypes) throws Exception {
        assertParameter(objectClass, methodName);
        Future<Object> future = null;
        try {
            future = executor.submit(new Callable<Object>() {
                public Object call() throws Exception {
                    if (ArrayUtils.isEmpty(parameterTypes)) {
                        return MethodUtils.invokeStaticMethod(objectClass, methodName, parameters);
                    } else {
                        return MethodUtils.invokeStaticMethod(objectClass, methodName, parameters, parameterTypes);
                    }
                }
            });
            // Same timing as the instance path, but the timeout is looked up by the given class's
            // name.
            return future.get(MethodConfigUtils.getTimeout(objectClass.getName(), methodName, parameterTypes), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            if (future != null) {
                future.cancel(true);
            }
            logger.error(String.format("调用%s.%s()超时方法异常", objectClass.getName(), methodName), e);
            throw e;
        }
    }

    private static void assertParameter(Object objet, String methodName) {
        AssertUtils.notNull(objet, "目标对象不能为空");
        AssertUtils.hasText(methodName, "目标方法不能为空");
    }
}
