/*
 * Wraps any object with a fixed expiry instant so it can wait in a DelayQueue; the delay in
 * milliseconds comes either from the param's getDelaytime() or straight from the caller.
 */
package com.hc360.b2b.decoupling.connection.handle;

import com.hc360.b2b.decoupling.connection.config.Delaytime;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * 延迟队列中的元素：到期（延迟时间结束）后才能从DelayQueue中取出 <br>
 * 
 * @param <T> 延迟处理的对象
 * @param <P> 延迟参数，其延迟时间（毫秒）决定到期时间
 */
public class DelayItem<T, P extends Delaytime> implements Delayed {

	private final T item;

	private final P param;

	// 到期时间（纳秒）
	private final long expireTime;

	public DelayItem(T item, P param) {
		this(item, param, param.getDelaytime());
	}

	public DelayItem(T item, long delay) {
		// No param is kept here, so getParam() returns null for items built this way.
		this(item, null, delay);
	}

	private DelayItem(T item, P param, long delay) {
		this.item = item;
		this.param = param;
		// Expiry is fixed once, here: a 500 ms delay gives nanoTime() + 500,000,000, and getDelay
		// turns zero or negative once that instant passes.
		this.expireTime = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delay);
	}

	public T getItem() {
		return item;
	}

	public P getParam() {
		return param;
	}

	@Override
	public long getDelay(TimeUnit unit) {
		return unit.convert(expireTime - System.nanoTime(), TimeUnit.NANOSECONDS);
	}

	@Override
	public int compareTo(Delayed other) {
		if (other == this) {
			return 0;
		}
		long diff = getDelay(TimeUnit.NANOSECONDS) - other.getDelay(TimeUnit.NANOSECONDS);
		return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
	}

}
