/*
 * Holds the four values system decoupling starts with, set once in the constructor and only read
 * afterwards, with a reflective toString.
 */
package com.hc360.b2b.decoupling.web.context;

import java.io.File;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * 系统解耦的上下文参数：项目名称、配置读取类、本地配置目录和web服务器信息
 */
public class DecouplingContext {

    private String projectName;

    private String configClass;

    /**
     * Directory of the local config files; the listener fills it from ServletContext.getRealPath.
     */
    private String locationPath;

    private String serverInfo;

    public DecouplingContext(String projectName, String configClass, String locationPath, String serverInfo) {
        this.projectName = projectName;
        this.configClass = configClass;
        this.locationPath = locationPath;
        this.serverInfo = serverInfo;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getConfigClass() {
        return configClass;
    }

    public String getLocationPath() {
        return locationPath;
    }

    public String getServerInfo() {
        return serverInfo;
    }

    /**
     * 本地配置目录中指定文件的路径
     */
    public String getAbsolutePath(String fileName) {
        // Joins the directory and name with the platform separator, e.g. "/conf" and "a.xml" give
        // "/conf/a.xml"; a null locationPath leaves just the file name.
        return new File(locationPath, fileName).getPath();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

}
