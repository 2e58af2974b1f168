/*
 * Loads per-type script snippets from a project-specific XML file and returns the one that fits
 * the running operating system. init reads the file through ConfigBuilder and parses each
 * /scriptlist/item into a ScriptConfig. Each ScriptConfig holds the item's type and an
 * os-to-script map, and the parsed list replaces the shared configs list. Lookups then match the
 * type and the OS name by case-insensitive containment.
 */
package com.hc360.b2b.decoupling.monitor.utils;

import com.hc360.b2b.decoupling.common.Constant;
import com.hc360.b2b.decoupling.common.config.ConfigBuilder;
import com.hc360.b2b.decoupling.core.SystemDecoupling;
import com.hc360.b2b.decoupling.monitor.config.ScriptConfig;
import com.hc360.b2b.decoupling.utils.ConfigConvertUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Node;

/**
 * 脚本配置操作类
 */
public class ScriptConfigUtils {

    private static final Logger logger = Logger.getLogger(ScriptConfigUtils.class);

    /**
     * The list is empty until init parses a file. init replaces the whole list rather than editing
     * it, and keeps the old list when the file is missing.
     */
    private static List<ScriptConfig> configs = new ArrayList<ScriptConfig>();

    private static String fileName = Constant.MONITOR_SCRIPT_CONFIG_FILE;

    /**
     * @return the fileName
     */
    public static String getFileName() {
        return fileName;
    }

    /**
     * 加载配置文件，初始化并解析脚本配置
     * 
     * @throws Exception
     */
    public synchronized static void init() throws Exception {
        // The project name is added as a prefix, so init needs the project name to be available.
        // getFileName returns this prefixed name afterwards.
        fileName = SystemDecoupling.getProjectName() + "_" + Constant.MONITOR_SCRIPT_CONFIG_FILE;
        logger.info("开始初始化监控脚本配置文件：" + fileName);

        byte[] data = ConfigBuilder.getConfig().getConfigFile(fileName);
        if (ArrayUtils.isEmpty(data)) {
            logger.error(fileName + "文件不存在，请配置");
            return;
        }

        configs = parseScriptConfig(ConfigConvertUtils.getDocument(data));

    }

    /**
     * @return the configs
     */
    public static List<ScriptConfig> getConfigs() {
        return configs;
    }

    /**
     * 根据类型获取配置
     * 
     * @param type
     * @return
     */
    public static ScriptConfig getConfigByType(String type) {
        for (ScriptConfig config : configs) {
            // A config matches when its type contains the requested one, ignoring case, so the
            // first item in file order wins: a request for "sql" would match a configured "mysql".
            if (StringUtils.containsIgnoreCase(config.getType(), type)) {
                return config;
            }
        }
        return null;
    }

    /**
     * 根据类型获取脚本
     * 
     * @param type
     * @return
     */
    public static String getScriptByType(String type) {
        return getScriptByConfig(getConfigByType(type));
    }

    /**
     * 根据配置，返回对应的脚本，如果当前操作系统有脚本则返回，否则返回为空
     * 
     * @param config
     * @return
     */
    public static String getScriptByConfig(ScriptConfig config) {
        if (config != null) {
            for (Map.Entry<String, String> entry : config.getScriptMap().entrySet()) {
                // A key matches when the OS name contains it, ignoring case, so key "windows"
                // matches "Windows Server". The method returns null for a null config or when no
                // key matches.
                if (StringUtils.containsIgnoreCase(SystemUtils.OS_NAME, entry.getKey())) {
                    return entry.getValue();
                }
            }
        }

        return null;
    }

    /**
     * 解析处理监控脚本配置文件内容
     * 
     * @param document
     * @return
     */
    private static List<ScriptConfig> parseScriptConfig(Document document) {
        List<ScriptConfig> configs = new ArrayList<ScriptConfig>();
        List<Node> items = document.selectNodes("/scriptlist/item");
        for (Node item : items) {
            ScriptConfig config = new ScriptConfig();
            config.setType(getAttribueValue(item, "type"));
            List<Node> scriptNodes = item.selectNodes("script");
            for (Node scriptNode : scriptNodes) {
                // Scripts are keyed by their os attribute and trimmed. A second script with the
                // same os replaces the first.
                config.getScriptMap().put(getAttribueValue(scriptNode, "os"), scriptNode.getText().trim());
            }
            configs.add(config);
        }
        return configs;
    }

    private static String getAttribueValue(Node node, String name) {
        // Reads the attribute through an XPath '@name' step and returns null when the node lacks
        // it.
        Attribute attribute = (Attribute) node.selectSingleNode("@" + name);
        if (attribute != null) {
            return attribute.getValue();
        }
        return null;
    }

}
