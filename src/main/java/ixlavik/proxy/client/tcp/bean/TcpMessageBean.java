/*
 * Holds the bytes of one outgoing message; the array is stored and returned as given, not copied.
 */
package ixlavik.proxy.client.tcp.bean;

public class TcpMessageBean {
	// 需要发送到服务器端的数据
	private byte[] msg;

	public TcpMessageBean() {
	}
	public TcpMessageBean(byte[] msg) {
		this.msg = msg;
	}
	public byte[] getMsg() {
		return msg;
	}
	public void setMsg(byte[] msg) {
		this.msg = msg;
	}
}
