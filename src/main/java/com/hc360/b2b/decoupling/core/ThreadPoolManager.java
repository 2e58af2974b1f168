package com.hc360.b2b.decoupling.core;

/**
 * 线程池管理（暂无实现） <br>
 */
public class ThreadPoolManager {

}
