/*
 * Base class that gives each subclass a delaytime setting, 3000 by default.
 */
package com.hc360.b2b.decoupling.connection.config;

/**
 * 延迟配置
 */
public class Delaytime {
	
	private int delaytime         = 3000; // 延迟时间,默认为3s

	public int getDelaytime() {
		return delaytime;
	}

	public void setDelaytime(int delaytime) {
		this.delaytime = delaytime;
	}

}
