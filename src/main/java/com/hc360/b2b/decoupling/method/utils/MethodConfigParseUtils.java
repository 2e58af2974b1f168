/*
 * Turns a method-timeout XML document into MethodConfig objects, one for each method element
 * directly under the methodlist root, in document order. Each element's classname, methodname and
 * timeout children fill the matching fields. Its parametertypes/type children become an ordered
 * list of type names. The stream overload only parses the XML and then delegates to the Document
 * overload.
 */
package com.hc360.b2b.decoupling.method.utils;

import com.hc360.b2b.decoupling.method.config.MethodConfig;
import com.hc360.b2b.decoupling.utils.StringConvertUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * 方法调用超时配置工具
 */
public class MethodConfigParseUtils {

    /**
     * 解析方法调用超时配置文件
     * @param document xml文件
     * @return 方法调用超时配置列表
     */
    public static List<MethodConfig> parseMethodConfig(Document document) {
        List<MethodConfig> configs = new ArrayList<MethodConfig>();
        List<Node> items = document.selectNodes("/methodlist/method");
        for (Node item : items) {
            MethodConfig config = getConfigByNode(item);
            List<Node> parameterTypeNodes = item.selectNodes("parametertypes/type");
            List<String> parameterTypes = new ArrayList<String>();
            for (Node parameterTypeNode : parameterTypeNodes) {
                // Blank type entries are dropped and the rest keep their order, which matters
                // because the timeout lookup compares types position by position.
                if (StringUtils.isNotBlank(parameterTypeNode.getText())) {
                    parameterTypes.add(parameterTypeNode.getText());
                }
            }
            config.setParameterTypes(parameterTypes);
            configs.add(config);
        }
        return configs;
    }

    /**
     * 解析方法调用超时配置文件
     * @param in xml文件流
     * @return 方法调用超时配置列表
     */
    public static List<MethodConfig> parseMethodConfig(InputStream in) throws DocumentException {
        return parseMethodConfig(new SAXReader().read(in));
    }

    private static MethodConfig getConfigByNode(Node node) {
        MethodConfig config = new MethodConfig();
        // A missing child yields null from getTextValue, and the config's current field value is
        // passed as the fallback.
        config.setClassName(StringConvertUtils.getString(getTextValue(node, "classname"), config.getClassName()));
        config.setMethodName(StringConvertUtils.getString(getTextValue(node, "methodname"), config.getMethodName()));
        config.setTimeout(StringConvertUtils.getInt(getTextValue(node, "timeout"), config.getTimeout()));
        return config;
    }

    private static String getTextValue(Node parent, String name) {
        Node child = parent.selectSingleNode(name);
        if (child != null) {
            return child.getText();
        }
        return null;
    }
}
