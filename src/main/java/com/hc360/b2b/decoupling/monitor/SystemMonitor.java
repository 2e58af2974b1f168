/*
 * Keeps in-memory counters for each target URL and counter type, and runs the scheduled jobs that
 * report on them and reset them. init runs once: it creates an empty map for each configured URL,
 * restores counts from the end of the report file, then schedules a report every
 * SYSTEM_RUNNING_REPORT_PERIOD minutes, a counter reset each day just after midnight and a rename
 * of yesterday's report file each day at 05:00. Callers update the same AtomicLong objects that
 * the jobs zero, and destroy shuts the scheduler down.
 */
package com.hc360.b2b.decoupling.monitor;

import com.hc360.b2b.decoupling.common.Constant;
import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;
import com.hc360.b2b.decoupling.connection.utils.ConnectionConfigUtils;
import com.hc360.b2b.decoupling.core.SystemDecoupling;
import com.hc360.b2b.decoupling.monitor.utils.MonitorCounterType;
import com.hc360.b2b.decoupling.monitor.utils.MonitorDataUtils;
import com.hc360.b2b.decoupling.utils.DecouplingConfigUtils;
import com.hc360.b2b.decoupling.utils.GenericCollectionUtils;
import com.hc360.b2b.decoupling.utils.IOUtils;
import com.hc360.b2b.decoupling.utils.IpUtils;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.log4j.Logger;

/**
 * 系统解耦监控处理 数据计数器结构图 <c url="A"> <tc MonitorCounterType.FOR_TIMES_COUNTER, 1> <tc
 * MonitorCounterType.CONDITION_ERROR_COUNTER, 3> </ c> <c url="B"> <tc MonitorCounterType.FOR_TIMES_COUNTER, 1>
 * <tc MonitorCounterType.CONDITION_ERROR_COUNTER, 5> </ c>
 */
public class SystemMonitor {

    /** 日志对象 */
    private static final Logger logger = Logger.getLogger(SystemMonitor.class);

    /** 监控数据 */
    private static ConcurrentMap<String, ConcurrentMap<MonitorCounterType, AtomicLong>> monitorCounterMap = GenericCollectionUtils
            .newConcurrentHashMap();

    /** 监控定时线程池 */
    private static ScheduledExecutorService monitorService = Executors.newScheduledThreadPool(Constant.SYSTEM_RUNNING_THREAD_POOL_SIZE);

    /**
     * Guarded by init's lock, so repeated init calls schedule the jobs only once.
     */
    private static boolean initialized = false;

    /**
     * 初始化
     */
    public static synchronized void init() {
        logger.info("系统运行情况监控线程启动中...");
        if (!initialized) {
            // Must run before reloadMonitorData, which skips any URL without a map here.
            initMonitorCounterMap();
            reloadMonitorData();
            // 定时生成报表Job
            monitorService.scheduleAtFixedRate(new SystemReportJob(), getRunningReportInitialDelay(),
                    DecouplingConfigUtils.SYSTEM_RUNNING_REPORT_PERIOD, TimeUnit.MINUTES);
            // 定时清除计数器Job
            monitorService.scheduleAtFixedRate(new Runnable() {
                // After its first delay, each daily job repeats every 24 hours in milliseconds;
                // each catches its own exceptions because a periodic task that throws is not run
                // again.
                public void run() {
                    clearMonitorCounter();
                }
            }, getClearCounterInitialDelay(), 24 * 3600 * 1000L, TimeUnit.MILLISECONDS);
            // 定时重命名监控报表文件Job
            monitorService.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    renameReportFile();
                }
            }, getRenameReportInitialDelay(), 24 * 3600 * 1000L, TimeUnit.MILLISECONDS);

            initialized = true;
        }
        logger.info("系统运行情况监控线程启动完成");
    }

    /**
     * 数据反馈计数器的count增加1
     * @param url 目标地址
     * @param type 计数器类型
     */
    public static void incrementCounter(String url, MonitorCounterType type) {
        // Counters are only zeroed, never removed, so a key found by containsKey still has a value
        // for get.
        ConcurrentMap<MonitorCounterType, AtomicLong> counterMap = monitorCounterMap.get(url);
        if (counterMap != null) {
            if (counterMap.containsKey(type)) {
                counterMap.get(type).incrementAndGet();
            } else if (counterMap.putIfAbsent(type, new AtomicLong(1)) != null) {
                counterMap.get(type).incrementAndGet();
            }
        } else if (monitorCounterMap.putIfAbsent(url, GenericCollectionUtils.newConcurrentHashMap(type, new AtomicLong(1))) != null) {
            // A URL without a map gets one on its first increment, so URLs outside the
            // configuration are counted too; if another thread made it first, this counts there.
            incrementCounter(url, type);
        }
    }

    /**
     * 清除指定计数器的count
     * @param url 目标地址
     * @param type 计数器类型
     */
    public static void clearCounter(String url, MonitorCounterType type) {
        // getCounter returns 0 for an unknown URL or type, so the chained gets below run only when
        // both entries exist; a counter already at 0 is left alone.
        if (getCounter(url, type) == 0) {
            return;
        }
        monitorCounterMap.get(url).get(type).set(0);
    }

    /**
     * 获得指定计数器的count
     * @param url 目标地址
     * @param type 计数器类型
     * @return 计数器count
     */
    public static long getCounter(String url, MonitorCounterType type) {
        ConcurrentMap<MonitorCounterType, AtomicLong> counterMap = monitorCounterMap.get(url);
        if (counterMap == null) {
            return 0;
        }
        if (counterMap.containsKey(type)) {
            return counterMap.get(type).get();
        } else {
            return 0;
        }
    }

    /**
     * 修改指定计数器的count
     * @param url 目标地址
     * @param type 计数器类型
     * @param currentCounter 计数器count
     */
    public static void setCounter(String url, MonitorCounterType type, long currentCounter) {
        // Missing URL maps and counters are created holding the given value, which is how
        // reloadMonitorData restores counts.
        ConcurrentMap<MonitorCounterType, AtomicLong> counterMap = monitorCounterMap.get(url);
        if (counterMap != null) {
            if (counterMap.containsKey(type)) {
                counterMap.get(type).set(currentCounter);
            } else {
                counterMap.put(type, new AtomicLong(currentCounter));
            }
        } else {
            monitorCounterMap.put(url, GenericCollectionUtils.newConcurrentHashMap(type, new AtomicLong(currentCounter)));
        }
    }

    /**
     * 获得指定目标地址的反馈统计信息
     * @param url 目标地址
     * @return MonitorCounterType - Counter
     */
    public static ConcurrentMap<MonitorCounterType, AtomicLong> getCounterMapByURL(String url) {
        // Returns the live map, so later updates show through it; it is null for a URL never seen.
        return monitorCounterMap.get(url);
    }

    /**
     * 获得所有反馈统计信息
     * @return MonitorCounterType - Counter
     */
    public static ConcurrentMap<String, ConcurrentMap<MonitorCounterType, AtomicLong>> getMonitorCounterMap() {
        return monitorCounterMap;
    }

    /**
     * 资源销毁
     */
    public static void destroy() {
        logger.info("系统运行情况监控模块销毁开始......");
        // shutdown stops new tasks, and under the executor's default policy the periodic jobs are
        // not run again.
        monitorService.shutdown();
        logger.info("系统运行情况监控模块销毁结束");
    }

    /**
     * 清除监控统计数据
     */
    private static void clearMonitorCounter() {
        logger.info("开始清除系统解耦监控数据......");
        try {
            // Values are set to 0 instead of removing entries, so the keys survive the reset and
            // later increments reuse the same AtomicLong objects.
            for (Map.Entry<String, ConcurrentMap<MonitorCounterType, AtomicLong>> entry : monitorCounterMap.entrySet()) {
                for (Map.Entry<MonitorCounterType, AtomicLong> counterEntry : entry.getValue().entrySet()) {
                    counterEntry.getValue().set(0);
                }
            }
        } catch (Exception e) {
            logger.error("清除系统解耦监控数据异常", e);
        }
        logger.info("系统解耦监控数据清理完成");
    }

    /**
     * 为了能看到前一天的监控报表重命名监控报表文件名称
     */
    private static void renameReportFile() {
        try {
            // Targets yesterday because the job fires after midnight: the previous day's dated
            // .csv file is renamed to the same name without the .csv suffix.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -1);
            StringBuilder sb = new StringBuilder(DecouplingConfigUtils.MONITOR_LOGS_ROOT_PATH);
            sb.append("/").append(SystemDecoupling.getProjectName()).append("/")
                    .append(Constant.MONITOR_REPORT_FULL_FILE_NAME).append('_').append(DateFormatUtils.format(calendar, "yyyy-MM-dd"))
                    .append(".csv");
            String oldFileName = sb.toString();
            String newFileName = StringUtils.replaceOnce(oldFileName, ".csv", "");
            File oldFile = new File(oldFileName);
            File newFile = new File(newFileName);
            // An existing target is not overwritten; the .csv file is then left in place, though
            // the rename message is still logged.
            if (!newFile.exists()) {
                oldFile.renameTo(newFile);
            }
            logger.info(String.format("将%s重命名为%s", oldFileName, newFileName));
        } catch (Exception e) {
            logger.error("系统解耦监控报表重命名失败", e);
        }
    }

    /**
     * 报表生成初始化定时时间
     * @return 报表生成初始化定时时间
     */
    private static long getRunningReportInitialDelay() {
        // Delay in minutes to the next multiple of the period within the hour, keeping the current
        // seconds. With a period of 10 at minute 37, the delay is 10 - 7 = 3, so the first run is
        // near minute 40; at minute 40 the wait is a full 10.
        return DecouplingConfigUtils.SYSTEM_RUNNING_REPORT_PERIOD
                - Calendar.getInstance().get(Calendar.MINUTE) % DecouplingConfigUtils.SYSTEM_RUNNING_REPORT_PERIOD;
    }

    /**
     * 系统运行数据清除时间初始化定时时间
     * @return 系统运行数据清除时间初始化定时时间
     */
    private static long getClearCounterInitialDelay() {
        // Always targets 00:05 of the next day and keeps the current seconds and milliseconds. At
        // 14:20:30 the delay is 9 h 45 min; at 00:02 it is about 24 h 3 min, not 3 min.
        Calendar calendar = Calendar.getInstance();
        long currentTimeMillis = calendar.getTimeInMillis();
        calendar.add(Calendar.DATE, 1);
        calendar.setLenient(false);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 5);
        return calendar.getTimeInMillis() - currentTimeMillis;
    }

    /**
     * 监控报表文件重命名初始化定时时间
     * @return 监控报表文件重命名初始化定时时间
     */
    private static long getRenameReportInitialDelay() {
        // Same pattern for 05:00 of the next day; at 14:20 the delay is about 14 h 40 min.
        Calendar calendar = Calendar.getInstance();
        long currentTimeMillis = calendar.getTimeInMillis();
        calendar.add(Calendar.DATE, 1);
        calendar.setLenient(false);
        calendar.set(Calendar.HOUR_OF_DAY, 5);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTimeInMillis() - currentTimeMillis;
    }

    /**
     * 初始化监控数据，创建基础对象
     */
    private static void initMonitorCounterMap() {
        // put replaces any map that an earlier increment made for a configured URL with an empty
        // one.
        for (ConnectionConfig config : ConnectionConfigUtils.getConfigs()) {
            monitorCounterMap.put(config.getUrl(), new ConcurrentHashMap<MonitorCounterType, AtomicLong>());
        }
    }

    /**
     * 重新加载监控数据
     */
    private static void reloadMonitorData() {
        try {
            logger.info("加载监控数据到内存中...");
            // The local IP chosen by IP_ADDRESS_PREFIX plus the node instance name forms the title
            // prefix; together with a 120-dash separator it is passed to
            // IOUtils.getStringFromFileEnd to select the data lines.
            String reportTitlePrefix = IpUtils.getLocalIP(DecouplingConfigUtils.IP_ADDRESS_PREFIX) + "_" + MonitorDataUtils.getNodeInstanceName();
            StringBuilder sb = new StringBuilder(DecouplingConfigUtils.MONITOR_LOGS_ROOT_PATH);
            sb.append("/").append(SystemDecoupling.getProjectName()).append("/")
                    .append(Constant.MONITOR_REPORT_FULL_FILE_NAME);
            List<String> monitorDataList = IOUtils.getStringFromFileEnd(sb.toString(),
                    StringUtils.center("", 120, "-"), reportTitlePrefix);
            for (String monitorData : monitorDataList) {
                String url = "";
                // The URL is the first field: the text between the first two quotes when the line
                // starts with a quote, otherwise the text before the first comma, so A,T,3,5 gives
                // A.
                if (StringUtils.startsWith(monitorData, "\"")) {
                    url = StringUtils.substringBetween(monitorData, "\"", "\"");
                } else {
                    url = StringUtils.substringBefore(monitorData, ",");
                }
                // Only URLs that initMonitorCounterMap created, that is, configured ones, are
                // restored.
                if (monitorCounterMap.get(url) == null) {
                    continue;
                }
                ConnectionConfig config = ConnectionConfigUtils.getConfigByURL(url);
                // Counts are the fields after the first occurrence of the type plus a comma, and
                // column i goes to MonitorCounterType.values()[i]: A,T,3,5 with type T sets the
                // first type to 3 and the second to 5.
                String[] datas = StringUtils.substringAfter(monitorData, config.getType() + ",").split(",");
                for (int i = 0; i < datas.length; i++) {
                    setCounter(config.getUrl(), MonitorCounterType.values()[i], Long.valueOf(datas[i]));
                }
            }
            logger.info("监控数据加载完成");
        } catch (Exception e) {
            // A non-numeric field or more columns than counter types ends the whole reload here,
            // and counters already set keep their values.
            logger.error("加载监控数据失败", e);
        }
    }
}
