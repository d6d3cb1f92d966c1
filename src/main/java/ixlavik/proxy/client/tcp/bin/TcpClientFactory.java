/*
 * Starts, registers, finds and closes TCP client channels, keeping them in a static map keyed by
 * channel name. Starting a channel runs init and then launches one connection thread and one
 * sender thread for each configured link. A reconnect request finds the channel by its remote
 * address, spends one unit of the reconnect budget, and launches a new pair of threads on a fresh
 * slot. Closing removes the channel from the map, marks it closed and closes its connections,
 * which ends the sender loops.
 */
package ixlavik.proxy.client.tcp.bin;

import com.alibaba.fastjson.JSONObject;

import ixlavik.loginfo.SelfLogger;
import ixlavik.proxy.client.tcp.bean.ClientChannle;
import ixlavik.proxy.client.tcp.bean.TcpMessageBean;
import ixlavik.proxy.client.tcp.client.TcpClient;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * TCP客户端通道的工厂类,负责启动、关闭和查找通道.
 */
public class TcpClientFactory {
	public static TcpClientFactory getTcpClientFactory() {
		return tcpClientFactory;
	}

	private static final TcpClientFactory tcpClientFactory = new TcpClientFactory();

	/**
	 * Static and synchronized, so every factory instance and thread sees the same registry.
	 */
	private static final Map<String, ClientChannle> channleList = Collections.synchronizedMap(new HashMap<String, ClientChannle>());

	public static final ExecutorService handleGroup = Executors.newCachedThreadPool();

	/**
	 * 启动通道的连接线程和发送线程,并登记该通道
	 * @param channle
	 * @return
	 */
	public ClientChannle startTcpClient(ClientChannle channle) {
		// A failed check only logs a warning; startup continues anyway.
		if (!checkChannle(channle)) {
			SelfLogger.warm("TCP Client","当前需要连接的参数不正确! "+JSONObject.toJSONString(channle));
		}
		channle.init();
		for (int i = 0; i < channle.getClientLinkNum(); i++) {
			// 启动一条客户端连接线程
			new Thread(new TcpClient(i, channle),"connect-"+channle.getChannleName()+"-"+i).start();
			// 启动一条发送线程
			new Thread(new SendMsggHandle(i,channle),"sendr-"+channle.getChannleName()+"-"+i).start();
		}
		// The channel is registered after its threads start, so a lookup made right away can miss
		// it briefly.
		channleList.put(channle.getChannleName(), channle);
		return channle;
	}
	
	public boolean closeTcpClient(String channlename){
		ClientChannle channle = getTcpChannle(channlename);
		if(channle==null){
			return false;
		}else{
			// The channel is unregistered and marked closed before its connections close, so a
			// reconnect request triggered by those closes sees isOpen false.
			channleList.remove(channle.getChannleName());
			channle.setOpen(false);
			for(Channel c : channle.getChannle()){
				if(c!=null){
					c.close();
				}
			}
			return true;
		}
	}
	public boolean closeTcpClient(ClientChannle channle){
		return closeTcpClient(channle.getChannleName());
	}
	
	
	/**
	 * 根据本地地址获取对应的通道
	 * @param localAddress
	 */
	public static ClientChannle getChannel(String localAddress){
		// The local address is turned into a channel name first, and that name is then used as the
		// map key.
		String channleName = TcpClient.getChannelName(localAddress);
		if(channleName!=null){
			return channleList.get(channleName);
		}else{
			return null;
		}		
	}	
	/**
	 * 需要重新连接服务器端的时候
	 * @param romoteIp
	 */
	public static synchronized void reStartNewChannle(String romoteIp){
		System.out.println("需要重新启动的端口是:"+romoteIp);
		// Iterates over a copy of the values, so the synchronized map is not walked while other
		// threads change it.
		Iterator<ClientChannle> it = new ArrayList<ClientChannle>(channleList.values()).iterator();
		ClientChannle channle = null;
		while(it.hasNext()){
			channle = it.next();
			if(romoteIp.equals("/"+channle.getIp()+":"+channle.getPort())){
				SelfLogger.warm("TCP Client", "找到需要重新启动的通道了,剩余重连次数:"+channle.getReConnectNum()+channle.getChannleName());
				System.out.println("找到需要重新启动的通道了,剩余重连次数:"+channle.getReConnectNum()+channle.getChannleName());
				if(!channle.isOpen()){
					SelfLogger.warm("TCP Client", "当前端口已经被主动关闭,不再尝试重新连接!");
					System.out.println("当前端口已经被主动关闭,不再尝试重新连接!");
					return;
				}
				if(channle.getReConnectNum()<=0){
					SelfLogger.warm("TCP Client", "当前请求重连次数已经超过设定值,不再尝试重新连接!");
					System.out.println("当前请求重连次数已经超过设定值,不再尝试重新连接!");
					return;
				}else{
					channle.setReConnectNum(channle.getReConnectNum()-1);
				}
				// The slot equals the new budget plus the link count: with one link and a budget
				// of 20, the first reconnect uses slot 20 and the last uses slot 1, all inside the
				// 21-slot arrays.
				new Thread(new TcpClient(channle.getReConnectNum()+channle.getClientLinkNum(), channle),"connect-"+channle.getChannleName()+"-"+(channle.getReConnectNum()+channle.getClientLinkNum())).start();
				// 启动发送线程
				new Thread(new SendMsggHandle(channle.getReConnectNum()+channle.getClientLinkNum(),channle),"sendr-"+channle.getChannleName()+"-"+(channle.getReConnectNum()+channle.getClientLinkNum())).start();
			}
		}
	}

	/**
	 * 根据通道的名称获取当前的通道,如果当前的通道未进行初始化,直接返回空
	 * @param channleName
	 * @return
	 */
	public ClientChannle getTcpChannle(String channleName) {
		return channleList.get(channleName);
	}	
	/**
	 * @return false, and nothing is queued, for a name that is closed or was never registered
	 */
	public boolean sendMessage(String channleName,byte[] msg){
		TcpMessageBean tmsg = new TcpMessageBean();
		tmsg.setMsg(msg);
		ClientChannle channle = getTcpChannle(channleName);
		return channle != null && channle.getCendMessageQueue().add(tmsg);
	}

	/**
	 * Finds the channel by the name that TcpClient derives from the handler context, then queues
	 * the message the same way as the name-based overload.
	 */
	public boolean sendMessage(ChannelHandlerContext ctx, byte[] msg) {
		TcpMessageBean tmsg = new TcpMessageBean();
		tmsg.setMsg(msg);
		ClientChannle channle = getTcpChannle(TcpClient.getChannelName(ctx));
		return channle != null && channle.getCendMessageQueue().add(tmsg);
	}
	/**
	 * 检查通道是否合法,不合法的通道不能被正确启动.
	 * @param channle
	 * @return
	 */
	private boolean checkChannle(ClientChannle channle) {
		// Zero counts as unset for the port and the link count, so a channel with either one at
		// zero fails the check.
		if (channle == null || channle.getIp() == null || channle.getPort() == 0 || channle.getClientLinkNum() == 0 || channle.getChannleName() == null) {
			return false;
		}
		return true;
	}

	

}
