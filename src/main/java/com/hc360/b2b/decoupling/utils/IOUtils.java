/*
 * Static IO helpers that drain a stream to bytes, wrap bytes as a stream, and pull the latest
 * titled report block out of a text file.
 */
package com.hc360.b2b.decoupling.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * IO工具类
 */
public class IOUtils {

    /**
     * 读取输入流的全部内容，读取后关闭输入流
     */
    public static byte[] inputStreamToByte(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed even when reading fails, so callers hand over ownership of it.
            in.close();
        }
    }

    public static InputStream byteToInputStream(byte[] data) {
        return new ByteArrayInputStream(data);
    }

    /**
     * 从文件末尾查找标题行包含titlePrefix的最新一段报表，返回标题行之后直到下一个分隔行之间的各行；
     * 文件或报表段不存在时返回空列表
     */
    public static List<String> getStringFromFileEnd(String fileName, String separator, String titlePrefix) throws IOException {
        List<String> result = new ArrayList<String>();
        File file = new File(fileName);
        // Missing paths and directories both give an empty list instead of an exception.
        if (!file.isFile()) {
            return result;
        }
        List<String> lines = new ArrayList<String>();
        // The whole file is read into memory first, decoded by FileReader with the platform
        // default charset.
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            reader.close();
        }
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            if (!StringUtils.equals(line, separator) && StringUtils.contains(line, titlePrefix)) {
                // Collection stops at the next separator or at end of file; a title on the last
                // line gives an empty list.
                for (int j = i + 1; j < lines.size() && !StringUtils.equals(lines.get(j), separator); j++) {
                    result.add(lines.get(j));
                }
                break;
            }
        }
        return result;
    }

}
