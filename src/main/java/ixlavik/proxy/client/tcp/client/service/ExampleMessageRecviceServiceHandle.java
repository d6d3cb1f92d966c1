/*
 * Sample handler that prints its channel name, thread and payload, waits 20 ms and returns null,
 * so nothing is written back.
 */
package ixlavik.proxy.client.tcp.client.service;

public class ExampleMessageRecviceServiceHandle extends
		BasicMessageRecviceServiceHandle {

	@Override
	public byte[] callback(byte[] pack) {
		System.out.println("当前通道名称为"+getChannelName() + "    ExampleMessageRecviceServiceHandle "
				+ Thread.currentThread().getName());

		System.out.println(new String(pack));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

}
