/*
 * Writes text, JSON or HTML bodies to a servlet response with a UTF-8 content type, and sets file
 * download headers.
 */
package com.hc360.b2b.decoupling.utils;

import com.hc360.b2b.decoupling.common.Constant;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet输出工具类
 */
public class ServletUtils {

    private static final Logger logger = Logger.getLogger(ServletUtils.class);

    public static void renderText(HttpServletResponse response, String text) {
        render(response, "text/plain;charset=UTF-8", text);
    }

    public static void renderJson(HttpServletResponse response, String json) {
        render(response, "application/json;charset=UTF-8", json);
    }

    public static void renderHtml(HttpServletResponse response, String html) {
        render(response, "text/html;charset=UTF-8", html);
    }

    /**
     * 设置文件下载的响应头，文件名按GBK编码以支持中文
     */
    public static void setFileDownloadHeader(HttpServletResponse response, String fileName, int length) throws UnsupportedEncodingException {
        // The name is encoded with Constant.CHARTSET_GBK and the bytes re-decoded with
        // Constant.CHARTSET_ISO, so the header string carries the encoded bytes rather than the
        // original characters.
        String encodedName = new String(fileName.getBytes(Constant.CHARTSET_GBK), Constant.CHARTSET_ISO);
        response.setHeader("Content-Disposition", "attachment; filename=\"" + encodedName + "\"");
        response.setContentLength(length);
    }

    private static void render(HttpServletResponse response, String contentType, String content) {
        try {
            // The content type is set before getWriter(), which the servlet API needs for the
            // writer to use the declared charset.
            response.setContentType(contentType);
            response.getWriter().write(content);
            response.getWriter().flush();
        } catch (IOException e) {
            // IO failures are only logged; callers are never told the body was not written.
            logger.error("输出响应内容失败", e);
        }
    }

}
