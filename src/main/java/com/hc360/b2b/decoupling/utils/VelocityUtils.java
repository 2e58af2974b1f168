/*
 * Renders classpath Velocity templates through one lazily created engine shared by all callers,
 * configured for UTF-8 and log4j logging.
 */
package com.hc360.b2b.decoupling.utils;

import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Velocity模板工具类：从classpath中读取模板并渲染
 */
public class VelocityUtils {

    private static VelocityEngine engine;

    /**
     * synchronized keeps initialization to one thread at a time; if init throws, engine stays null
     * and the next call tries again.
     */
    private static synchronized VelocityEngine getEngine() throws Exception {
        if (engine == null) {
            Properties properties = new Properties();
            properties.setProperty("resource.loader", "class");
            properties.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            properties.setProperty("input.encoding", "UTF-8");
            properties.setProperty("output.encoding", "UTF-8");
            properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
            properties.setProperty("runtime.log.logsystem.log4j.logger", "org.apache.velocity");
            VelocityEngine velocityEngine = new VelocityEngine();
            velocityEngine.init(properties);
            // Assigned only after init succeeds, so no caller ever gets a half-initialized engine.
            engine = velocityEngine;
        }
        return engine;
    }

    public static String renderFromClass(String path, Map<String, Object> context) throws Exception {
        // The path is looked up on the classpath; a missing or unparsable template surfaces as an
        // exception from here.
        Template template = getEngine().getTemplate(path, "UTF-8");
        StringWriter writer = new StringWriter();
        template.merge(new VelocityContext(context), writer);
        return writer.toString();
    }

}
