/*
 * Opens one Netty TCP client connection from a ClientChannle configuration and registers it for
 * later lookup. run builds a pipeline of a logging handler, at most one frame decoder (length
 * field or delimiter), an optional idle detector and finally a handler class named in the
 * configuration. Once connected, the channel and its local address go into the configuration's
 * arrays at this client's index. A shared static map then ties that local address to the channel
 * name, which handlers read back through getChannelName.
 */
package ixlavik.proxy.client.tcp.client;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ixlavik.loginfo.SelfLogger;
import ixlavik.proxy.client.tcp.bean.ClientChannle;
import ixlavik.proxy.client.tcp.client.service.BasicMessageRecviceServiceHandle;
import ixlavik.proxy.client.tcp.util.ReflectionUtil;
import ixlavik.proxy.client.tcp.util.TByteUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TcpClient implements Runnable
{
	private ClientChannle channle;
	/**
	 * Slot in the configuration's channel and local address arrays that this client fills; it must
	 * be below both arrays' lengths.
	 */
	private int index;
	// local address of a connected channel -> channel name
	private static Map<String, String> ipMaps = Collections.synchronizedMap(new HashMap<String, String>());

	public TcpClient(int i, ClientChannle channle)
	{
		this.channle = channle;
		this.index = i;
	}

	public void run()
	{
		SocketAddress addr = new InetSocketAddress(channle.getIp(),
				channle.getPort());
		// Framing is added only when a split rule is set; with neither rule, the handler gets
		// reads as they arrive rather than whole messages.
		final boolean isdelimiter = (channle.getDelimiterLength() != null || channle
				.getDelimiterByte() != null);
		final int[] delimiterLength = channle.getDelimiterLength();
		final byte[] delimiterByte = channle.getDelimiterByte();
		// Declaring both a length rule and a delimiter is rejected before any connection is tried.
		if (delimiterLength != null && delimiterByte != null)
		{
			SelfLogger.tempParam("不允许声明2种拆方式,分隔信息为 长度:"
					+ JSONArray.toJSONString(delimiterLength) + "  , 字符 "
					+ TByteUtil.getHex(delimiterByte));
			throw new RuntimeException("不允许声明2种拆方式,分隔信息为 长度:"
					+ JSONArray.toJSONString(delimiterLength) + "  , 字符 "
					+ TByteUtil.getHex(delimiterByte));
		}
		if (delimiterLength != null)
			SelfLogger
					.tempParam("当前加载基于长度分割拆包半封包处理方法,参数信息为:"
							+ JSONObject.toJSONString(delimiterLength));
		if (delimiterByte != null)
			SelfLogger
					.tempParam("当前加载字符半封包处理方法,分隔符为:"
							+ TByteUtil.getHex(channle
									.getDelimiterByte()));

		// Each client owns its own event loop group, which is shut down when its channel closes.
		EventLoopGroup group = new NioEventLoopGroup();

		Bootstrap cb = new Bootstrap();
		cb.group(group).option(ChannelOption.SO_RCVBUF, 512)
				.channel(NioSocketChannel.class)
				.handler(new ChannelInitializer<SocketChannel>()
				{
					public void initChannel(SocketChannel ch) throws Exception
					{
						ch.pipeline().addLast(
								new LoggingHandler(LogLevel.INFO));
						if (isdelimiter)
						{
							if (delimiterLength != null)
							{
								// The five ints are maxFrameLength, lengthFieldOffset,
								// lengthFieldLength, lengthAdjustment and initialBytesToStrip, so
								// fewer than five throws; e.g. {1024,0,2,0,2} reads a 2-byte
								// length at offset 0 and strips it, passing only the body on.
								ch.pipeline().addLast(
										new LengthFieldBasedFrameDecoder(
												delimiterLength[0],
												delimiterLength[1],
												delimiterLength[2],
												delimiterLength[3],
												delimiterLength[4], true));
							}
							// Frames are capped at 8192 bytes, and the delimiter stays at the end
							// of each frame because stripping is off.
							if (delimiterByte != null)
								ch.pipeline().addLast(
										new DelimiterBasedFrameDecoder(8192,
												false, Unpooled
														.wrappedBuffer(delimiterByte)));
						}

						// Idle detection is added only when a time unit is given; its events reach
						// userEventTriggered of the handler added below.
						if (channle.getIdleState() != null && channle.getIdleState().getUnit() != null){
						SelfLogger
							.tempParam("增加空闲检测机制" + JSONArray.toJSONString(channle.getIdleState()));
						ch.pipeline()
						.addLast(
							new IdleStateHandler(channle.getIdleState().getReaderIdleTime(), channle.getIdleState().getWriterIdleTime(), channle.getIdleState().getAllIdleTime(), channle.getIdleState().getUnit()));
						}
						// Added last so it receives frames after any decoding.
						ch.pipeline().addLast(
								ReflectionUtil
										.newObject(channle.getClientServiceHandlePath(), BasicMessageRecviceServiceHandle.class));
					}
				});
		try
		{
			// sync() blocks until the connect completes. A failed connect is thrown out of run,
			// not caught here. The group is shut down once the channel closes, connected or not.
			ChannelFuture cf = cb.connect(addr);
			cf.channel().closeFuture().addListener(f -> group.shutdownGracefully());
			Channel ch = cf.sync().channel();
			channle.getChannle()[index] = ch;
			channle.getLocaladdr()[index] = ch.localAddress().toString();
			ipMaps.put(ch.localAddress().toString(), channle.getChannleName());
			System.out.println(String.format("以下对应关系已经初始化%s:%s", ch.localAddress().toString() , channle.getChannleName()));
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		System.out.println("Client OVER");
	}

	/**
	 * Returns null when no connected client registered this local address.
	 */
	public static String getChannelName(ChannelHandlerContext ctx)
	{
		return ipMaps.get(ctx.channel().localAddress().toString());
	}

	public static String getChannelName(String localAddress)
	{
		return ipMaps.get(localAddress);
	}

}
