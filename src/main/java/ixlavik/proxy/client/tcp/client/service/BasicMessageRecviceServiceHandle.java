/*
 * Base inbound handler that hands each received frame to a subclass callback on the shared
 * TcpClientFactory.handleGroup executor and writes back any non-null reply. When a channel with a
 * known remote address unregisters, it asks the factory to reopen a connection. It also routes
 * idle events to a service class named in the channel's configuration. The channel name is found
 * through TcpClient's static address map.
 */
package ixlavik.proxy.client.tcp.client.service;

import ixlavik.loginfo.SelfLogger;
import ixlavik.proxy.client.tcp.bean.ClientChannle;
import ixlavik.proxy.client.tcp.bin.TcpClientFactory;
import ixlavik.proxy.client.tcp.client.TcpClient;
import ixlavik.proxy.client.tcp.util.ReflectionUtil;
import ixlavik.proxy.client.tcp.util.TByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

public abstract class BasicMessageRecviceServiceHandle extends
		SimpleChannelInboundHandler<Object> {
	/**
	 * Last context seen on a read or idle event; the no-argument getChannelName needs one of those
	 * to have happened first.
	 */
	private ChannelHandlerContext ctx;

	protected void channelRead0(final ChannelHandlerContext ctx, Object msg)
			throws Exception {
		this.ctx = ctx;
		ByteBuf buf = (ByteBuf) msg;
		// The bytes are copied out here because SimpleChannelInboundHandler releases the buffer
		// when channelRead0 returns, before the worker task runs.
		final byte[] bmsg = new byte[buf.readableBytes()];
		buf.readBytes(bmsg);
		TcpClientFactory.handleGroup.execute(new Runnable()
		{
			@Override
			public void run()
			{
				byte[] res = callback(bmsg);
				if (res != null)
				{
					ByteBuf buf = ctx.alloc().buffer(res.length);
					buf.writeBytes(res);
					ctx.writeAndFlush(buf);
					System.out.println("[BaseTcp] write: "+TByteUtil.getHex(bmsg));
				}
			}
		});
	}

	public abstract byte[] callback(byte[] pack);

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		System.out.println("发生异常,关闭连接,尝试重新打开");
		// Closing leads to channelUnregistered, which requests the reconnect.
		ctx.channel().close();
		super.exceptionCaught(ctx, cause);
	}

	@Override
	public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
		// A reconnect is requested only when the remote address is known, passing it to the
		// factory as a string; otherwise the loss is just logged.
		if (ctx.channel().remoteAddress() != null) {
			SelfLogger.errorInfo("连接被关闭",
					null,
					null,
					null,
					ctx.channel().remoteAddress() + "连接被关闭,尝试开启一个新的连接!");

			System.out.println("连接被关闭" + ctx.channel().remoteAddress() + "连接被关闭,尝试开启一个新的连接!");
			TcpClientFactory.reStartNewChannle(ctx.channel().remoteAddress()
					.toString());
		} else {
			SelfLogger
					.errorInfo(
							"连接被关闭",
							null,
							null,
							null,
							ctx.channel().remoteAddress()
									+ "尝试重启连接时发现已经无法找到远程连接! (可能原因:远程端口已经停止监听)");
		}
		super.channelUnregistered(ctx);
	}

	@Override
	public void userEventTriggered(final ChannelHandlerContext ctx, Object evt)
			throws Exception
	{
		this.ctx = ctx;
		if (evt instanceof IdleStateEvent)
		{
			// The configuration is found by this channel's local address; without it or its idle
			// settings the event is only logged.
			final ClientChannle channle = TcpClientFactory.getChannel(ctx
					.channel().localAddress().toString());
			IdleStateEvent event = (IdleStateEvent) evt;
			if (channle == null || channle.getIdleState() == null) {
				SelfLogger.errorInfo(
						"Idel",
						null,
						null,
						null,
						ctx.channel().remoteAddress()
								+ "当前连接被触发" + event.state()
								+ "事件,但是没有指定处理方法");
			} else {
				// Each idle state calls the matching method on an object from
				// ReflectionUtil.newObject for the configured service path, run on handleGroup so
				// the event loop thread is not held.
				if (event.state().equals(IdleState.READER_IDLE)) {
					TcpClientFactory.handleGroup.execute(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								ReflectionUtil
										.newObject(
												channle.getIdleState().getIdleEventTriggeredServicePath(),
												IIdleEventTriggeredService.class)
										.reader_idle(ctx);
							}
							catch (ClassNotFoundException e)
							{
								e.printStackTrace();
							}
						}
					});
				} else if (event.state().equals(IdleState.WRITER_IDLE)) {
					TcpClientFactory.handleGroup.execute(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								ReflectionUtil
										.newObject(
												channle.getIdleState().getIdleEventTriggeredServicePath(),
												IIdleEventTriggeredService.class)
										.writer_idle(ctx);
							}
							catch (ClassNotFoundException e)
							{
								e.printStackTrace();
							}
						}
					});
				} else if (event.state().equals(IdleState.ALL_IDLE)) {
					TcpClientFactory.handleGroup.execute(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								ReflectionUtil
										.newObject(
												channle.getIdleState().getIdleEventTriggeredServicePath(),
												IIdleEventTriggeredService.class)
										.all_idle(ctx);
							}
							catch (ClassNotFoundException e)
							{
								e.printStackTrace();
							}
						}
					});
				}
			}
		}
		super.userEventTriggered(ctx, evt);
	}
	
	public String getChannelName(){
		System.out.println("本地地址为:" + ctx.channel().localAddress());
		return getChannelName(ctx);
	}
	
	public String getChannelName(ChannelHandlerContext ctx){
		return TcpClient.getChannelName(ctx);
	}
	
}
