/*
 * Loads the connection-check configuration from an XML file named after the project and serves it
 * as an in-memory list of ConnectionConfig entries, looked up by URL or by type. init fetches the
 * bytes through ConfigBuilder and parses the /itemlist/item elements into configs together with
 * their reserve URLs and reserve configs. It then replaces the whole list in one assignment. Until
 * init succeeds, lookups see an empty list, so callers such as DataSourceUtils and
 * ActiveDetectionUtils depend on it having run first.
 */
package com.hc360.b2b.decoupling.connection.utils;

import com.hc360.b2b.decoupling.common.Constant;
import com.hc360.b2b.decoupling.common.config.ConfigBuilder;
import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;
import com.hc360.b2b.decoupling.core.SystemDecoupling;
import com.hc360.b2b.decoupling.utils.AssertUtils;
import com.hc360.b2b.decoupling.utils.ConfigConvertUtils;
import com.hc360.b2b.decoupling.utils.StringConvertUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Node;

public class ConnectionConfigUtils {
    private static final Logger logger = Logger.getLogger(ConnectionConfigUtils.class);

    private static List<ConnectionConfig> configs = new ArrayList<ConnectionConfig>();

    /**
     * This starts as the bare file constant and becomes project-prefixed after init; getFileName
     * and the missing-URL warning both report the current value.
     */
    private static String fileName = Constant.CONNECTION_CONFIG_FILE;

    public static String getFileName() {
        return fileName;
    }

    public synchronized static void init() throws Exception {
        fileName = SystemDecoupling.getProjectName() + "_" + Constant.CONNECTION_CONFIG_FILE;
        logger.info("开始初始化连接测试配置文件：" + fileName);
        byte[] data = ConfigBuilder.getConfig().getConfigFile(fileName);
        // A missing or empty file only logs an error and returns, leaving the list loaded before,
        // initially empty, in place.
        if (ArrayUtils.isEmpty(data)) {
            logger.error(fileName + "文件不存在，请配置");
            return;
        }
        configs = parseConnectionConfig(ConfigConvertUtils.getDocument(data));
    }

    public static List<ConnectionConfig> getConfigs() {
        return configs;
    }

    /**
     * Matches are collected type by type in argument order, so duplicate arguments give duplicate
     * entries and no arguments give an empty list. The comparison is case-sensitive while stored
     * types are lower-cased, so callers must pass lower-case names.
     */
    public static List<ConnectionConfig> getConfigsByType(String... types) {
        List<ConnectionConfig> newConfigs = new ArrayList<ConnectionConfig>();
        for (String type : types) {
            for (ConnectionConfig config : configs) {
                if (StringUtils.equals(config.getType(), type)) {
                    newConfigs.add(config);
                }
            }
        }
        return newConfigs;
    }

    public static ConnectionConfig getConfigByURL(String url) {
        AssertUtils.hasText(url);
        // Returns the first config whose URL equals the argument exactly; a null result means the
        // URL is not configured, and callers use that to skip their work.
        for (ConnectionConfig config : configs) {
            if (StringUtils.equals(config.getUrl(), url)) {
                return config;
            }
        }
        if (SystemDecoupling.isDeouplingStatus()) { // 只有开启服务解耦才打此警告
            logger.warn(fileName + "文件中未配置此URL：" + url);
        }
        return null;
    }

    private static List<ConnectionConfig> parseConnectionConfig(Document document) {
        List<ConnectionConfig> configs = new ArrayList<ConnectionConfig>();
        @SuppressWarnings("unchecked")
        List<Node> items = document.selectNodes("/itemlist/item");
        // Each item becomes one config. Its non-blank reserves/url texts become resURLs, and each
        // reserves/reserve element is parsed into a further config whose own reserves are not
        // read.
        for (Node item : items) {
            ConnectionConfig config = getConfigByNode(item);// 一个配置一个接口

            // 预留接口url列表
            @SuppressWarnings("unchecked")
            List<Node> resURLNodes = item.selectNodes("reserves/url");
            List<String> resURLs = new ArrayList<String>();
            for (Node resURLNode : resURLNodes) {
                if (StringUtils.isNotBlank(resURLNode.getText())) {
                    resURLs.add(resURLNode.getText());
                }
            }
            config.setResURLs(resURLs);

            // 预留接口配置列表
            @SuppressWarnings("unchecked")
            List<Node> resConfigNodes = item.selectNodes("reserves/reserve");
            List<ConnectionConfig> resConfigs = new ArrayList<ConnectionConfig>();
            for (Node resConfigNode : resConfigNodes) {
                resConfigs.add(getConfigByNode(resConfigNode));
            }
            config.setResConfigs(resConfigs);

            configs.add(config);
        }
        return configs;
    }

    /**
     * Each field comes from the child element of the same name, with the fresh instance's current
     * value passed as the fallback argument; the type string is then lower-cased.
     */
    private static ConnectionConfig getConfigByNode(Node node) {
        ConnectionConfig config = new ConnectionConfig();
        config.setUrl(StringConvertUtils.getString(getTextValue(node, "url"), config.getUrl()));
        config.setType(StringConvertUtils.getString(getTextValue(node, "type"), config.getType()).toLowerCase());
        config.setTimeout(StringConvertUtils.getInt(getTextValue(node, "timeout"), config.getTimeout()));
        config.setPort(StringConvertUtils.getInt(getTextValue(node, "port"), config.getPort()));
        config.setDataPacket(StringConvertUtils.getString(getTextValue(node, "data_packet"), config.getDataPacket()));
        config.setReadTimeout(StringConvertUtils.getInt(getTextValue(node, "read_timeout"), config.getReadTimeout()));
        config.setNormalDelay(StringConvertUtils.getInt(getTextValue(node, "normal_delay"), config.getNormalDelay()));
        config.setAnomalyDelay(StringConvertUtils.getInt(getTextValue(node, "anomaly_delay"), config.getAnomalyDelay()));
        config.setRetryCount(StringConvertUtils.getInt(getTextValue(node, "retry_count"), config.getRetryCount()));
        config.setRetryDelay(StringConvertUtils.getInt(getTextValue(node, "retry_delay"), config.getRetryDelay()));
        return config;
    }

    /**
     * Returns the text of the first matching child, or null when it is absent; getConfigByNode
     * hands that null to the converters along with its fallback.
     */
    private static String getTextValue(Node parent, String name) {
        Node child = parent.selectSingleNode(name);
        if (child != null) {
            return child.getText();
        }
        return null;
    }

}
