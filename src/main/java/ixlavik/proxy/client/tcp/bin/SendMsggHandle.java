/*
 * Runs one sender loop for each connection slot. It waits for the Channel at its index to appear,
 * then moves messages from the channel's shared queue onto that connection until the connection
 * closes.
 */
package ixlavik.proxy.client.tcp.bin;

import ixlavik.loginfo.SelfLogger;
import ixlavik.proxy.client.tcp.bean.ClientChannle;
import ixlavik.proxy.client.tcp.bean.TcpMessageBean;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class SendMsggHandle implements Runnable{

	private ClientChannle channle;
	private int index;
	/**
	 * Serves both as the number of wait rounds and as the sleep time in milliseconds.
	 */
	private final int SLEEP60 = 60;
	
	public SendMsggHandle(int i , ClientChannle channle) {
		this.channle = channle;
		this.index = i;
	}
	@Override
	public void run() {
		SelfLogger.tempParam("启动发送分线程 No:"+index+".");
		try{
			// Enters the send loop only after the slot holds an open Channel; otherwise the thread
			// ends.
			if(checkisOpen(channle)){
				SelfLogger.tempParam("连接线程 No:"+index+".已就绪");
				work();
			}else{
				SelfLogger.tempParam("连接线程 No:"+index+".无法连接");
			}
			SelfLogger.tempParam("发送分线程 No:"+index+".已关闭");
		}catch(Exception e){
			SelfLogger.tempParam("发送分线程 No:"+index+".发送错误,尝试重启:",e);
			try {
				// After an error the send loop is retried once, and an interrupt during that retry
				// ends the thread silently.
				work();
			} catch (InterruptedException e1) {
			}
		}
		
	}
	private void work() throws InterruptedException{
		TcpMessageBean tmsg = null;
		while(channle.getChannle()[index].isOpen()){
			tmsg = channle.getCendMessageQueue().poll();
			if(tmsg == null){
				// An empty queue costs a 60 ms pause instead of a busy spin.
				sleep(SLEEP60);
				continue;
			}
			ByteBuf encoded = Unpooled.wrappedBuffer(tmsg.getMsg());
			channle.getChannle()[index].writeAndFlush(encoded);
		}		
	}
	
	
	private boolean checkisOpen(ClientChannle channle) throws InterruptedException{
		// With an empty slot each round sleeps 60 ms, so the thread waits about 3.6 seconds at
		// most before it gives up.
		for(int i = 0;i<SLEEP60; i++){
			if(channle.getChannle()[index]==null){
				sleep(SLEEP60);				
			}else if(channle.getChannle()[index].isOpen()){
				return true;
			}
		}
		return false;
	}
	
	private void sleep(int m) throws InterruptedException{
		Thread.sleep(m);
	}
	
}
