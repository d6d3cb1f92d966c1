/*
 * Mutable settings for idle detection on a client channel: three timeouts read in one shared
 * TimeUnit, plus the class name of the handler for idle events.
 */
package ixlavik.proxy.client.tcp.bean;

import java.util.concurrent.TimeUnit;

/**
 * Unset times default to 0 and unit to null; the tests set only the times they need, e.g.
 * allIdleTime 1 with TimeUnit.SECONDS.
 */
public class IdleStateBean {
	// 读空闲时间
	private long readerIdleTime;
	// 写空闲时间
	private long writerIdleTime;
	// 读写都空闲的时间
	private long allIdleTime;
	// 时间单位,为空时不做空闲检测
	private TimeUnit unit;
	// 空闲事件处理类全限定名
	private String idleEventTriggeredServicePath;

	public long getReaderIdleTime() {
		return readerIdleTime;
	}
	public void setReaderIdleTime(long readerIdleTime) {
		this.readerIdleTime = readerIdleTime;
	}
	public long getWriterIdleTime() {
		return writerIdleTime;
	}
	public void setWriterIdleTime(long writerIdleTime) {
		this.writerIdleTime = writerIdleTime;
	}
	public long getAllIdleTime() {
		return allIdleTime;
	}
	public void setAllIdleTime(long allIdleTime) {
		this.allIdleTime = allIdleTime;
	}
	public TimeUnit getUnit() {
		return unit;
	}
	public void setUnit(TimeUnit unit) {
		this.unit = unit;
	}
	public String getIdleEventTriggeredServicePath() {
		return idleEventTriggeredServicePath;
	}
	public void setIdleEventTriggeredServicePath(String idleEventTriggeredServicePath) {
		this.idleEventTriggeredServicePath = idleEventTriggeredServicePath;
	}
}
