package ixlavik.proxy.client.tcp;

import ixlavik.proxy.client.tcp.bean.ClientChannle;
import ixlavik.proxy.client.tcp.bean.IdleStateBean;
import ixlavik.proxy.client.tcp.bean.TcpMessageBean;
import ixlavik.proxy.client.tcp.bin.TcpClientFactory;

import java.util.concurrent.TimeUnit;

public class App {

	public static void main(String[] args) throws InterruptedException {
		TcpClientFactory tcf = new TcpClientFactory();
		ClientChannle channle = new ClientChannle();
		channle.setChannleName("test");
		channle.setIp("127.0.0.1");
		channle.setPort(6574);
		channle.setClientLinkNum(1);
		channle.setDelimiterByte(new byte[]{0x37,0x34});
		IdleStateBean is = new IdleStateBean();
		is.setAllIdleTime(1L);
		is.setUnit(TimeUnit.SECONDS);
		is.setIdleEventTriggeredServicePath("ixlavik.proxy.client.tcp.client.service.ExampleIdleEventTriggeredServiceImpl");
		channle.setIdleState(is);
		channle.setClientServiceHandlePath("ixlavik.proxy.client.tcp.client.service.ExampleMessageRecviceServiceHandle");
		
		// startTcpClient runs init, so the send queue and the local-address array exist only from
		// this call on.
		tcf.startTcpClient(channle);
		//每隔4秒钟往服务端发送一个消息
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				while(true){
					try {
						Thread.sleep(4002);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// This only enqueues the message; a sender thread of the channel later polls
					// it and writes it to the connection.
					tcf.getTcpChannle("test").getCendMessageQueue().add(new TcpMessageBean(new byte[]{0x30,0x64}));
				}
			}
		}).start();
		
		Thread.sleep(1000);
		
		// Prints slot 0 of the array that init created full of nulls, so it shows null unless the
		// connection filled it during the one-second wait.
		System.out.println(channle.getLocaladdr()[0]);
		
		Thread.sleep(600000);
		// Closing marks the channel as not open, so later reconnect requests for it stop, and
		// closes each of its connections.
		tcf.closeTcpClient(channle);
		
	}

}
