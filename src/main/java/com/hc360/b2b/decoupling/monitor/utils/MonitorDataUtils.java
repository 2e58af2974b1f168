/*
 * Builds CSV text from the per-URL counters that SystemMonitor keeps. Each monitored URL that has
 * a connection config becomes a LinkedHashMap row of url, type and one count per
 * MonitorCounterType. The counts are keyed by the enum's lower-case name and placed in enum
 * declaration order, the same order getReportTableHead uses for the header, so the columns line
 * up. getMonitorData puts jdbc rows first and all other types after, and getMonitorTotalData adds
 * a summed row. The two report methods join these with commas, and getReportData also frames them
 * with a title from getReportTitle and dash rules.
 */
package com.hc360.b2b.decoupling.monitor.utils;

import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;
import com.hc360.b2b.decoupling.connection.utils.ConnectionConfigUtils;
import com.hc360.b2b.decoupling.core.SystemDecoupling;
import com.hc360.b2b.decoupling.monitor.SystemMonitor;
import com.hc360.b2b.decoupling.utils.DecouplingConfigUtils;
import com.hc360.b2b.decoupling.utils.GenericCollectionUtils;
import com.hc360.b2b.decoupling.utils.IpUtils;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.DateFormatUtils;

/**
 * <p> 监控的数据操作类,主要用于提供监控的统计数据  </p>
 */
public class MonitorDataUtils {

    /**
     * 根据监控数据，生成报表(CSV) 格式的数据
     * 
     * @return
     */
    public static String getReportData() {
        StringBuilder sb = new StringBuilder();

        // The title is padded with '-' on both sides to 120 characters, and the all-dash line at
        // the end closes the block with the same width.
        sb.append(StringUtils.center(getReportTitle(), 120, "-")).append(SystemUtils.LINE_SEPARATOR);
        sb.append(getReportTableHead()).append(SystemUtils.LINE_SEPARATOR);

        List<Map<String, String>> monitorDataList = MonitorDataUtils.getMonitorData();
        for (Map<String, String> rowMap : monitorDataList) {
            // A URL containing a comma is wrapped in double quotes so it stays one CSV field. This
            // edits the row map itself, which leaves the totals alone because they read only
            // counter keys.
            if (StringUtils.contains(rowMap.get("url"), ",")) {
                rowMap.put("url", "\"" + rowMap.get("url") + "\"");
            }
            sb.append(StringUtils.join(rowMap.values(), ",")).append(SystemUtils.LINE_SEPARATOR);
        }

        // The total row starts with its label in the url column and an empty type column, so it
        // lines up under the data rows.
        sb.append(StringUtils.join(getMonitorTotalData(monitorDataList).values(), ",")).append(SystemUtils.LINE_SEPARATOR);
        sb.append(StringUtils.center("", 120, "-")).append(SystemUtils.LINE_SEPARATOR);

        return sb.toString();
    }

    /**
     * 获取所有的监控数据，JDBC类型的数据在前，其他类型的数据在后
     *
     * @return
     */
    public static List<Map<String, String>> getMonitorData() {
        List<Map<String, String>> dataList = getMonitorDataByType("jdbc");
        // Appends every row whose type is not jdbc, so jdbc rows come first. A URL with no
        // connection config appears in neither list.
        dataList.addAll(getMonitorDataByType("jdbc", false));
        return dataList;
    }

    /**
     * 根据接口类型获取监控对应的监控数据
     * 
     * @param type
     * @return
     */
    public static List<Map<String, String>> getMonitorDataByType(String type) {
        return getMonitorDataByType(type, true);
    }

    /**
     * 根据接口类型获取监控数据
     * 
     * @param type 接口类型
     * @param sameType 为true时取该类型的数据，为false时取其他类型的数据
     * @return
     */
    public static List<Map<String, String>> getMonitorDataByType(String type, boolean sameType) {
        List<Map<String, String>> dataList = GenericCollectionUtils.newArrayList();
        MonitorCounterType[] types = MonitorCounterType.values();

        ConnectionConfig config = null;
        Map<String, String> rowMap = null;
        for (Map.Entry<String, ConcurrentMap<MonitorCounterType, AtomicLong>> entry : SystemMonitor.getMonitorCounterMap().entrySet()) {
            // The counter map is keyed by URL, which is looked up back to its connection config to
            // get the interface type.
            config = ConnectionConfigUtils.getConfigByURL(entry.getKey());
            // URLs with no connection config are skipped. sameType flips the filter: true keeps the
            // given type (case-insensitive) and false keeps every other type.
            if (config == null || (StringUtils.equalsIgnoreCase(config.getType(), type) != sameType)) {
                continue;
            }
            rowMap = new LinkedHashMap<String, String>();
            rowMap.put("url", entry.getKey());
            rowMap.put("type", config.getType());
            // Every row gets one cell per counter type, which getMonitorTotalData relies on when
            // it parses each column.
            for (MonitorCounterType enumType : types) {
                rowMap.put(enumType.toString(), String.valueOf(SystemMonitor.getCounter(entry.getKey(), enumType)));
            }
            dataList.add(rowMap);
        }
        return dataList;
    }

    /**
     * 获取监控的总计信息
     * 
     * @param monitorDataList
     * @return
     */
    public static Map<String, String> getMonitorTotalData(List<Map<String, String>> monitorDataList) {
        MonitorCounterType[] types = MonitorCounterType.values();
        Map<String, String> totalMap = new LinkedHashMap<String, String>();
        String key = null;
        totalMap.put("url", "总计");
        totalMap.put("type", "");
        // With no rows, each counter column totals 0 instead of being left out, so the total row
        // still has every column.
        if (CollectionUtils.isEmpty(monitorDataList)) {
            for (MonitorCounterType type : types) {
                totalMap.put(type.toString(), String.valueOf(0));
            }
            return totalMap;
        }
        for (Map<String, String> rowMap : monitorDataList) {
            for (MonitorCounterType type : types) {
                key = type.toString();
                // The first row seeds each column with its own string, and later rows are parsed
                // as long and added: counts 3 and 4 in one column give "7". Each row must hold a
                // numeric string for every counter key, or Long.parseLong throws.
                if (totalMap.containsKey(key)) {
                    totalMap.put(key, String.valueOf(Long.parseLong(totalMap.get(key)) + Long.parseLong(rowMap.get(key))));
                } else {
                    totalMap.put(key, String.valueOf(rowMap.get(key)));
                }
            }
        }
        return totalMap;
    }

    /**
     * 报表的标题部分： 1. 格式： [本地IP地址]_[应用服务器名称]_[系统时间] system decoupling running data
     * 
     * @return
     */
    public static String getReportTitle() {
        // The leading space keeps a gap after the left dashes once the title is centred. The
        // result reads ' <ip>_<node>_<yyyy-MM-dd HH:mm:ss> system decoupling running data '.
        StringBuilder sb = new StringBuilder(" ");
        // IP地址 : 按照配置匹配环境IP, 默认以192.168开头的IP
        sb.append(IpUtils.getLocalIP(DecouplingConfigUtils.IP_ADDRESS_PREFIX)).append("_");

        // 应用服务器名称
        String nodeName = getNodeInstanceName();
        // When no node name is found, the node segment and its underscore are left out.
        if (StringUtils.isNotBlank(nodeName)) {
            sb.append(nodeName).append("_");
        }

        // 系统时间: yyyy-MM-dd HH:mm:ss
        sb.append(DateFormatUtils.format(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss")).append(" system decoupling running data ");
        
        return sb.toString();
    }

    /**
     * 获取应用服务器名称 如果未包含服务器节点应用名称相关的配置，则默认是不带有应用服务器名称相关的信息
     * 
     * @return
     */
    public static String getNodeInstanceName() {
        // Example with the default prefix AppSrv and a location path /opt/srv/AppSrv01/apps/x: the
        // text after the last 'appsrv' in the lower-cased path is '01/apps/x', and backslashes
        // become '/'. The part before the first '/' is '01', so the result is 'AppSrv01'. The id
        // keeps the lower case of the path.
        if (!StringUtils.containsIgnoreCase(SystemDecoupling.getContext().getLocationPath(), DecouplingConfigUtils.SERVER_NODE_INSTATNCE_PREFIX)) {
            return "";
        }

        String suffixString = StringUtils.substringAfterLast(SystemDecoupling.getContext().getLocationPath().toLowerCase(), DecouplingConfigUtils.SERVER_NODE_INSTATNCE_PREFIX.toLowerCase());
        String nodeId = StringUtils.substringBefore(StringUtils.replace(suffixString, "\\", "/"), "/");
        // A blank id, as when the prefix is directly followed by a separator, yields an empty
        // name.
        if (StringUtils.isBlank(nodeId)) {
            return "";
        }
        return DecouplingConfigUtils.SERVER_NODE_INSTATNCE_PREFIX + nodeId;
    }

    /**
     * 获取当前（手工）下载报表数据，区别于自动生成的文件报表，格式为CSV<br>
     * 生成报表数据的规则如下：
     * <ol>
     * <li>表头数据</li>
     * <li>数据列表</li>
     * <li>表最后一行数据 总计（列总数）</li>
     * </ol>
     * 
     * @return
     */
    public static String getDownloadReportData() {
        // Gives the same rows and totals as getReportData but with no title or dash rules, and
        // with no line separator after the totals row.
        StringBuilder sb = new StringBuilder();
        sb.append(getReportTableHead()).append(SystemUtils.LINE_SEPARATOR);

        List<Map<String, String>> monitorDataList = MonitorDataUtils.getMonitorData();
        for (Map<String, String> rowMap : monitorDataList) {
            if (StringUtils.contains(rowMap.get("url"), ",")) {
                rowMap.put("url", "\"" + rowMap.get("url") + "\"");
            }
            sb.append(StringUtils.join(rowMap.values(), ",")).append(SystemUtils.LINE_SEPARATOR);
        }
        sb.append(StringUtils.join(getMonitorTotalData(monitorDataList).values(), ","));

        return sb.toString();
    }

    /**
     * 根据CSV的格式写入表头
     * 
     * @return
     */
    private static String getReportTableHead() {
        // The header is the two fixed columns followed by each counter's display name in enum
        // order, the order every row uses.
        List<String> typeList = GenericCollectionUtils.newArrayList("接口URL", "接口类型");
        for (MonitorCounterType type : MonitorCounterType.values()) {
            typeList.add(type.getTypeName());
        }
        return StringUtils.join(typeList, ",");
    }
}
