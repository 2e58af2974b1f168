/*
 * Turns per-URL timeout counts, reported from elsewhere, into two availability views: a queue of
 * URLs whose connection-timeout count crossed the threshold, and a read-timeout status map where 1
 * is available, 2 is recovering and 3 is unavailable. One shared instance owns a scheduled pool
 * that periodically clears connection-timeout counters. The same pool runs one long-lived loop
 * that drains a delay queue of URLs to re-check their read-timeout counts. When a read count
 * crosses its threshold, the URL is marked 3 and dropped from the delay queue; after a wait it
 * becomes 2 and is queued again. init starts the work once, and destroy stops the loop and the
 * pool.
 */
package com.hc360.b2b.decoupling.connection.handle;

import com.hc360.b2b.decoupling.common.Constant;
import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;
import com.hc360.b2b.decoupling.connection.utils.ConnectionConfigUtils;
import com.hc360.b2b.decoupling.connection.utils.TimeoutCounterUtils;
import com.hc360.b2b.decoupling.core.SystemDecoupling;
import com.hc360.b2b.decoupling.monitor.MachineStatusCollectHandle;
import com.hc360.b2b.decoupling.monitor.SystemMonitor;
import com.hc360.b2b.decoupling.monitor.utils.MonitorCounterType;
import com.hc360.b2b.decoupling.utils.DecouplingConfigUtils;
import com.hc360.mmtlogutils.monitor.LogHelper;
import com.hc360.mmtlogutils.monitor.LogValue;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * 超时计数统计处理模块
 * 
 * 说明：存放超时连接信息，超时连接信息是取自超时计数模块
 *       将读取接口超时相关信息存放到本地映射表中，超时可用、不可用的资源列表来源于此
 *       
 *       启动定时任务，定时任务用于检查可用、恢复时间结束相关资源是否恢复正常
 *       
 */
public class TimeoutCountStatHandle {

	private static Logger logger = Logger.getLogger(TimeoutCountStatHandle.class);
	
	// 任务调度器
	private ScheduledExecutorService counterService = Executors.newScheduledThreadPool(Constant.COUNTER_STAT_THREAD_POOL_SIZE);
	// 连接不可用的URL队列
	private Queue<String> connTimeoutQueue = new ConcurrentLinkedQueue<String>();
	// 读取超时资源映射表，存放URL，和对应状态
	// 1：可用，资源可以正常使用
	// 2：处于恢复中的状态，此时资源还不可以正常使用，将在一定时间后进入可用状态
	// 3：不可用状态，此时此资源无法正常使用
	private ConcurrentMap<String, Integer> readTimeoutStatusMap = new ConcurrentHashMap<String, Integer>();
	// 延迟队列，主要用于监听不可用资源恢复状态
	private DelayQueue<DelayItem<String, ?>> readTimeoutTestObjQueue = new DelayQueue<DelayItem<String, ?>>();
	// 是否已经初始化了
	private boolean initialized = false;
	// 停止读取超时计数监控
	private volatile boolean stopReadTimeoutStat = false;
	
	/**
	 * Created eagerly when the class loads, so every caller of getInstance shares the same queue,
	 * map and pool.
	 */
	private static TimeoutCountStatHandle countStatInstance = new TimeoutCountStatHandle();
	
	private  MachineStatusCollectHandle collectHandle = MachineStatusCollectHandle.getInstance();
	
	private TimeoutCountStatHandle() {}
	
	public static TimeoutCountStatHandle getInstance() {
		return countStatInstance;
	}
	
	/**
	 * 
	 * 初始化统计模块
	 * 
	 */
	public synchronized void init() {
		logger.info("超时计数统计线程启动中...");
		// init is synchronized, so concurrent calls still schedule the tasks only once; later
		// calls just log.
		if (!initialized) {
			// Seeds the delay queue before the checker loop is scheduled, so the loop's first take
			// has items waiting.
			initReadTimeoutTestObj();
			// 开启超时计数清除任务
			counterService.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					clearConnTimeoutCounter();
				}
			}, DecouplingConfigUtils.CHECK_TIMEOUT_INITIAL_DELAY, DecouplingConfigUtils.CHECK_TIMEOUT_PERIOD, TimeUnit.MILLISECONDS);
			
			// Scheduled once, but checkWhetherRestoreNormal loops until stopped, so it holds one
			// pool thread for as long as it runs.
			counterService.schedule(new Runnable() {
				@Override
				public void run() {
					// 开启读取超时计数检查任务
					checkWhetherRestoreNormal();
				}
			}, DecouplingConfigUtils.CHECK_TIMEOUT_INITIAL_DELAY, TimeUnit.MILLISECONDS);
			
			initialized = true;
		}
		logger.info("超时计数统计线程启动完成");
	}
	
	/**
	 * 
	 * 超时计数检查，分为连接超时、读取超时检查
	 * 
	 * 说明：检查相关计数是否超过阀值，1）若超过了，采取相关措施（放入超时不可用列表中、基于低耦合机制时放入不可用映射表中）；
	 * 						        2）如果未超过，什么都不用做
	 * 
	 * @param url
	 * 				URL
	 * @param type
	 * 				1：连接超时 2：读取超时
	 * @param counter
	 * 				相关计数器的值
	 */
	public void checkTimeoutCount(String url, final int type, final int counter) {
		logger.debug(String.format("url:%s,counter:%s,检查超时计数", url, counter));
		// Only 1 and 2 are handled; any other type value is silently ignored.
		if (type == 1) {
			checkConnTimeoutCount(url, counter);
		} else if (type == 2) {
			checkReadTimeoutCount(url, counter);
		}
	}
	
	/**
	 * 
	 * 销毁
	 * 
	 */
	public void destroy() {
		logger.info("统计超时连接处理模块销毁开始......");
		// shutdownNow interrupts the checker loop's take(), so it sees this flag and ends.
		stopReadTimeoutStat = true;
		connTimeoutQueue.clear();
		readTimeoutStatusMap.clear();
		readTimeoutTestObjQueue.clear();
		counterService.shutdownNow();
		logger.info("统计超时连接统处理模块销毁结束");
	}
	
	/**
	 * 
	 * 重新加载
	 * 
	 */
	public void reload() {
		logger.info("重新加载超时计数统计模块");
		connTimeoutQueue.clear();
		readTimeoutStatusMap.clear();
		readTimeoutTestObjQueue.clear();
		// Statuses are wiped here, so every URL reads as 1 again on its next lookup, and the delay
		// queue is re-seeded under the same mode checks as init.
		initReadTimeoutTestObj();
	}
	
	/**
	 * 
	 * 初始化读取超时测试实例（延迟队列实例）
	 * 
	 */
	private void initReadTimeoutTestObj() {
		// With either mode off nothing is seeded, and the checker loop blocks on an empty queue.
		if ((!SystemDecoupling.isDeouplingStatus()) || (!SystemDecoupling.isCounterStatus())) {
			return;
		}
		for (ConnectionConfig config : ConnectionConfigUtils.getConfigs()) {
			// Only non-jdbc configs are tracked, compared case-insensitively.
			if (!(StringUtils.equalsIgnoreCase(config.getType(), "jdbc"))) {
				readTimeoutTestObjQueue.put(new DelayItem(config.getUrl(), DecouplingConfigUtils.CHECK_TIMEOUT_PERIOD));
			}
		}
	}
	
	/**
	 * 
	 * 定时清除超时计数
	 * 
	 */
	private void clearConnTimeoutCounter() {
		if ((!SystemDecoupling.isDeouplingStatus()) || (!SystemDecoupling.isCounterStatus())) {
			return;
		}
		try {
			for (ConnectionConfig config : ConnectionConfigUtils.getConfigs()) {
				// Unlike the seeding step, this match is case-sensitive, so only the exact value
				// "jdbc" is skipped.
				if (StringUtils.equals(config.getType(), "jdbc")) {
					continue;
				}
				// Resetting the type-1 counter every period makes the connection threshold apply
				// per period, not per process lifetime.
				TimeoutCounterUtils.clearCounter(config.getUrl(), 1);
			}
		} catch (Exception e) {
			// Catching here keeps the fixed-rate task alive, because an exception escaping run
			// would stop all later executions.
			logger.error("清除连接超时计数定时任务异常", e);
			LogHelper.log(new LogValue.Builder(2, LogHelper.getFId(Constant.CHECK_CONNECTION_TIMEOUT_COUNTER_JOB_LOG_ID)).state((byte) 1).build());
		}
	}
	
	/**
	 * 
	 * 连接超时计数检查
	 * 
	 * 说明：若连接超时计数超过阀值，则放入不可用超时列表中，采取相关措施
	 * 
	 * @param url
	 * 				URL
	 * @param counter
	 * 				连接超时计数值
	 */
	private void checkConnTimeoutCount(String url, int counter) {
		// Once added, a URL stays in the queue: within this class only destroy and reload clear
		// it.
		if (connTimeoutQueue.contains(url)) {
			// 已经不可用了
			logger.debug(url + "连接超时，已经存在不可用队列中");
			return;
		}
		// The test is strict: with a threshold of 5, the sixth counted timeout trips it.
		if (counter > DecouplingConfigUtils.CONNECTION_AVAILABLE_COMPARE_COUNT) {
			// 连接超时次数达到了，需要采取相关措施
			logger.debug(url + "连接超时计数超过阀值，放入不可用队列中");
			connTimeoutQueue.add(url);
			// 清空计数器
			TimeoutCounterUtils.clearCounter(url, 1);
			// 计数器，连接超时次数
			SystemMonitor.incrementCounter(url, MonitorCounterType.CONNECTION_COUNTER_TIMEOUT);
			//判断是否采集耗时机器信息;
		    collectHandle.collect(url);
		} else {
			// 连接超时次数未超过值，正常的，不用处理
			logger.debug(url + "连接超时次数未超过阀值，正常");
		}
	}
	
	/**
	 * 
	 * 检查读取超时计数
	 * 
	 * 说明：对读取超时资源进行了相关处理，采用DelayQueue进行接口恢复测试
	 * 
	 * @param url
	 * 				URL
	 * @param counter
	 * 				读取超时计数值
	 */
	private synchronized void checkReadTimeoutCount(String url, int counter) {
		// A URL seen for the first time is registered as 1 by this lookup.
		int status = getStatusByURL(url);
		if (status == 1 && counter > DecouplingConfigUtils.CONNECTION_AVAILABLE_COMPARE_COUNT) {
			// 接口变成不可用状态了
			logger.info(url + "读取计数超过阀值，接口被切断（由可用变成不可用状态）");
			readTimeoutStatusMap.put(url, 3);
			waitAndTryRestoreNormal(url);
			// 计数器，读取超时次数
			SystemMonitor.incrementCounter(url, MonitorCounterType.READ_COUNTER_TIMEOUT);
			//判断是否采集耗时机器信息;
		    collectHandle.collect(url);
		} else if (status == 2 && counter > DecouplingConfigUtils.CONNECTION_RECOVERING_COMPARE_COUNT) {
			// 接口变成不可用状态了
			logger.info(url + "读取计数超过阀值，接口被切断（由恢复中变成不可用状态）");
			readTimeoutStatusMap.put(url, 3);
			waitAndTryRestoreNormal(url);
			// 计数器，读取超时次数
			SystemMonitor.incrementCounter(url, MonitorCounterType.READ_COUNTER_TIMEOUT);
			//判断是否采集耗时机器信息;
		    collectHandle.collect(url);
		} else if (status == 3) {
			// 在不可用状态下，不做处理，只做相关不用的资源释放
			TimeoutCounterUtils.clearCounter(url);
		}
	}
	
	/**
	 * 
	 * 检查读取接口是否恢复正常
	 * 
	 * 说明：利用DelayQueue进行检查，每次从延迟队列中取出到期的URL
	 * 		1）可用状态下，读取超时计数不大于CONNECTION_AVAILABLE_COMPARE_COUNT时，清空计数并重新放入延迟队列
	 * 		2）恢复中的状态下，读取超时计数不大于CONNECTION_RECOVERING_COMPARE_COUNT时，清空计数、变为可用状态并重新放入延迟队列
	 * 		3）其他情况只清空计数，不再放入延迟队列
	 * 
	 */
	private void checkWhetherRestoreNormal() {
		while(!stopReadTimeoutStat) {
			try {
				// Blocks until some item's delay expires.
				DelayItem<String, ?> delayItem = readTimeoutTestObjQueue.take();
				// With either mode off, the taken item is discarded without being re-queued, so
				// that URL stops being checked until it is queued again.
				if ((!SystemDecoupling.isDeouplingStatus()) || (!SystemDecoupling.isCounterStatus())) {
					continue;
				}
				String url = delayItem.getItem();
				int status = getStatusByURL(url);
				logger.debug("开始检查读取超时数量,url:" + url + ",status：" + status);
				// Example: status 1 with a count of 3 against a threshold of 5 resets the count
				// and schedules another check one period later.
				if (status == 1 && TimeoutCounterUtils.getCounter(url) <= DecouplingConfigUtils.CONNECTION_AVAILABLE_COMPARE_COUNT) {
					logger.debug(url + "接口正常，将会重新测试...");
					TimeoutCounterUtils.clearCounter(url);
					readTimeoutTestObjQueue.put(new DelayItem(url, DecouplingConfigUtils.CHECK_TIMEOUT_PERIOD));
					continue;
				}
				// A recovering URL that stays within its threshold for a full period is promoted
				// to available and keeps being checked.
				if (status == 2 && TimeoutCounterUtils.getCounter(url) <= DecouplingConfigUtils.CONNECTION_RECOVERING_COMPARE_COUNT) {
					logger.debug(url + "接口恢复正常，将会重新测试...");
					TimeoutCounterUtils.clearCounter(url);
					readTimeoutStatusMap.put(url, 1);
					readTimeoutTestObjQueue.put(new DelayItem(url, DecouplingConfigUtils.CHECK_TIMEOUT_PERIOD));
					continue;
				}
				// Any other case, such as status 3 or a count over the threshold, only resets the
				// count and does not re-queue the item.
				TimeoutCounterUtils.clearCounter(url);
			} catch (Exception e) {
				logger.error("检查读取超时数量线程异常", e);
				LogHelper.log(new LogValue.Builder(2, LogHelper.getFId(Constant.CHECK_READ_TIMEOUT_COUNTER_THREAD_LOG_ID)).state((byte) 1).build());
			}
		}
	}
	
	/**
	 * 
	 * 等待且尝试恢复正常
	 * 
	 * 说明：把资源从延迟队列中移除，等待WAIT_RECOVERY_TIME分钟后置为恢复中状态，并重新放入延迟队列
	 * 
	 * @param url
	 * 				URL
	 */
	private void waitAndTryRestoreNormal(final String url) {
		logger.info(String.format("%s在%s分钟后，尝试恢复正常...", url, DecouplingConfigUtils.WAIT_RECOVERY_TIME));
		// Drops the pending check so the loop does not evaluate the URL while it is marked
		// unavailable.
		removeDelayItemByURL(url);
		
		counterService.schedule(new Runnable() {
			@Override
			public void run() {
				logger.debug(url + "开始恢复...");
				// The counter is cleared before the status becomes 2, so the recovering period
				// starts from zero.
				TimeoutCounterUtils.clearCounter(url);
				readTimeoutStatusMap.put(url, 2);
				logger.debug(url + "放入延迟队列中，" + DecouplingConfigUtils.CHECK_TIMEOUT_PERIOD/1000 + "s后检查接口是否恢复正常？");
				readTimeoutTestObjQueue.put(new DelayItem(url, DecouplingConfigUtils.CHECK_TIMEOUT_PERIOD));
			}
		}, DecouplingConfigUtils.WAIT_RECOVERY_TIME, TimeUnit.MINUTES);
	}
	
	/**
	 * 
	 * 获取连接超时队列
	 * 
	 */
	public Queue<String> getConnTimeoutQueue() {
		// Returns the live queue, so callers see later additions and their own changes affect this
		// handler.
		return connTimeoutQueue;
	}
	
	/**
	 * 
	 * 获取读取超时状态
	 * 
	 */
	public ConcurrentMap<String, Integer> getReadTimeoutStatusMap() {
		return readTimeoutStatusMap;
	}
	
	/**
	 * 
	 * 根据URL获取状态
	 * 
	 * @param url
	 * 				URL
	 * @return
	 */
	private int getStatusByURL(String url) {
		// putIfAbsent is atomic: it returns the earlier status, or null after storing 1 for an
		// unseen URL.
		Integer status = readTimeoutStatusMap.putIfAbsent(url, 1);
		return status != null ? status : 1;
	}
	
	/**
	 * 
	 * 根据URL删除DelayItem对象
	 * 
	 * @param url
	 * 				URL
	 */
	private void removeDelayItemByURL(String url) {
		try {
			DelayItem<String, ?> removedDelayItem = null;
			// Only the first item for the URL is removed; seeding puts one item per config URL.
			for (DelayItem<String, ?> delayItem : readTimeoutTestObjQueue) {
				if (delayItem.getItem().equals(url)) {
					removedDelayItem = delayItem;
					break;
				}
			}
			if (null != removedDelayItem) {
				logger.debug("删除读取超时延迟对象：" + url);
				readTimeoutTestObjQueue.remove(removedDelayItem);
			}
		} catch (Exception e) {
			logger.error("删除读取超时延迟对象异常", e);
		}
	}
}
