/*
 * Serves a browser console for the decoupling layer: it renders a fixed set of Velocity pages,
 * returns JSON grids and a CSV download of the monitor report, and, only when mock testing is
 * switched on for one of this host's IPs, lets an operator exhaust a data source's connections,
 * drive HTTP/socket timeout counters, cut or restore connection checks, and change connection and
 * counter settings at runtime. doGet delegates to doPost, which dispatches on the path info and
 * the "method" parameter. init decides mockTestStatus once; only in mock mode does it build the
 * executor and maps and pull the connection handle's private queues by reflection, so those fields
 * stay null otherwise and every mock handler sits behind the mockTestStatus check in doPost. The
 * occupation loop, releaseDB and destroy coordinate through the per-database flags in
 * dbOpeStatusMap and the held connections in connMap.
 */
package com.hc360.b2b.decoupling.web.context;

import com.hc360.b2b.decoupling.common.Constant;
import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;
import com.hc360.b2b.decoupling.connection.handle.ConnectionQueue;
import com.hc360.b2b.decoupling.connection.handle.ConnectionQueueHandle;
import com.hc360.b2b.decoupling.connection.handle.DelayItem;
import com.hc360.b2b.decoupling.connection.handle.TimeoutCountStatHandle;
import com.hc360.b2b.decoupling.connection.support.ConnectionHelper;
import com.hc360.b2b.decoupling.connection.test.ConnectionTest;
import com.hc360.b2b.decoupling.connection.utils.ConnectionConfigUtils;
import com.hc360.b2b.decoupling.connection.utils.DBTestSQLUtils;
import com.hc360.b2b.decoupling.connection.utils.DataSourceUtils;
import com.hc360.b2b.decoupling.connection.utils.LimitInvokingUtils;
import com.hc360.b2b.decoupling.connection.utils.TimeoutCounterUtils;
import com.hc360.b2b.decoupling.core.SystemDecoupling;
import com.hc360.b2b.decoupling.monitor.SystemMonitor;
import com.hc360.b2b.decoupling.monitor.utils.MonitorCounterType;
import com.hc360.b2b.decoupling.monitor.utils.MonitorDataUtils;
import com.hc360.b2b.decoupling.utils.DecouplingConfigUtils;
import com.hc360.b2b.decoupling.utils.GenericCollectionUtils;
import com.hc360.b2b.decoupling.utils.IpUtils;
import com.hc360.b2b.decoupling.utils.JsonUtils;
import com.hc360.b2b.decoupling.utils.ReflectionUtils;
import com.hc360.b2b.decoupling.utils.ServletUtils;
import com.hc360.b2b.decoupling.utils.VelocityUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DecouplingServlet extends HttpServlet {
	
	private static final Logger logger = Logger.getLogger(DecouplingServlet.class);
	
	/**
	 * Fixed by init and never changed afterwards; when false the mock-only fields below are never
	 * created.
	 */
	private boolean mockTestStatus = false;
	
	/**
	 * Pool of 20 threads that run the connection-grabbing tasks submitted by occupationConn.
	 */
	private ExecutorService executor;
	
	/**
	 * Template variables shared by every page; renderPage copies it per request, so a request's
	 * theme override never leaks into later requests.
	 */
	private Map<String,Object> baseContextMap;
	
	/**
	 * Per data source name, true while an occupationConn loop for it should keep taking
	 * connections; releaseDB and destroy set it to false to end that loop.
	 */
	private Map<String,Boolean> dbOpeStatusMap;
	
	/**
	 * Connections taken by occupation tasks, keyed by data source name, kept so
	 * closeConnectionByDb can close them on release or shutdown.
	 */
	private ConcurrentMap<String,Queue<Connection>> connMap;
	
	private ConnectionQueue connHandle;
	
	private TimeoutCountStatHandle counterHandle;
	
	/**
	 * 普通连接队列
	 */
	private DelayQueue<DelayItem<ConnectionTest,ConnectionConfig>> normalQueue;
	
	/**
	 * 连接超时队列
	 */
	private DelayQueue<DelayItem<ConnectionTest,ConnectionConfig>> timeoutQueue;
	
	/**
	 * 正常连接集合
	 */
	private ConcurrentMap<String,ConnectionConfig> normalMap;
	
	/**
	 * Whitelist of template file names renderPage may render.
	 */
	private List<String> templates;
	
	@Override
	public void init() throws ServletException {
		
		logger.info("开始初始化DecouplingServlet......");
		
		baseContextMap = new HashMap<String,Object>();
		// Decided before anything below reads it, since it chooses which fields get built.
		mockTestStatus = getStatusFromConfig();
		templates = Arrays.asList("index.vm","report.vm","db-mock.vm","http-mock.vm","introduction.vm");
		
		if(mockTestStatus) {
			executor = Executors.newFixedThreadPool(20);
			dbOpeStatusMap = new ConcurrentHashMap<String,Boolean>();
			connMap = GenericCollectionUtils.newConcurrentHashMap();
			connHandle = ConnectionQueueHandle.getInstance();
			counterHandle = TimeoutCountStatHandle.getInstance();
			// These casts read the handle's own private queue and map objects, so removals made
			// here change what the handle itself sees.
			normalQueue = (DelayQueue<DelayItem<ConnectionTest,ConnectionConfig>>)ReflectionUtils.getFieldValue(connHandle, "normalQueue");
			timeoutQueue = (DelayQueue<DelayItem<ConnectionTest,ConnectionConfig>>)ReflectionUtils.getFieldValue(connHandle, "timeoutQueue");
			normalMap = (ConcurrentMap<String,ConnectionConfig>)ReflectionUtils.getFieldValue(connHandle,"normalMap");
		}
		// For example, a context path of "/app" gives "/app/decoupling" as the base URL for the
		// pages.
		baseContextMap.put("ctx", getServletContext().getContextPath() + "/decoupling");
		baseContextMap.put("mockTestStatus", mockTestStatus);
		baseContextMap.put("theme", Constant.DEFAULT_JQUERY_EASYUI_THEME);
		baseContextMap.put("easyuiStylePrefix",Constant.JQUERY_EASYUI_STYLE_PREFIX);
		baseContextMap.put("projectName", SystemDecoupling.getProjectName());
		
		logger.info("DecouplingServlet初始化完成");
	}
	
	@Override
	public void destroy() {
		try {
			logger.info("开始销毁DecouplingServlet......");
			// Outside mock mode the maps and executor are null and nothing was started.
			if(!mockTestStatus) {
				return;
			}
			
			// Clearing every flag makes each running occupationConn loop break at its next check.
			for(String url : dbOpeStatusMap.keySet()) {
				dbOpeStatusMap.put(url, false);
			}
			
			// The pause is longer than the 1000 ms each loop waits on a future, so the loops have
			// time to see the cleared flag before their connections are closed.
			Thread.sleep(2000);
			
			for(String url : connMap.keySet()) {
				closeConnectionByDb(url);
			}
			// shutdown lets tasks already running finish; it does not interrupt them.
			executor.shutdown();
			
			logger.info("销毁DecouplingServlet完成");
		}catch(Exception e) {
			logger.error("销毁DecouplingServlet失败",e);
		}
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		String pageInfo = request.getPathInfo();
		String method = request.getParameter("method");

		try {
			
			logger.debug("page--------------------" + pageInfo);
			logger.debug("method----------------------" + method);
			
			// A page request is a path ending in ".html" with no method parameter.
			if(StringUtils.endsWith(pageInfo, ".html") && StringUtils.isBlank(method)) {
				renderPage(request,response);
				return;
			}
			
			// Report methods work in both modes; everything after the mockTestStatus check needs
			// mock mode.
			if(StringUtils.equals(method, "getReportDataGrid"))  {// 系统解耦运行报表
				
				getReportDataGrid(response);
				return;
				
			} else if(StringUtils.equals(method, "downloadReort"))  {// 下载系统解耦运行报表
				
				downloadReort(response);
				return;
				
			}
			
			// In normal mode an unknown or mock-only method gets an empty response.
			if(!mockTestStatus) {
				return;
			}
			
			if(StringUtils.equals(method, "getDbDateGrid"))  {// 数据库连接管理
				
				getDbDateGrid(response);
				return;
				
			} else if(StringUtils.equals(method, "occupationDB"))  { // 占用DB
				
				occupationDB(request,response);
				return;
				
			} else if(StringUtils.equals(method, "releaseDB")) { // 释放DB
				
				releaseDB(request,response);
				return;
				
			} else if(StringUtils.equals(method, "getHttpDateGrid")) { // HTTP连接管理
				
				getHttpDateGrid(response);
				return;
				
			} else if(StringUtils.equals(method, "mockHttpTest")) { // 模拟HTTP测试
				
				mockHttpTest(request,response);
				return;
				
			} else if(StringUtils.equals(method, "getConnParams")) { // 获取连接参数内容
				
				// Falls to the end of the if-chain, which has the same effect as returning.
				getConnParams(request,response);
				
			} else if(StringUtils.equals(method, "modifyConnParams")) { // 更新连接参数
				
				modifyConnParams(request,response);
				return;
				
			} else if(StringUtils.equals(method, "getCounterStrategyParams")) { // 获取计数器策略参数内容
				
				getCounterStrategyParams(request,response);
				
			} else if(StringUtils.equals(method, "modifyCounterStrategyParams")) { // 更新计数器策略参数
				
				modifyCounterStrategyParams(request,response);
				return;
				
			}
		}catch(Exception e) {
			logger.error("invoke DecouplingServlet " + method + " method exception",e);
			// Renderers may already have written output; an error status can only be sent if
			// nothing has been committed yet.
			if(!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req,resp);
	}
	
	@SuppressWarnings("unchecked")
	private void getReportDataGrid(HttpServletResponse response) {
		
		List<Map<String,String>> rowList = MonitorDataUtils.getMonitorData();
		
		for(Map<String,String> rowMap : rowList) {
			// Each row's status is "1" if the URL validates now and "0" if validation throws.
			rowMap.put("status", getConnectionStatus(rowMap.get("url")));
		}
		
		Map<String,String> totalMap = MonitorDataUtils.getMonitorTotalData(rowList);
		// The total row becomes the grid footer: it gets the label "Total:" in the type column
		// instead of a URL.
		totalMap.remove("url");
		totalMap.put("type", "Total:");
		
		Map<Object,Object> result = new HashMap<Object,Object>();
		result.put("total", (long)rowList.size());
		result.put("rows", rowList);
		result.put("footer", GenericCollectionUtils.newArrayList(totalMap));
		// Keeps the trimmed title up to "system"; for "Daily system report" the title becomes
		// "Daily ".
		result.put("title",StringUtils.substringBefore(MonitorDataUtils.getReportTitle().trim(), "system"));
		
		ServletUtils.renderJson(response, JsonUtils.map2json(result));
	}
	
	private void downloadReort(HttpServletResponse response) {
		
		PrintWriter writer = null;
		
		try {
			// Here the title is cut before " system" without trimming, so "Daily system report"
			// gives the file name "Daily.csv".
			String fileName = StringUtils.substringBefore(MonitorDataUtils.getReportTitle(), " system") + ".csv";
			String downloadData = MonitorDataUtils.getDownloadReportData();
			
			// Clears anything already buffered so only the download headers and CSV body are sent.
			response.reset();
			// The length is taken from the GBK bytes, matching the charset the writer uses once
			// the content type below is set; getWriter must come after that call for the writer to
			// use GBK.
			ServletUtils.setFileDownloadHeader(response,fileName,downloadData.getBytes(Constant.CHARTSET_GBK).length);
			response.setContentType("application/OCTET-STREAM;charset=GBK");
			
			writer = response.getWriter();
			writer.write(downloadData);
			writer.flush();
		}catch(Exception e) {
			
			logger.error("下载系统解耦运行报表异常",e);
			
		}finally {
			if(writer != null) {
				writer.close();
			}
		}
	}
	
	/**
	 * 取出“数据库连接管理”表单数据
	 * @param response
	 */
	@SuppressWarnings("unchecked")
	private void getDbDateGrid(HttpServletResponse response) {
		
		List<Map<String,String>> rowList = GenericCollectionUtils.newArrayList();
		
		for(ConnectionConfig config : ConnectionConfigUtils.getConfigsByType("jdbc")) {
			
			Map<String,String> rowMap = new LinkedHashMap<String,String>();
			
			rowMap.put("url", config.getUrl());
			rowMap.put("type", config.getType());
			rowMap.put("status", getConnectionStatus(config.getUrl()));
			// Fixed values for each row; they do not come from any connection state.
			rowMap.put("zhanyong", "0");
			rowMap.put("shifang","1");
			
			rowList.add(rowMap);
		}
		
		Map<Object,Object> result = new HashMap<Object,Object>();
		result.put("total", (long)rowList.size());
		result.put("rows", rowList);
		
		ServletUtils.renderJson(response, JsonUtils.map2json(result));
	}
	
	/**
	 * 占用DB中所有连接
	 * @param request
	 * @param response
	 */
	private void occupationDB(HttpServletRequest request, HttpServletResponse response) {
		
		String db = request.getParameter("db");
		
		if(StringUtils.isBlank(db)) {
			ServletUtils.renderText(response, "请配置所需要操作的数据库");
			return;
		}
		
		// A second occupation request for a database already being held is refused.
		if(dbOpeStatusMap.containsKey(db) && dbOpeStatusMap.get(db)) {
			ServletUtils.renderText(response, db + "所有连接已经被占用");
			return;
		}
		
		logger.info("开始占用" + db + "库的连接......");
		// Set before the loop starts, because occupationConn stops as soon as it reads false.
		dbOpeStatusMap.put(db, true);
		
		// occupationConn keeps running in this request thread until the flag is cleared or the
		// data source is missing, and it writes no response.
		occupationConn(db);
	}
	
	/**
	 * 释放DB中所有连接
	 * @param request
	 * @param response
	 */
	private void releaseDB(HttpServletRequest request, HttpServletResponse response) throws InterruptedException {
		
		String db = request.getParameter("db");
		
		if(StringUtils.isBlank(db)) {
			ServletUtils.renderText(response, "请配置所需要操作的数据库");
			return;
		}
		
		// A database that was never occupied gets an empty response.
		if(dbOpeStatusMap.get(db) == null) {
			return;
		}
		
		if(!dbOpeStatusMap.get(db)) {
			logger.debug(db + "库的连接已经释放");
			ServletUtils.renderText(response, db + "库的连接已经释放");
			return;
		}
		
		logger.info("开始释放" + db + "库的连接......");
		dbOpeStatusMap.put(db, false);
		
		// Same pause as in destroy, so the occupation loop sees the cleared flag before its
		// connections are closed.
		Thread.sleep(2000);
		
		closeConnectionByDb(db);
		
		ServletUtils.renderText(response,db+"数据库即将恢复正常");
	}
	
	/**
	 * 取出“HTTP接口管理”表单数据
	 * @param response
	 */
	@SuppressWarnings("unchecked")
	private void getHttpDateGrid(HttpServletResponse response) {
		
		List<Map<String,String>> rowList = GenericCollectionUtils.newArrayList();
		
		// Rows cover socket, http and webservice configurations.
		for(ConnectionConfig config : ConnectionConfigUtils.getConfigsByType("socket","http","webservice")) {
			
			Map<String,String> rowMap = new LinkedHashMap<String,String>();
			
			rowMap.put("url", config.getUrl());
			rowMap.put("type", config.getType());
			// Adds "status" and "description" from the mock-test state of this URL.
			rowMap.putAll(getHttpMockTestStatus(config.getUrl()));
			// Fixed values for each row; they do not come from the counters.
			rowMap.put("connTimeoutCounter", "1");
			rowMap.put("readTimeoutCounter","2");
			rowMap.put("connTimeout", "3");
			rowMap.put("runningMsg", "1");
			
			rowList.add(rowMap);
		}
		
		Map<Object,Object> result = new HashMap<Object,Object>();
		result.put("total", (long)rowList.size());
		result.put("rows", rowList);
		
		ServletUtils.renderJson(response, JsonUtils.map2json(result));
	}
	
	/**
	 * 触发HTTP接口测试
	 * @param request
	 * @param response
	 */
	private void mockHttpTest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String url = request.getParameter("url");
		String type = request.getParameter("type");
		
		ConnectionConfig config = ConnectionConfigUtils.getConfigByURL(url);
		
		logger.debug("url:" + url + ",type:"+type);
		
		// Type "1" raises the connection-timeout counter without pausing until the counter handle
		// lists the URL in its connection-timeout queue, then reports the delay in seconds, e.g. a
		// normalDelay of 30000 ms shows as 30 s.
		if(StringUtils.equals(type, "1")) {
			
			while(true) {
				if(counterHandle.getConnTimeoutQueue().contains(url)) {
					
					ServletUtils.renderText(response, url + "<br>连接超时计数已超过阀值,最晚" + (config.getNormalDelay()/1000) + "s后尝试恢复...");
					return;
				}
				
				TimeoutCounterUtils.incrementCounter(url, 1);
			}
			
		} else if(StringUtils.equals(type, "2")) {
			
			// Type "2" does the same for the read-timeout counter, stopping once the URL's
			// read-timeout status reaches 3.
			Integer status = null;
			
			while(true) {
				
				status = counterHandle.getReadTimeoutStatusMap().get(url);
				if(status != null && status == 3) {
					ServletUtils.renderText(response, url + "<br>读取超时计数已超过阀值,"+DecouplingConfigUtils.WAIT_RECOVERY_TIME+"分钟后尝试恢复...");
					return;
				}
				
				TimeoutCounterUtils.incrementCounter(url, 2);
			}
			
		} else if(StringUtils.equals(type, "3")) {
			
			// Type "3" cuts the URL by removing its pending test item from whichever delay queue
			// holds it and dropping it from normalMap; only a remove that returns true counts,
			// because the handle may take the item first.
			DelayItem<ConnectionTest,ConnectionConfig> delayItem1 = null;
			DelayItem<ConnectionTest,ConnectionConfig> delayItem2 = null;
			
			while(true) {
				delayItem1 = getDelayItem(normalQueue,url);
				if(delayItem1 != null && normalQueue.remove(delayItem1)) {
					normalMap.remove(url);
					ServletUtils.renderText(response, url + "被切断");
					return;
				}
				
				delayItem2 = getDelayItem(timeoutQueue,url);
				if(delayItem2 != null && timeoutQueue.remove(delayItem2)) {
					normalMap.remove(url);
					ServletUtils.renderText(response, url + "被切断");
					return;
				}
				
				// Absent from the map and both queues means the URL was already cut; otherwise
				// wait a second and look again.
				if(!normalMap.containsKey(url) && delayItem1 == null && delayItem2 == null) {
					ServletUtils.renderText(response, url + "已经被切断");
					return;
				}
				
				Thread.sleep(1000);
			}
		} else if(StringUtils.equals(type, "4")) {
			
			// Type "4" re-queues a connection test only when the URL is fully cut; in any other
			// state nothing is written.
			if(!normalMap.containsKey(url) && getDelayItem(normalQueue,url) == null && getDelayItem(timeoutQueue,url) == null) {
			
				connHandle.putConnectionTestToQueue(ConnectionConfigUtils.getConfigByURL(url));
				
				ServletUtils.renderText(response, url + "即将恢复正常...");
				
			}
		}
	}
	
	/**
	 * 获取连接参数内容
	 * @param request
	 * @param response
	 */
	private void getConnParams(HttpServletRequest request, HttpServletResponse response) {
		
		// "types" is a comma-separated list; the requested "fields" of the first matching config
		// are serialized, or those of a new default config when none match.
		List<ConnectionConfig> configs = ConnectionConfigUtils.getConfigsByType(StringUtils.split(request.getParameter("types"),","));
		
		ConnectionConfig config = !CollectionUtils.isEmpty(configs)?configs.get(0) : new ConnectionConfig();
		
		ServletUtils.renderJson(response, JsonUtils.bean2json(config,StringUtils.split(request.getParameter("fields"),",")));
	}
	
	/**
	 * 更新连接参数
	 * @param request
	 * @param response
	 */
	private void modifyConnParams(HttpServletRequest request, HttpServletResponse response) {
		
		// Every config of the given types gets the same six values; a missing or non-numeric
		// parameter throws part way, leaving earlier configs already changed, and doPost answers
		// 500.
		for(ConnectionConfig config : ConnectionConfigUtils.getConfigsByType(StringUtils.split(request.getParameter("types"),","))) {
			config.setTimeout(Integer.parseInt(request.getParameter("timeout")));
			config.setReadTimeout(Integer.parseInt(request.getParameter("readTimeout")));
			config.setNormalDelay(Integer.parseInt(request.getParameter("normalDelay")));
			config.setAnomalyDelay(Integer.parseInt(request.getParameter("anomalyDelay")));
			config.setRetryCount(Integer.parseInt(request.getParameter("retryCount")));
			config.setRetryDelay(Integer.parseInt(request.getParameter("retryDelay")));
			
			logger.debug(config);
		}
		
		ServletUtils.renderText(response, "true");
	}
	
	/**
	 * 获取计数器策略参数内容
	 * @param request
	 * @param response
	 */
	private void getCounterStrategyParams(HttpServletRequest request, HttpServletResponse response) {
		
		// The percentage is stored as text such as "80%", so it is cut at "%" and parsed to 80 for
		// the form.
		ServletUtils.renderJson(response, JsonUtils.map2json(GenericCollectionUtils.newHashMap(
				new String[]{"check_timeout_period","connection_available_compare_count",
							 "wait_recovery_time","connection_recovery_percentage"},
			    new Integer[]{DecouplingConfigUtils.CHECK_TIMEOUT_PERIOD,
							  DecouplingConfigUtils.CONNECTION_AVAILABLE_COMPARE_COUNT,
							  DecouplingConfigUtils.WAIT_RECOVERY_TIME,
							  Integer.parseInt(StringUtils.substringBefore(DecouplingConfigUtils.CONNECTION_RECOVERY_PERCENTAGE, "%"))})));
	}
	
	/**
	 * 更新计数器策略参数
	 * @param request
	 * @param response
	 */
	private void modifyCounterStrategyParams(HttpServletRequest request, HttpServletResponse response) {
		
		// These are static settings, so the change applies to every user of them at once.
		DecouplingConfigUtils.CHECK_TIMEOUT_PERIOD = Integer.parseInt(request.getParameter("check_timeout_period"));
		DecouplingConfigUtils.CONNECTION_AVAILABLE_COMPARE_COUNT = Integer.parseInt(request.getParameter("connection_available_compare_count"));
		DecouplingConfigUtils.WAIT_RECOVERY_TIME = Integer.parseInt(request.getParameter("wait_recovery_time"));
		
		int recovery_value = Integer.parseInt(request.getParameter("connection_recovery_percentage"));
		DecouplingConfigUtils.CONNECTION_RECOVERY_PERCENTAGE = recovery_value + "%";
		// Uses the count just set above, so this must stay after it; with 75% and a count of 10,
		// 0.75 × 10 = 7.5 rounds to 8.
		DecouplingConfigUtils.CONNECTION_RECOVERING_COMPARE_COUNT = Math.round((Float.valueOf(recovery_value)/ 100) * DecouplingConfigUtils.CONNECTION_AVAILABLE_COMPARE_COUNT);
			
		ServletUtils.renderText(response, "true");
	}
	
	/**
	 * 消耗连接
	 * @param db
	 */
	private void occupationConn(final String db) {
		
		// The parameter is a data source name, the same key used in dbOpeStatusMap and connMap.
		final DataSource dataSource = DataSourceUtils.getDataSourceByName(db);
		if(dataSource == null) {
			logger.error(db+"数据源为空，可能数据源初始化失败");
			return;
		}
		
		Future<Connection> future = null;
		Connection conn = null;
		
		while(true) {
			try {
				// The flag was set before this method was called, so get never returns null here.
				if(!dbOpeStatusMap.get(db)) {
					break;
				}
				
				// One task per pass, each taking one more connection from the data source and
				// never returning it, until the pool is drained.
				future = executor.submit(new Callable<Connection>() {
					@Override
					public Connection call() throws Exception {
						Connection connTemp = dataSource.getConnection();
						logger.warn("------ connection class:" + connTemp.getClass().getName() + "@" + connTemp.hashCode() + " ------");
						// Held here, so one that comes after the wait is given up is still closed on release.
						putConnectionToMap(db, connTemp);
						return connTemp;
					}
				});
				
				// When the pool is exhausted getConnection blocks and this wait ends with a
				// timeout, which goes to the catch below.
				conn = future.get(1000, TimeUnit.MILLISECONDS);
				if(conn != null) {
					// The test query runs on the held connection; its result is not used and the
					// connection stays open.
					testQuery(conn,DBTestSQLUtils.getTestSQL(db,dataSource));
				}
			} catch (Exception e) {
				if(future != null) {
					// Interrupts the task blocked in getConnection, then active detection is run
					// on the database.
					future.cancel(true);
				}
				logger.error(String.format("Exception class: %s,message:%s,DB:%s",e.getClass().getName(),e.getMessage(),db));
				ConnectionHelper.activeDetection(db);
			}
		}
	}
	
	/**
	 * Returns true once the query executes and false if it fails; because the finally block
	 * returns, a failure to close the statement also yields false after a successful query.
	 */
	private boolean testQuery(Connection conn,String testSql) {
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(testSql);
			stmt.executeQuery();
			return true;
		}catch(Exception e) {
			logger.error("数据库探测失败",e);
			return false;
		}finally {
			try {
				if(stmt != null) {
					stmt.close();
				}
			}catch(Exception e) {
				logger.error("PreparedStatement失败",e);
				return false;
			}
		}
	}
	
	private static boolean getStatusFromConfig() {
		
		// The first non-default local IP with a key of MOCK_TEST_PREFIX plus that IP decides the
		// mode; if none has such a key, mock testing is off.
		for(String ip : IpUtils.getIpList()) {
			if(StringUtils.equals(ip, Constant.DEFAULT_IP_ADDRESS)) {
				continue;
			}
			
			String key = Constant.MOCK_TEST_PREFIX + ip;
			if(DecouplingConfigUtils.getConfig().containsKey(key)) {
				return DecouplingConfigUtils.getConfig().getBoolean(key);
			}
		}
		
		return false;
	}
	
	private String getConnectionStatus(String url) {
		
		try {
			// validateConnection signals failure by throwing, which maps to "0".
			ConnectionHelper.validateConnection(url);
			return "1";
		}catch(Exception e) {
			return "0";
		}
	}
	
	private Map<String,String> getHttpMockTestStatus(String url) {
		
		// Checks run in this order and the first match wins: no normalMap entry,
		// connection-timeout queue, read-timeout status 3, then status 2; each "0" result also
		// increments the monitor's connection-validation counter.
		Map<String,String> statusMap = new HashMap<String,String>();
		
		ConnectionConfig config = normalMap.get(url);
		if(config == null) {
			statusMap.put("status", "0");
			statusMap.put("description", "<span style='color:red'>连接超时</span>");
			logger.error("外部验证" + url + "连接失败(连接超时)");
			SystemMonitor.incrementCounter(url,MonitorCounterType.VALIDATA_CONNECTION);
			return statusMap;
		}
		
		if(counterHandle.getConnTimeoutQueue().contains(url)) {
			statusMap.put("status", "0");
			statusMap.put("description", "<span style='color:red'>连接超时计数超过阀值</span>");
			logger.error("外部验证" + url + "连接失败(连接超时计数超过阀值)");
			SystemMonitor.incrementCounter(url,MonitorCounterType.VALIDATA_CONNECTION);
			return statusMap;
		}
		
		
		Integer status = counterHandle.getReadTimeoutStatusMap().get(url);
		if(status != null) {
			
			if(status == 3) {
				statusMap.put("status", "0");
				statusMap.put("description", "<span style='color:red'>读取超时计数超过阀值，接口被切断"+DecouplingConfigUtils.WAIT_RECOVERY_TIME+"分钟</span>");
				logger.error("外部验证" + url + "连接失败(读取超时计数超过阀值)");
				SystemMonitor.incrementCounter(url,MonitorCounterType.VALIDATA_CONNECTION);
				return statusMap;
			} else if(status == 2) {
				
				// In the status-2 recovery state LimitInvokingUtils decides whether this call is
				// blocked or let through.
				if(LimitInvokingUtils.isLimited(url)) {
					statusMap.put("status", "0");
					statusMap.put("description", "<span style='color:red'>读取超时恢复中...<br>(很不幸此次调用被拦截)</span>");
					SystemMonitor.incrementCounter(url,MonitorCounterType.VALIDATA_CONNECTION);
				} else {
					statusMap.put("status", "1");
					statusMap.put("description", "<span style='color:green'>读取超时恢复中...<br>(嘿，运气不错耶，调用通过)</span>");
				}
				return statusMap;
			}
		}
		
		statusMap.put("status", "1");
		statusMap.put("description", "<span style='color:green'>正常</span>");
		return statusMap;
	}
	
	private void closeConnectionByDb(String db) {
		Queue<Connection> conns = connMap.get(db);
		// Nothing to close if this database never had a connection held.
		if(CollectionUtils.isEmpty(conns)) {
			return;
		}
		List<Connection> tempConns = new ArrayList<Connection>();
		// Iteration over the queue is weakly consistent, so connections added while closing may be
		// missed and stay for a later call.
		for(Connection conn : conns) {
			try {
				conn.close();
				tempConns.add(conn);
			}catch(Exception e) {
				// A connection that fails to close is kept in the queue, since only the closed
				// ones are removed below.
				logger.error(e.getMessage());
			}
		}
		conns.removeAll(tempConns);
	}
	
	private void putConnectionToMap(String db,Connection conn) {
		
		// Queues are never removed from the map, so get after containsKey always finds one.
		if(connMap.containsKey(db)) {
			connMap.get(db).offer(conn);
			return;
		}
		
		Queue<Connection> connQueue = new LinkedBlockingQueue<Connection>();
		connQueue.offer(conn);
		// If another task created the queue at the same moment, this connection goes into the
		// queue that won instead.
		if(connMap.putIfAbsent(db, connQueue) != null) {
			connMap.get(db).offer(conn);
		}
	}
	
	private DelayItem<ConnectionTest,ConnectionConfig> getDelayItem(DelayQueue<DelayItem<ConnectionTest,ConnectionConfig>> delayQueue,String url) {
		
		// A DelayQueue iterator walks a copy of its contents, so an item found here may already be
		// gone; callers check the result of remove for that reason.
		for(DelayItem<ConnectionTest,ConnectionConfig> delayItem : delayQueue) {
			if(delayItem.getParam().getUrl().equals(url)) {
				return delayItem;
			}
		}
		
		return null;
	}
	
	private void renderPage(HttpServletRequest request,HttpServletResponse response) throws Exception  {
		
		// For "/sub/index.html" this gives "/sub/index.vm", then "index.vm" after the last slash.
		String template = StringUtils.removeEnd(request.getPathInfo(),".html") + ".vm";
		
		if(StringUtils.contains(template, "/")) {
			template = StringUtils.substringAfterLast(template, "/");
		}
		
		// Only names in the whitelist are rendered; any other page is logged and the response
		// stays empty.
		if(!templates.contains(template)) {
			logger.error(template+"页面模板不存在");
			return;
		}
		
		logger.debug("template: " + template);
		
		String theme = request.getParameter("theme");
		Map<String,Object> context = new HashMap<String,Object>(baseContextMap);
		// A theme parameter replaces the default theme for this request only.
		if(StringUtils.isNotBlank(theme) && !StringUtils.equals(theme, Constant.DEFAULT_JQUERY_EASYUI_THEME) ) {
			context.put("theme", theme);
		}
		
		context.put("deouplingStatus", SystemDecoupling.isDeouplingStatus());
		context.put("counterStatus", SystemDecoupling.isCounterStatus());
		// The report path is the monitor log root, then the project name, then the report file
		// name.
		context.put("reportPath", new StringBuilder(DecouplingConfigUtils.MONITOR_LOGS_ROOT_PATH)
						  .append("/")
						  .append(SystemDecoupling.getProjectName())
						  .append("/")
						  .append(Constant.MONITOR_REPORT_FULL_FILE_NAME).toString());
		
		if(StringUtils.equals(template, "report.vm")) {
			context.put("reportTitleSuffix", StringUtils.substringBefore(MonitorDataUtils.getReportTitle().trim(), "system"));
			context.put("system_running_report_period", DecouplingConfigUtils.SYSTEM_RUNNING_REPORT_PERIOD);
		} else if(StringUtils.equals(template, "http-mock.vm")) {
			
			List<ConnectionConfig> configs = ConnectionConfigUtils.getConfigsByType("http");
			ConnectionConfig config = !CollectionUtils.isEmpty(configs)?configs.get(0) : new ConnectionConfig();
			
			// normalDelay is shown in seconds, taken from the first http config or from a default
			// config when there is none.
			context.put("normalDelay",(config.getNormalDelay() / 1000));
			context.put("wait_recovery_time", DecouplingConfigUtils.WAIT_RECOVERY_TIME);
		} else if(StringUtils.equals(template, "introduction.vm")) {
			// The log path is root/project/decoupling, plus the node id when that system property
			// is set, plus ".log", e.g. node id "2" gives "decoupling2.log".
			StringBuilder logpathStringBuilder = new StringBuilder(DecouplingConfigUtils.MONITOR_LOGS_ROOT_PATH).append("/")
			.append(SystemDecoupling.getProjectName())
			.append("/")
			.append("decoupling");
			String nodeId = System.getProperty(Constant.DECOUPLING_LOGS_EXTENDS_NAME_KEY);
			if(StringUtils.isNotBlank(nodeId)) {
				logpathStringBuilder.append(nodeId);
			}
			logpathStringBuilder.append(".log");
			context.put("logPath",logpathStringBuilder.toString());
			
			String name = MonitorDataUtils.getNodeInstanceName();
			if(StringUtils.isNotBlank(name)) {
				// Shown as the last part of the local IP, an underscore and the instance name,
				// e.g. "15_n1".
				context.put("showNodeInstanceName",StringUtils.substringAfterLast(IpUtils.getLocalIP(DecouplingConfigUtils.IP_ADDRESS_PREFIX),".") + "_" + name);
			}
		}
		
		logger.debug(context);
		
		ServletUtils.renderHtml(response, 
				VelocityUtils.renderFromClass(Constant.VOLECITY_TEMPLATE_PATH + template, context));
	}
}
