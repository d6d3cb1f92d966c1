/*
 * Sample idle service: read and write idle only print the remote and local addresses, while
 * all-idle also sends the two bytes 0x01 0x02 through the factory.
 */
package ixlavik.proxy.client.tcp.client.service;

import ixlavik.proxy.client.tcp.bin.TcpClientFactory;

import io.netty.channel.ChannelHandlerContext;

public class ExampleIdleEventTriggeredServiceImpl implements
		IIdleEventTriggeredService {

	/**
	 * Factory instance fetched once when the class loads and used for sending.
	 */
	private static final TcpClientFactory tcf = TcpClientFactory.getTcpClientFactory();
	@Override
	public void reader_idle(ChannelHandlerContext ctx) {
		System.out.println(String.format("当前远程端口%s,本地端口%s,触发%s事件", ctx.channel()
				.remoteAddress().toString(), ctx.channel().localAddress()
				.toString(),"读空闲"));

	}

	@Override
	public void writer_idle(ChannelHandlerContext ctx) {
		System.out.println(String.format("当前远程端口%s,本地端口%s,触发%s事件", ctx.channel()
				.remoteAddress().toString(), ctx.channel().localAddress()
				.toString(),"写空闲"));

	}

	@Override
	public void all_idle(ChannelHandlerContext ctx) {
		tcf.sendMessage(ctx, new byte[]{0x01,0x02});
		System.out.println(String.format("当前远程端口%s,本地端口%s,触发%s事件", ctx.channel()
				.remoteAddress().toString(), ctx.channel().localAddress()
				.toString(),"全空闲"));

	}

}
