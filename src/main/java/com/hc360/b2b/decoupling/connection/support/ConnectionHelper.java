/*
 * Sends a request described by a ConnectionParam to whichever address the connection queue reports
 * as valid for its URL, over HTTP GET, HTTP POST or a raw socket, and returns the reply as text.
 * The public text-returning entry points funnel into the private execute; the callback variant
 * instead hands the valid config to an AbstractConnectionInvocationHandle, which does the I/O
 * itself. Before a call, getSearchParam picks the primary or the matching reserve search
 * parameter. After it, slow calls and socket timeouts add to TimeoutCounterUtils counters for the
 * URL, and other failures trigger active detection. The class holds only constant lists, and every
 * method but getValidConnection is static.
 */
package com.hc360.b2b.decoupling.connection.support;

import com.hc360.b2b.decoupling.connection.config.ConnectionConfig;
import com.hc360.b2b.decoupling.connection.handle.ConnectionQueueHandle;
import com.hc360.b2b.decoupling.connection.utils.ActiveDetectionUtils;
import com.hc360.b2b.decoupling.connection.utils.TimeoutCounterUtils;
import com.hc360.b2b.decoupling.exception.ConnectionTimeoutException;
import com.hc360.b2b.decoupling.utils.AssertUtils;
import com.hc360.b2b.decoupling.utils.GenericCollectionUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;

public class ConnectionHelper {
	
	private static final Logger logger = Logger.getLogger(ConnectionHelper.class);
	
	/**
	 * Config types the private execute accepts; a valid config of any other type is rejected
	 * before a connection is opened.
	 */
	private static final List<String> invokeTypes = GenericCollectionUtils.newArrayList("http", "socket");
	
	/**
	 * Request types accepted when http is asked for explicitly.
	 */
	private static final List<String> httpRequstTypes = GenericCollectionUtils.newArrayList("get", "post");
	
	/**
	 * 通过http或socket执行请求查询远程的信息 
	 * 推荐使用的方法，根据配置查询有效的连接，执行对应请求的操作，例如socket请求或http的get/post请求
	 * @param param
	 * @return 返回远程服务器的内容
	 * @throws Exception
	 */
	public static String execute(ConnectionParam param) throws Exception {
		// Null invoke and request types let the valid config's own type decide, and an http config
		// is then always called with GET.
		return execute(param, null, null);
	}
	
	/**
	 * 执行回调处理
	 * @param handle
	 *            回调处理类
	 * @param param
	 *            传递参数
	 */
	public static <T> T execute(AbstractConnectionInvocationHandle<T> handle,ConnectionParam param) {
		AssertUtils.hasText(param.getUrl());
		String url = param.getUrl();
		long startTime = System.currentTimeMillis();
		// The handle receives config.getValidConfig() and the param unchanged, so the handle
		// chooses the search parameter itself.
		ConnectionConfig config = validateConnection(url);
		T retValue =  handle.execute(config.getValidConfig(), param);
		// This slow-call check uses the outer config's timeouts, and exceptions thrown by the
		// handle propagate without checkExceptionAndDetection. Example: with a 3000 ms connect
		// timeout and a 5000 ms read timeout, a call taking more than 8000 ms adds 2 to the URL's
		// counter.
		if (System.currentTimeMillis() - startTime > config.getTimeout() + config.getReadTimeout()) {
			TimeoutCounterUtils.incrementCounter(param.getUrl(), 2);
		}
		return retValue;
	}
	
	/**
	 * 通过http的get方式执行请求查询远程服务的内容
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public static String executeHttpAsGet(ConnectionParam param)throws Exception {
		return executeHttp(param, "get");
	}
	
	/**
	 * 通过http的post方式执行请求查询远程服务的内容
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public static String executeHttpAsPost(ConnectionParam param)throws Exception {
		return executeHttp(param, "post");
	}
	
	public static String executeHttp(ConnectionParam param,String httpRequestType)throws Exception
	{
		return execute(param, "http", httpRequestType);
	}
	
	public static String executeSocket(ConnectionParam param)throws Exception
	{
		return execute(param, "socket", null);
	}
	
	@Deprecated
	public static String getText(ConnectionParam param) throws Exception {
		return execute(param);
	}
	
	/**
	 * The checks before the try block throw IllegalArgumentException without logging, detection or
	 * counting; only failures of the actual call reach checkExceptionAndDetection.
	 */
	private static String execute(ConnectionParam param,String invokeType,String requestType) throws Exception {
		AssertUtils.hasText(param.getUrl());
		String url = param.getUrl();
		long startTime = System.currentTimeMillis();
		ConnectionConfig config = validateConnection(url);
		String searchParam = getSearchParam(config,param);
		ConnectionConfig validConfig = config.getValidConfig();
		if(!invokeTypes.contains(validConfig.getType()))
		{
			throw new IllegalArgumentException(String.format("execute方法只能处理http或socke调用,然而此有效连接的类型是：%s",validConfig.getType()));
		}
		// Example: executeHttpAsPost on a URL whose valid config has type socket passes the first
		// check and fails here.
		if(invokeType!=null&&!invokeType.equals(validConfig.getType()))
		{
			throw new IllegalArgumentException(String.format("该方法只能处理%s请求，然而此有效连接的类型是：%s",invokeType,validConfig.getType()));
		}
		// A null invokeType never equals "http", so the default path skips this check and sets
		// "get" below.
		if(StringUtils.equals(invokeType, "http")&&!httpRequstTypes.contains(requestType))
		{
			throw new IllegalArgumentException(String.format("请求类型参数不正确，只能处理get或post请求，错误的请求类型：%s",requestType));
		}
		try {
			String retValue = "";
			String newInvokeType = invokeType;
			String newRequestType = requestType;
			if(invokeType==null)
			{
				newInvokeType = validConfig.getType();//默认使用配置方式调用
				newRequestType = "get";
			}
			if(StringUtils.equals(newInvokeType, "http"))//如果是http调用
			{
				if(StringUtils.equals(newRequestType,"get"))//如果是get方式请求
				{
					retValue = getHttpResponseBodyAsGet(validConfig, param, searchParam);
				}else//如果是post方式请求
				{
					retValue = getHttpResponseBodyAsPost(validConfig, param, searchParam);
				}
			}else //socket 调用
			{
				retValue = getSocketResponseBodyAsString(validConfig, searchParam);
			}
			// startTime is taken before validateConnection and getSearchParam, so their time
			// counts toward the limit of connect timeout plus read timeout.
			if (System.currentTimeMillis() - startTime > validConfig.getTimeout() + validConfig.getReadTimeout()) {//超时检测
				TimeoutCounterUtils.incrementCounter(param.getUrl(), 2);
			}
			return retValue;
		} catch (Exception e) {
			// The failure is classified first, then the original exception is rethrown so the
			// caller still sees it.
			checkExceptionAndDetection(param.getUrl(), e);
			throw e;
		}
	}
	
	/**
	 * Any exception except ConnectionTimeoutException is logged and triggers active detection.
	 * Only a SocketTimeoutException then changes counters: 1 when its message contains "connect
	 * timed out", 2 for "read timed out", matched case-insensitively; any other message changes
	 * nothing.
	 */
	public static void checkExceptionAndDetection(String url,Exception e)
	{
		if (!(e instanceof ConnectionTimeoutException)) {//非连接超时异常，主动检测
			logger.error(String.format("外部调用%s失败",url), e);
			activeDetection(url);
		}
		if(!(e instanceof SocketTimeoutException))
		{
			return;
		}
		if (StringUtils.containsIgnoreCase(e.getMessage(), "connect timed out")) {// 计数器加1，便于连接出错时切换地址标记
			TimeoutCounterUtils.incrementCounter(url, 1);
		}else if (StringUtils.containsIgnoreCase(e.getMessage(), "read timed out")) {
			TimeoutCounterUtils.incrementCounter(url, 2);
		}
	}
	
	/**
	 * 验证url连接的有效节点
	 * @param url
	 * @return
	 */
	public static ConnectionConfig validateConnection(String url)
	{
		return ConnectionQueueHandle.getInstance().validateConnection(url);
	}
	
	public static void activeDetection(String url)
	{
		ActiveDetectionUtils.activeDetection(url);
	}
	
	public Map<String, ConnectionConfig> getValidConnection() {
		return ConnectionQueueHandle.getInstance().getValidConnection();
	}
	
	private static String getSearchParam(ConnectionConfig config,ConnectionParam param) {
		// The primary address and its reserve urls take the primary search parameter; a reserve
		// config, of any type, takes its own.
		if (config.getResConfigs() == null || !config.getResConfigs().contains(config.getValidConfig())) {
			return param.getSearchParam();
		} else {
			// The valid config is matched to a reserve by URL string, and its position selects the
			// search parameter. Example: reserve configs [A, B] with the valid URL equal to B's
			// gives index 1, so reserveSearchParams.get(1) is used; no URL match throws
			// IllegalArgumentException.
			String validURL = config.getValidConfig().getUrl();
			int i = 0;
			for (ConnectionConfig resConfig : config.getResConfigs()) {
				if (StringUtils.equals(resConfig.getUrl(), validURL)) {
					return param.getReserveSearchParams().get(i);
				}
				i++;
			}
			throw new IllegalArgumentException(String.format("配置文件中的%s地址和查询条件不匹配", validURL));
		}
	}
	
	private static String getHttpResponseBodyAsGet(ConnectionConfig validConfig,ConnectionParam param,
			String searchParam) throws Exception {
		StringBuffer sb = new StringBuffer();
		BufferedReader in = null;
		String line = null;
		try {
			URL url = null;
			// A blank search parameter leaves the URL without a "?" suffix.
			if(StringUtils.isNotBlank(searchParam))
			{
				url = new URL(validConfig.getUrl() + "?" + searchParam);
			}else
			{
				url = new URL(validConfig.getUrl());
			}
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(validConfig.getTimeout());
			conn.setReadTimeout(validConfig.getReadTimeout());
			in = StringUtils.isNotBlank(param.getChartset())?
					new BufferedReader(new InputStreamReader(conn.getInputStream(),
					param.getChartset())):new BufferedReader(new InputStreamReader(conn.getInputStream()));
			while ((line = in.readLine()) != null) {
				// Every line, the last included, is followed by the platform line separator, so a
				// non-empty result always ends with one whatever terminators the server sent.
				sb.append(line).append(SystemUtils.LINE_SEPARATOR);
			}
			return sb.toString();
		} catch (Exception e) {
			throw e;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					throw e;
				}
			}
		}
	}
	
	private static String getHttpResponseBodyAsPost(ConnectionConfig validConfig,ConnectionParam param,
			String searchParam) throws Exception {
		StringBuilder sb = new StringBuilder();
		BufferedReader in = null;
		BufferedWriter out = null;
		String line = null;
		try {
			URLConnection conn = new URL(validConfig.getUrl()).openConnection();
			conn.setConnectTimeout(validConfig.getTimeout());
			conn.setReadTimeout(validConfig.getReadTimeout());
			// Output must be enabled before getOutputStream; for HTTP URLs this makes the
			// connection send a POST.
			conn.setDoOutput(true);// it has post method 
			out = StringUtils.isNotBlank(param.getChartset())?
					new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(),
					param.getChartset())):new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
			// A null search parameter sends an empty body; the flush pushes the buffered body out
			// before getInputStream reads the response.
			if(searchParam!=null){//set the post msg body
				out.write(searchParam);
				out.flush();
			}
			in = StringUtils.isNotBlank(param.getChartset())?
					new BufferedReader(new InputStreamReader(conn.getInputStream(),
					param.getChartset())):new BufferedReader(new InputStreamReader(conn.getInputStream()));
			while ((line = in.readLine()) != null) {
				sb.append(line).append(SystemUtils.LINE_SEPARATOR);
			}
			return sb.toString();
		} catch (Exception e) {
			throw e;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					throw e;
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					throw e;
				}
			}
		}
	}
	
	private static String getSocketResponseBodyAsString(ConnectionConfig validConfig,String searchParam)
			throws Exception {
		StringBuilder sb = new StringBuilder();
		InputStream in = null;
		PrintWriter out = null;
		Socket client = null;
		try {
			client = new Socket();
			// The config URL is used as the host name and getPort as the port; connecting is
			// bounded by timeout and each read by readTimeout.
			client.connect(new InetSocketAddress(validConfig.getUrl(),validConfig.getPort()),
					validConfig.getTimeout());// 连接设置为连接超时时间，以防万一
			client.setSoTimeout(validConfig.getReadTimeout());
			out = new PrintWriter(client.getOutputStream());
			// The search parameter is the whole request, sent without an added line terminator.
			out.print(searchParam);
			out.flush();
			in = client.getInputStream();
			byte[] buffer = new byte[65536];
			int length = 0;
			// One read is made, so the reply is whatever that read returns, at most 65536 bytes,
			// decoded with the platform default charset; end of stream gives "".
			if ((length = in.read(buffer, 0, buffer.length)) > 0) {
				sb.append(new String(buffer, 0, length));
			}
			return sb.toString();
		} catch (Exception e) {
			throw e;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					throw e;
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					throw e;
				}
			}
			if (client != null) {
				try {
					client.close();
				} catch (Exception e) {
					throw e;
				}
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		System.out.println("fdafda"+ System.getProperty("line.separator")+"ffff");
	}
}
