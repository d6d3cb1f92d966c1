/*
 * Receives the three Netty idle states, each run on handleGroup by
 * BasicMessageRecviceServiceHandle.
 */
package ixlavik.proxy.client.tcp.client.service;

import io.netty.channel.ChannelHandlerContext;

public interface IIdleEventTriggeredService {
	void reader_idle(ChannelHandlerContext ctx);
	
	void writer_idle(ChannelHandlerContext ctx);
	
	void all_idle(ChannelHandlerContext ctx);
}
