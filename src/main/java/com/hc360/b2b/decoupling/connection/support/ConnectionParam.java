/*
 * Holds what ConnectionHelper needs for one remote call: the target URL, the primary search
 * parameter, an optional charset and one search parameter per reserve address, matched by
 * position. The reserve list starts empty and is replaced only by a non-empty list, so
 * getReserveSearchParams never returns null.
 */
package com.hc360.b2b.decoupling.connection.support;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * 系统远程调用所需填入的参数,包括请求URL以及查询字符串和返回字符流的字符集等必要参数
 * 通用的连接使用此类作为参数进行创建
 */
public class ConnectionParam {
	
	/** 外部资源全路径地址 */
	private String url;
	
	/** 连接的字符集*/
	private String chartset;
	
	/** 查询的参数*/
	private String searchParam;
	
	/**
	 * Entry i belongs to the i-th reserve config of the URL, so its order must follow the
	 * configured reserve order.
	 */
	private List<String> reserveSearchParams = new ArrayList<String>();

	public ConnectionParam(String url){
		this.url = url;
	}
	
	public ConnectionParam(String url, String searchParam){
		this.url = url;
		this.searchParam = searchParam;
	}
	
	public ConnectionParam(String url, String searchParam, String chartset){
		this(url, searchParam, chartset, null);
	}
	
	public ConnectionParam(String url, String searchParam, String chartset, List<String> reserveSearchParams){
		this.url = url;
		this.searchParam = searchParam;
		this.chartset = chartset;
		if (CollectionUtils.isNotEmpty(reserveSearchParams)){
			// The given list is stored as is, so later additions go into the caller's list.
			this.reserveSearchParams = reserveSearchParams;
		}
	}
	
	/**
	 * Appends in call order and returns this so calls can be chained.
	 */
	public ConnectionParam addSearchParam(String... searchParams){
		for (String searchParam: searchParams)
			this.reserveSearchParams.add(searchParam);
		return this;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSearchParam() {
		return searchParam;
	}

	public void setSearchParam(String searchParam) {
		this.searchParam = searchParam;
	}

	public List<String> getReserveSearchParams() {
		return reserveSearchParams;
	}

	public void setReserveSearchParams(List<String> reserveSearchParams) {
		if (CollectionUtils.isNotEmpty(reserveSearchParams)){
			this.reserveSearchParams = reserveSearchParams;
		}
	}

	public String getChartset() {
		return chartset;
	}

	public void setChartset(String chartset) {
		this.chartset = chartset;
	}
	
}
