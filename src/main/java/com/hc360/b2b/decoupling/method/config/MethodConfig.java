/*
 * Mutable bean holding the timeout for one method, identified by class name, method name and
 * parameter type names; filled through setters, with toString printing every field reflectively.
 */
package com.hc360.b2b.decoupling.method.config;

import com.hc360.b2b.decoupling.common.Constant;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * 方法调用超时配置
 */
public class MethodConfig {

    private String className;

    private String methodName;

    /**
     * Starts at Constant.DEFAULT_METHOD_TIMEOUT, so a config that omits the timeout keeps the
     * default; setTimeout accepts any int.
     */
    private int timeout = Constant.DEFAULT_METHOD_TIMEOUT; // 超时时间（毫秒）

    /**
     * Starts empty, not null; the getter returns the live list, so callers can add to it directly.
     */
    private List<String> parameterTypes = new ArrayList<String>(); // 参数类型的简单类名

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public List<String> getParameterTypes() {
        return parameterTypes;
    }

    public void setParameterTypes(List<String> parameterTypes) {
        this.parameterTypes = parameterTypes;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

}
