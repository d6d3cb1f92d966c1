/*
 * Holds the settings and runtime state of one named TCP client channel: the target address, the
 * connection count, the handler class name, the delimiter, the idle settings, the reconnect
 * budget, and one Channel and local-address slot per connection. Callers set the configuration
 * first, and init must then run before use, because it creates the send queue and the slot arrays.
 * The factory, the connection threads and the sender threads all share one instance.
 */
package ixlavik.proxy.client.tcp.bean;

import com.alibaba.fastjson.JSONObject;

import io.netty.channel.Channel;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ClientChannle {
	// 是否允许继续
	private boolean isOpen;
	// 通道的编号
	private String channleName;
	// 通道的服务器端的IP地址
	private String ip;
	// 通道的服务器端的端口
	private int port;
	// 需要发送到服务器端数据存储的队列
	private Queue<TcpMessageBean> cendMessageQueue;
	//客户端数据处理类全限定名
	private String clientServiceHandlePath;
	//客户端的连接个数
	private int clientLinkNum;
	//客户端的连接们
	private Channel[] channle;
	//ClientAddr
	private String[] localaddr;	
	//分隔符的位置
	private int[] delimiterLength;
	//byte格式的具体的分隔符
	private byte[] delimiterByte;
	//当中断的时候如果需要尝试多少次
	private int reConnectNum;
	//是否需要空闲检测,如果需要就不为空直接用
	private IdleStateBean idleState;
	
	public String getChannleName() {
		return channleName;
	}
	public boolean isOpen() {
		return isOpen;
	}
	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}
	public void setChannleName(String channleName) {
		this.channleName = channleName;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}

	public Queue<TcpMessageBean> getCendMessageQueue() {
		return cendMessageQueue;
	}
	public void setCendMessageQueue(Queue<TcpMessageBean> cendMessageQueue) {
		this.cendMessageQueue = cendMessageQueue;
	}
	public int getClientLinkNum() {
		return clientLinkNum;
	}
	public void setClientLinkNum(int clientLinkNum) {
		this.clientLinkNum = clientLinkNum;
	}
	public String[] getLocaladdr() {
		return localaddr;
	}
	public void setLocaladdr(String[] localaddr) {
		this.localaddr = localaddr;
	}
	public Channel[] getChannle() {
		return channle;
	}
	public void setChannle(Channel[] channle) {
		this.channle = channle;
	}
	
	public void init(){
		// Each init call replaces the queue, so messages still queued in the old queue are no
		// longer reachable.
		cendMessageQueue = new ConcurrentLinkedQueue<TcpMessageBean>();
		// A zero count, whether unset or set to zero, becomes 20, so the budget cannot be turned
		// off by leaving it at zero.
		reConnectNum = reConnectNum == 0 ? 20 :reConnectNum;
		// The arrays are sized for the first connections plus one slot for each allowed reconnect;
		// one link with the default budget gives 21 slots, indices 0 to 20.
		localaddr = new String[clientLinkNum + reConnectNum];
		channle = new Channel[clientLinkNum + reConnectNum];
		isOpen = true;
	}
	public String getClientServiceHandlePath() {
		return clientServiceHandlePath;
	}
	public void setClientServiceHandlePath(String clientServiceHandlePath) {
		this.clientServiceHandlePath = clientServiceHandlePath;
	}
	public int[] getDelimiterLength() {
		return delimiterLength;
	}
	public void setDelimiterLength(int[] delimiterLength) {
		this.delimiterLength = delimiterLength;
	}
	public int getReConnectNum() {
		return reConnectNum;
	}
	public void setReConnectNum(int reConnectNum) {
		this.reConnectNum = reConnectNum;
	}
	public IdleStateBean getIdleState() {
		return idleState;
	}
	public void setIdleState(IdleStateBean idleState) {
		this.idleState = idleState;
	}
	@Override
	public String toString(){
		// fastjson serializes the object through its getters, so the string includes the runtime
		// arrays and the queue.
		return JSONObject.toJSONString(this);
	}
	public byte[] getDelimiterByte() {
		return delimiterByte;
	}
	public void setDelimiterByte(byte[] delimiterByte) {
		this.delimiterByte = delimiterByte;
	}
	
	

}
