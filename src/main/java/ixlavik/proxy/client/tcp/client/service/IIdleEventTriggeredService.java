package ixlavik.proxy.client.tcp.client.service;

import io.netty.channel.ChannelHandlerContext;

/**
 * The implementation is named by the idle config path and created with no arguments for each
 * event. Its methods run on handleGroup.
 */
public abstract interface IIdleEventTriggeredService {
	public abstract void reader_idle(final ChannelHandlerContext ctx);
	
	public abstract void writer_idle(final ChannelHandlerContext ctx);
	
	public abstract void all_idle(final ChannelHandlerContext ctx);
}
