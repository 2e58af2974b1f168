package com.hc360.b2b.decoupling.web.context;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.ServletContext;

/** Servlet API fakes for the listener and servlet tests. */
class Fakes {

    /**
     * A fake of the interface: a method answers the value under its name, or a Function's result
     * for its first argument; a setter keeps its last argument under its name.
     */
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().startsWith("set")) {
                answers.put(method.getName(), args[args.length - 1]);
            }
            Object value = answers.get(method.getName());
            return value instanceof Function ? ((Function<Object, Object>) value).apply(args == null ? null : args[0]) : value;
        });
    }

    static Map<String, Object> map(Object... nameAndValue) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < nameAndValue.length; i += 2) {
            map.put((String) nameAndValue[i], nameAndValue[i + 1]);
        }
        return map;
    }

    /** Tomcat's context of a web application in the folder, with the init params (name, value, ...). */
    static ServletContext context(File root, String... params) {
        Map<String, Object> init = map((Object[]) params);
        return fake(ServletContext.class, map("getInitParameter", (Function<Object, Object>) init::get,
                "getRealPath", (Function<Object, Object>) path -> new File(root, (String) path).getPath(),
                "getServerInfo", "Apache Tomcat/7.0.109", "getContextPath", "/demo"));
    }
}
