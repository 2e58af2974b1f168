/*
 * Keeps a repeating health check running for each registered connection and decides whether
 * callers may use a URL. A config enters through putConnectionTestToQueue, and its test runs on
 * the HTTP pool, or on the JDBC pool for the jdbc and hbase types. A passing test stores the
 * config in normalMap and puts it back on normalQueue; a failing test drops it from normalMap and
 * puts it on timeoutQueue. Two daemon threads started by init take due items from those delay
 * queues and test them again, so each config keeps moving between the two queues.
 * validateConnection combines normalMap with the timeout statistics of TimeoutCountStatHandle, and
 * it needs init to have run first.
 */
package com.hc360.b2b.decoupling.connection.handle;

import com.hc360.b2b.decoupling.common.Constant;
import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;
import com.hc360.b2b.decoupling.connection.test.ConnectionTest;
import com.hc360.b2b.decoupling.connection.test.ConnectionTestType;
import com.hc360.b2b.decoupling.connection.utils.ConnectionConfigUtils;
import com.hc360.b2b.decoupling.connection.utils.LimitInvokingUtils;
import com.hc360.b2b.decoupling.core.SystemDecoupling;
import com.hc360.b2b.decoupling.exception.ConnectionTimeoutException;
import com.hc360.b2b.decoupling.monitor.MachineStatusCollectHandle;
import com.hc360.b2b.decoupling.monitor.SystemMonitor;
import com.hc360.b2b.decoupling.monitor.utils.MonitorCounterType;
import com.hc360.b2b.decoupling.utils.AssertUtils;
import com.hc360.mmtlogutils.monitor.LogHelper;
import com.hc360.mmtlogutils.monitor.LogValue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 连接测试相关类(单例方式)
 * 
 * 主要功能如下：
 * 1、周期监控队列中所有连接状态（http，jdbc，hbase）
 * 2、对外验证连接是否正常
 *
 */
public class ConnectionQueueHandle implements ConnectionQueue{
	
	private static final Logger logger = Logger.getLogger(ConnectionQueueHandle.class);
		
	// HTTP 处理线程组(30)
	private ExecutorService httpExecutor = Executors.newFixedThreadPool(Constant.HTTP_CONNECTION_THREAD_POOL_SIZE);
	
	// JDBC/HBase 处理线程组（20）
	private ExecutorService jdbcExecutor = Executors.newFixedThreadPool(Constant.JDBC_CONNECTION_THREAD_POOL_SIZE);
	
	// 处理正常的连接的队列
	private DelayQueue<DelayItem<ConnectionTest, ConnectionConfig>> normalQueue = new DelayQueue<DelayItem<ConnectionTest,ConnectionConfig>>();
	
	// 处理异常的连接的队列
	private DelayQueue<DelayItem<ConnectionTest, ConnectionConfig>> timeoutQueue = new DelayQueue<DelayItem<ConnectionTest,ConnectionConfig>>();

	// 监控正常连接线程
	private Thread checkNomalConnectionThread;
	
	// 监控异常连接线程
	private Thread checkTimeoutConnectionThread;
	
	// 用于判断是否关闭服务
	private volatile boolean stopRequested = false;
	
	// 用于存放正常连接的容器
	private ConcurrentMap<String, ConnectionConfig> normalMap = new ConcurrentHashMap<String, ConnectionConfig>();
	
	/**
	 * Its connection-timeout queue and read-timeout status map let validateConnection reject a URL
	 * even while that URL is still in normalMap.
	 */
	private TimeoutCountStatHandle countStatInstance = TimeoutCountStatHandle.getInstance();
	
	/**
	 * Created eagerly when the class loads, so every getInstance call returns this same object.
	 */
	private static ConnectionQueue connectionHandle = new ConnectionQueueHandle();
	
	/**
	 * Guards against starting the loop threads twice and is read by validateConnection and
	 * isValidConnection to refuse calls before init.
	 */
	private boolean initialized = false;
	
	private ConnectionQueueHandle(){
		
	}
	
	public static ConnectionQueue getInstance(){
		return connectionHandle;
	}
	
	@Override
	public synchronized void init(){
		logger.info("连接测试处理线程启动中...");
		if(!initialized){
			checkNomalConnectionThread = new Thread(new Runnable(){
				public void run() {	
					checkNomalConnection();
				}
				});
			// Daemon threads do not keep the JVM alive if destroy is never called.
			checkNomalConnectionThread.setDaemon(true);
			checkNomalConnectionThread.setName("checkNomalConnection Daemon");
			checkNomalConnectionThread.start();
			
			checkTimeoutConnectionThread = new Thread(new Runnable(){
				public void run() {	
					checkTimeoutConnection();
				}
				});
			checkTimeoutConnectionThread.setDaemon(true);
			checkTimeoutConnectionThread.setName("checkTimeoutConnection Daemon");
			checkTimeoutConnectionThread.start();

			initialized = true;	
		}
		logger.info("连接测试处理线程启动完成");
	}
	
	/**
	 * 监控正常连接线程运行逻辑
	 */
	private void checkNomalConnection(){
		// take() blocks until an item's delay has expired; destroy interrupts the thread, the
		// InterruptedException is caught below, and the loop then sees stopRequested and ends.
		while (!stopRequested) {
			try {
				DelayItem<ConnectionTest, ConnectionConfig> delayItem = normalQueue.take();
				if (delayItem != null){
					// The test only starts here and runs on a pool thread, so this loop moves
					// straight on to the next due item.
					testConnection(delayItem.getItem(), delayItem.getParam());
				}
			} catch (Exception e) {
				logger.error("处理正常连接队列线程异常", e);
				LogHelper.log(new LogValue.Builder(2, LogHelper.getFId(Constant.CHECK_NORMAL_CONNECTION_THREAD_LOG_ID)).state((byte) 1).build());
			}
		}
	}
	
	/**
	 * 监控异常连接线程运行逻辑
	 */
	private void checkTimeoutConnection(){
		while (!stopRequested) {
			try {
				DelayItem<ConnectionTest, ConnectionConfig> delayItem = timeoutQueue.take();
				if (delayItem != null){
					testConnection(delayItem.getItem(), delayItem.getParam());
				}
			} catch (Exception e) {
				logger.error("处理异常连接队列线程异常", e);
				LogHelper.log(new LogValue.Builder(2, LogHelper.getFId(Constant.CHECK_TIMEOUT_CONNECTION_THREAD_LOG_ID)).state((byte) 1).build());
			}
		}
	}
	
	/**
	 * 连接测试方法
	 * 
	 * @param test
	 * 连接测试接口实现对象
	 * 
	 * @param config
	 * 连接对象
	 */
	private void testConnection(final ConnectionTest test, final ConnectionConfig config){
		// When decoupling is off, nothing is queued again, so an item just taken from a queue
		// stops being rechecked.
		if(!SystemDecoupling.isDeouplingStatus()){
			return;
		}
		
		Runnable command = new Runnable() {
			public void run() {
				// The same config object is changed and queued again, so its delay time and its
				// normalMap entry always reflect the latest result.
				if(test.isConnected(config)){
					logger.debug(config.getValidConfig().getUrl() + "，连接正常，放入正常队列中");
					// The normal delay is set before the config is wrapped into the new DelayItem
					// for normalQueue.
					config.setDelaytime(config.getNormalDelay());
					normalMap.put(config.getUrl(), config);
					normalQueue.put(new DelayItem<ConnectionTest, ConnectionConfig>(test, config));
					// A successful connect clears the URL from the connection-timeout set that
					// validateConnection checks.
					countStatInstance.getConnTimeoutQueue().remove(config.getUrl());
				}else{
					logger.error(config.getUrl() + "，连接超时，放入超时队列中");
					LogHelper.log(new LogValue.Builder(2, LogHelper.getFId(config.getUrl())).state((byte) 1).build());
					// The anomaly delay replaces the normal one before the config is queued on
					// timeoutQueue.
					config.setDelaytime(config.getAnomalyDelay());
					normalMap.remove(config.getUrl());
					timeoutQueue.put(new DelayItem<ConnectionTest, ConnectionConfig>(test, config));
					SystemMonitor.incrementCounter(config.getUrl(),MonitorCounterType.CONNECTION_TIMEOUT);
					MachineStatusCollectHandle.getInstance().collect(config);
				}
			}};
		// Any type other than hbase or jdbc, including a null type, goes to the HTTP pool.
		if(StringUtils.equals(config.getType(), "hbase") || StringUtils.equals(config.getType(), "jdbc")){
			jdbcExecutor.execute(command);
		}else{
			httpExecutor.execute(command);
		}

		
	}
	/**
	 * 放入队列对外验证接口
	 * 
	 * @param config
	 * 连接对象
	 * 
	 */
	@Override
	public void putConnectionTestToQueue(ConnectionConfig config){
		AssertUtils.notNull(config, "连接对象不能为空");
		AssertUtils.hasText(config.getType(), "连接测试类型不能为空");
		
		logger.info(config.getUrl() + " 放入队列中进行测试");
		
		// The upper-cased type must match a ConnectionTestType constant, or Enum.valueOf throws
		// IllegalArgumentException.
		testConnection(Enum.valueOf(ConnectionTestType.class, config.getUpperCaseType()).getConnectionTest(), config);
	}	
	
	/**
	 * 验证此链接是否正常
	 * 
	 */
	@Override
	public ConnectionConfig validateConnection(String url) {
		AssertUtils.hasText(url);
		
		if(!initialized){
			throw new IllegalStateException("请在web.xml中配置TimeoutListener监听");
		}
		
		// A URL missing from normalMap has either never passed a test or failed its latest one.
		ConnectionConfig config = normalMap.get(url);		
		
		if(config==null){
			config = ConnectionConfigUtils.getConfigByURL(url);

			if(config==null){
				logger.warn("请在" + ConnectionConfigUtils.getFileName() + "文件中配置此URL：" + url);
				return null;
			}

			// With decoupling off, a configured URL is returned even though it is not in
			// normalMap.
			if(!SystemDecoupling.isDeouplingStatus()){
				return config;
			}
			
			writeValidateConnectionFailLog(url, "外部验证"+url+"连接失败(连接超时)");
			SystemMonitor.incrementCounter(url,MonitorCounterType.VALIDATA_CONNECTION);
			throw new ConnectionTimeoutException(url);
		}else{
			// Database connections are judged only by the periodic test; the HTTP timeout counters
			// below are skipped.
			if(StringUtils.equals(config.getType(), "jdbc") || StringUtils.equals(config.getType(), "hbase")){
				return config;
			}
			
			if(!SystemDecoupling.isCounterStatus()){
				return config;
			}
			// The URL stays in this set until the next successful periodic test removes it.
			if(countStatInstance.getConnTimeoutQueue().contains(url)){
				writeValidateConnectionFailLog(url, "外部验证"+url+"连接失败(连接超时计数超过阀值)");
				SystemMonitor.incrementCounter(url,MonitorCounterType.VALIDATA_CONNECTION);
				throw new ConnectionTimeoutException(url);
			}
			
			Integer status = countStatInstance.getReadTimeoutStatusMap().get(url);
			if(status!=null){
				// A read-timeout status of 3 always rejects the call; a status of 2 rejects it
				// only when LimitInvokingUtils reports the URL as limited; any other value lets it
				// through.
				if(status==3){
					writeValidateConnectionFailLog(url, "外部验证"+url+"连接失败(读取超时计数超过阀值)");
					SystemMonitor.incrementCounter(url,MonitorCounterType.VALIDATA_CONNECTION);
					throw new ConnectionTimeoutException(url);
				}else if(status==2 && LimitInvokingUtils.isLimited(url)){
					writeValidateConnectionFailLog(url, "外部验证"+url+"连接失败(读取超时计数超过阀值)");
					SystemMonitor.incrementCounter(url,MonitorCounterType.VALIDATA_CONNECTION);
					throw new ConnectionTimeoutException(url);
				}
			}
		}
		return config;
	}
	
	/**
	 * 对外部系统发送主动探测信号
	 * 
	 * @param url
	 * 连接URL 
	 *            
	 */
	@Override
	public void activeDetection(String url) {
		DelayItem<ConnectionTest, ConnectionConfig> delayItem = getDelayItemByURL(url);
		if(delayItem != null){
			// Proceeds only if this call removed the item, so a loop thread that took it at the
			// same moment does not cause a second test for the same config.
			if(normalQueue.remove(delayItem)){
				logger.info("外部开始主动探测：" + url);
				testConnection(delayItem.getItem(), delayItem.getParam());
			}
		}
	}
	
	/**
	 * 获取验证连接
	 * 
	 * @return
	 * 正常连接
	 * 
	 */
	@Override
	public Map<String, ConnectionConfig> getValidConnection() {
		// Returns a fresh map whose values come from getValidConfig().convert(), not the live
		// configs held in normalMap.
		Map<String, ConnectionConfig> validMap = new HashMap<String, ConnectionConfig>();
		for(Map.Entry<String, ConnectionConfig> entity : normalMap.entrySet()){
			validMap.put(entity.getKey(), entity.getValue().getValidConfig().convert());
		}
		return validMap;
	}
	
	/**
	 * 清除所有测试对象
	 * 
	 */
	@Override
	public void removeAllTestFromQueue() {
		logger.info("开始清除队列中的测试对象...");

		logger.info("清除正常连接队列");	
		// The loop threads keep running afterwards and simply wait on the emptied queues.
		normalQueue.clear();
		
		logger.info("清除超时连接队列");	
		timeoutQueue.clear();
		
		normalMap.clear();
		
		logger.info("队列中所有测试对象清除完成");	
	}
	
	/**
	 * 销毁
	 */
	@Override
	public void destroy() {
		logger.info("连接超时处理模块销毁开始......");
		
		logger.info("结束处理正常连接线程");
		
		
		logger.info("结束处理超时连接线程");
			
		
		// The loop threads check this flag once take() returns or is interrupted.
		stopRequested = true;
		// The threads exist only after init, so the interrupt is skipped if init never ran.
		if(initialized){
			checkNomalConnectionThread.interrupt();
			checkTimeoutConnectionThread.interrupt();
		}
		
		logger.info("清除正常连接队列");	
		normalQueue.clear();
	
		logger.info("清除超时连接队列");	
		timeoutQueue.clear();
		
		logger.info("结束http线程池");
		// shutdown() accepts no new tasks but lets submitted tests finish.
		httpExecutor.shutdown();
		
		logger.info("结束jdbc线程池");
		jdbcExecutor.shutdown();
		
		normalMap.clear();
		
		logger.info("连接超时处理模块销毁结束");	
	}
	
	/**
	 * 根据URL获取当前队列中的延缓对象
	 * 
	 * @param url
	 * 外部访问url
	 * 
	 * @return
	 * 根据URL获取的当前队列中的延缓对象
	 * 
	 */	
	private DelayItem<ConnectionTest, ConnectionConfig> getDelayItemByURL(String url){
		// Only connections present in normalMap are searched, and the scan stops at the first
		// queued item whose URL matches.
		if(isValidConnection(url)){	
			for(DelayItem<ConnectionTest, ConnectionConfig> delayItem : normalQueue){
				if(delayItem.getParam().getUrl().equals(url)){
					return delayItem;
				}
			}
		}
		return null;
	}
	
	/**
	 * 判断URL对应连接是否正常
	 * 
	 * @param url
	 * 外部访问url
	 * 
	 * @return
	 * 是否为正常连接
	 * 
	 */	
	private boolean isValidConnection(String url){
		if(!initialized){
			throw new IllegalStateException("请在web.xml中配置TimeoutListener监听");
		}
		
		// Throws IllegalStateException before init; after that the answer is simply whether
		// normalMap has the key.
		if(normalMap.containsKey(url))
			return true;
		return false;
	}
	
	/**
	 * 外部验证失败时处理
	 * 
	 * @param url
	 * 外部访问url
	 * 
	 * @param message
	 * 日志详细说明
	 */
	private void writeValidateConnectionFailLog(String url, String message){
		logger.error(message);
	}

}
