package com.hc360.b2b.decoupling.utils;

import java.io.InputStream;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 配置文件简单转换工具类，用于统一使用，异常由调用者捕获
 * 
 */
public class ConfigConvertUtils {

    private static SAXReader saxReader = new SAXReader();

    static {
        // 禁止解析外部实体及加载外部DTD
        try {
            // These features stop parsing from pulling in external entities or external DTDs named
            // in the document. All three share one try, so if the parser rejects one feature, the
            // ones after it are not set.
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // 解析器不支持该特性时沿用默认设置
        }
    }

    /**
     * 根据输入流获取XML的Docment对象
     * 
     * @param in
     * @return
     * @throws DocumentException
     */
    public static synchronized Document getDocument(InputStream in) throws DocumentException {
        // One SAXReader is shared by every call, one call at a time, and parse errors go to the caller.
        return saxReader.read(in);
    }

    /**
     * 根据文件字节数组转换成Docment对象
     * 
     * @param in
     * @return
     * @throws Exception
     */
    public static Document getDocument(byte[] in) throws Exception {
        return getDocument(IOUtils.byteToInputStream(in));
    }

    /**
     * 读取配置文件内容并返回配置对象
     * 
     * @param in
     * @return
     * @throws Exception
     */
    static public Configuration getProperties(byte[] in) throws Exception {
        return getProperties(IOUtils.byteToInputStream(in));
    }

    /**
     * 读取配置文件内容并返回配置对象
     * 
     * @param in
     * @return
     * @throws Exception
     */
    static public Configuration getProperties(InputStream in) throws Exception {
        // Each call builds a new configuration, so earlier results are not affected.
        PropertiesConfiguration configuration = new PropertiesConfiguration();
        configuration.load(in);
        return configuration;
    }

}
