/*
 * Integration tests that start channels through TcpClientFactory against real loopback
 * ServerSockets, covering framing, replies, sending, idle events, reconnects, closing and address
 * lookup. The handlers are given to a channel as class names, so they pass what they see back to
 * the test only through the static queues, which clear() empties before each test. server() and
 * start() record every server and channel name, so closeAll shuts them down after each test, also
 * after a failed assertion. Every wait is bounded at five seconds, so a missing message fails the
 * test instead of hanging it.
 */
package ixlavik.proxy.client.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ixlavik.proxy.client.tcp.bean.ClientChannle;
import ixlavik.proxy.client.tcp.bean.IdleStateBean;
import ixlavik.proxy.client.tcp.bean.TcpMessageBean;
import ixlavik.proxy.client.tcp.bin.TcpClientFactory;
import ixlavik.proxy.client.tcp.client.TcpClient;
import ixlavik.proxy.client.tcp.client.service.BasicMessageRecviceServiceHandle;
import ixlavik.proxy.client.tcp.client.service.ExampleIdleEventTriggeredServiceImpl;
import ixlavik.proxy.client.tcp.client.service.IIdleEventTriggeredService;

import io.netty.channel.ChannelHandlerContext;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * One test a job of shared/JOBS.md (2 to 11), each through TcpClientFactory against a ServerSocket
 * on 127.0.0.1.
 */
public class JobsTest {
	/**
	 * LinkedBlockingQueue lets the client's threads add entries while the test thread blocks in
	 * poll.
	 */
	static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	static final BlockingQueue<String> names = new LinkedBlockingQueue<String>();
	static final BlockingQueue<String> idleEvents = new LinkedBlockingQueue<String>();

	/** The caller's message handler: records each frame and the channel name, replies nothing. */
	public static class Recorder extends BasicMessageRecviceServiceHandle {
		@Override
		public byte[] callback(byte[] pack) {
			names.add(getChannelName());
			received.add(new String(pack));
			return null;
		}
	}

	/**
	 * Answers every frame with the four bytes "pong", which handlerReplyReachesTheServer reads
	 * back on the server socket.
	 */
	public static class Replier extends BasicMessageRecviceServiceHandle {
		@Override
		public byte[] callback(byte[] pack) {
			return "pong".getBytes();
		}
	}

	/**
	 * One string per callback, so the test can check that both reader and writer events fired in
	 * either order.
	 */
	public static class IdleRecorder implements IIdleEventTriggeredService {
		public void reader_idle(ChannelHandlerContext ctx) {
			idleEvents.add("reader");
		}
		public void writer_idle(ChannelHandlerContext ctx) {
			idleEvents.add("writer");
		}
		public void all_idle(ChannelHandlerContext ctx) {
			idleEvents.add("all");
		}
	}

	private final TcpClientFactory factory = TcpClientFactory.getTcpClientFactory();
	/**
	 * Only channels started through start() are listed here and closed after the test.
	 */
	private final List<String> started = new ArrayList<String>();
	private final List<ServerSocket> servers = new ArrayList<ServerSocket>();

	@Before
	public void clear() {
		received.clear();
		names.clear();
		idleEvents.clear();
	}

	@After
	public void closeAll() throws Exception {
		for (String name : started) {
			factory.closeTcpClient(name);
		}
		for (ServerSocket server : servers) {
			server.close();
		}
	}

	private ServerSocket server() throws Exception {
		// Port 0 takes a free ephemeral port on loopback; the 5-second timeout makes accept throw
		// SocketTimeoutException instead of blocking when no client connects.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(5000);
		servers.add(server);
		return server;
	}

	/**
	 * The delimiter is the two ASCII bytes '7' and '4', so "ping74" is one frame; one link and
	 * Recorder are the defaults each test may override.
	 */
	private ClientChannle channle(String name, ServerSocket server) {
		ClientChannle channle = new ClientChannle();
		channle.setChannleName(name);
		channle.setIp("127.0.0.1");
		channle.setPort(server.getLocalPort());
		channle.setClientLinkNum(1);
		channle.setDelimiterByte("74".getBytes());
		channle.setClientServiceHandlePath(Recorder.class.getName());
		return channle;
	}

	/**
	 * The name is recorded before starting, so closeAll still closes the channel if startTcpClient
	 * throws.
	 */
	private ClientChannle start(ClientChannle channle) {
		started.add(channle.getChannleName());
		return factory.startTcpClient(channle);
	}

	/**
	 * readFully blocks until exactly n bytes arrive or the socket timeout throws.
	 */
	private static String read(Socket s, int n) throws Exception {
		s.setSoTimeout(5000);
		byte[] b = new byte[n];
		new DataInputStream(s.getInputStream()).readFully(b);
		return new String(b);
	}

	private static void write(Socket s, String text) throws Exception {
		OutputStream out = s.getOutputStream();
		out.write(text.getBytes());
		out.flush();
	}

	private static String poll(BlockingQueue<String> queue) throws InterruptedException {
		return queue.poll(5, TimeUnit.SECONDS);
	}

	/** Waits until the connect thread has stored slot 0's link, and returns its local address. */
	private static String awaitLink(ClientChannle channle) throws InterruptedException {
		// A null return means no link was stored within five seconds.
		long deadline = System.currentTimeMillis() + 5000;
		while (channle.getLocaladdr()[0] == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		return channle.getLocaladdr()[0];
	}

	private static void assertNoConnection(ServerSocket server) throws Exception {
		// One second without an incoming connection counts as proof that the client does not
		// connect again.
		server.setSoTimeout(1000);
		assertThrows(SocketTimeoutException.class, server::accept);
	}

	/**
	 * With two links both sockets are accepted, then one message is queued; it may leave on either
	 * link, so each link is checked for two available bytes until the deadline.
	 */
	@Test
	public void connectOpensEveryLinkSharingOneQueue() throws Exception {
		ServerSocket server = server();
		ClientChannle channle = channle("connect", server);
		channle.setClientLinkNum(2);
		assertSame(channle, start(channle));
		assertSame(channle, factory.getTcpChannle("connect"));
		Socket[] links = { server.accept(), server.accept() };
		channle.getCendMessageQueue().add(new TcpMessageBean("hi".getBytes()));
		long deadline = System.currentTimeMillis() + 5000;
		String got = null;
		while (got == null && System.currentTimeMillis() < deadline) {
			for (Socket link : links) {
				if (link.getInputStream().available() >= 2) {
					got = read(link, 2);
				}
			}
			Thread.sleep(20);
		}
		assertEquals("hi", got);

		// An invalid channel is only warned about.
		ClientChannle invalid = new ClientChannle();
		// An empty ClientChannle comes back unchanged, and closing it by object does not throw.
		assertSame(invalid, factory.startTcpClient(invalid));
		factory.closeTcpClient(invalid);
	}

	/**
	 * "ab74c" gives the frame "ab74" with its delimiter kept; the leftover "c" is held and joined
	 * with the next write "d74" into "cd74".
	 */
	@Test
	public void delimiterFramesKeepTheDelimiterAcrossWrites() throws Exception {
		ServerSocket server = server();
		start(channle("delimiter", server));
		Socket s = server.accept();
		write(s, "ab74c");
		assertEquals("ab74", poll(received));
		write(s, "d74");
		assertEquals("cd74", poll(received));
	}

	@Test
	public void lengthFieldFramesAreCut() throws Exception {
		ServerSocket server = server();
		ClientChannle channle = channle("length", server);
		// The delimiter must be cleared, since a channel with both framings is refused.
		channle.setDelimiterByte(null);
		channle.setDelimiterLength(new int[] { 1024, 0, 2, 0, 2 });
		start(channle);
		Socket s = server.accept();
		// The two bytes {0, 3} precede "xyz", and the handler must receive only "xyz", without
		// those bytes.
		s.getOutputStream().write(new byte[] { 0, 3 });
		write(s, "xyz");
		assertEquals("xyz", poll(received));
	}

	/**
	 * init() is called here and TcpClient runs for slot 0 on the test thread, so the refusal is
	 * thrown straight from run.
	 */
	@Test
	public void bothFramingsAreRefused() throws Exception {
		ClientChannle channle = channle("both", server());
		channle.setDelimiterLength(new int[] { 1024, 0, 2, 0, 2 });
		channle.init();
		assertThrows(RuntimeException.class, new TcpClient(0, channle)::run);
	}

	@Test
	public void handlerReplyReachesTheServer() throws Exception {
		ServerSocket server = server();
		ClientChannle channle = channle("reply", server);
		channle.setClientServiceHandlePath(Replier.class.getName());
		start(channle);
		Socket s = server.accept();
		write(s, "ping74");
		assertEquals("pong", read(s, 4));
	}

	@Test
	public void sendMessageByNameReachesTheServer() throws Exception {
		ServerSocket server = server();
		start(channle("send", server));
		Socket s = server.accept();
		factory.sendMessage("send", "hello".getBytes());
		assertEquals("hello", read(s, 5));
	}

	/**
	 * The first channel uses ExampleIdleEventTriggeredServiceImpl with a one-second all-idle time
	 * and must send the server the bytes 0x01 0x02; the second, on the same server, expects both
	 * reader and writer events from IdleRecorder.
	 */
	@Test
	public void idleEventsCallTheNamedService() throws Exception {
		ServerSocket server = server();
		ClientChannle all = channle("idle-all", server);
		IdleStateBean allIdle = new IdleStateBean();
		allIdle.setAllIdleTime(1);
		allIdle.setUnit(TimeUnit.SECONDS);
		allIdle.setIdleEventTriggeredServicePath(ExampleIdleEventTriggeredServiceImpl.class.getName());
		all.setIdleState(allIdle);
		start(all);
		Socket s = server.accept();
		assertArrayEquals(new byte[] { 0x01, 0x02 }, read(s, 2).getBytes());

		ClientChannle readerWriter = channle("idle-rw", server);
		IdleStateBean rw = new IdleStateBean();
		rw.setReaderIdleTime(1);
		rw.setWriterIdleTime(1);
		rw.setUnit(TimeUnit.SECONDS);
		rw.setIdleEventTriggeredServicePath(IdleRecorder.class.getName());
		readerWriter.setIdleState(rw);
		start(readerWriter);
		// The accepted socket is never written or read, so both reader and writer timeouts can
		// expire.
		server.accept();
		List<String> events = new ArrayList<String>();
		events.add(poll(idleEvents));
		events.add(poll(idleEvents));
		assertTrue(events.toString(), events.contains("reader") && events.contains("writer"));
	}

	/**
	 * reConnectNum 1 allows one reconnect: after the first socket is closed the client comes back
	 * with the count at 0, sending still works over the new link, and once that link is closed no
	 * third connection arrives.
	 */
	@Test
	public void reconnectAfterDropUntilCountIsZero() throws Exception {
		ServerSocket server = server();
		ClientChannle channle = channle("reconnect", server);
		channle.setReConnectNum(1);
		start(channle);
		server.accept().close();
		Socket second = server.accept();
		assertEquals(0, channle.getReConnectNum());
		factory.sendMessage("reconnect", "again".getBytes());
		assertEquals("again", read(second, 5));
		second.close();
		assertNoConnection(server);
	}

	/**
	 * closeTcpClient returns true for a known name, the server then reads end of stream (-1), the
	 * link's event loop group terminates, the name is unregistered and no reconnect follows; an
	 * unknown name returns false.
	 */
	@Test
	public void closeEndsLinksAndStopsReconnect() throws Exception {
		ServerSocket server = server();
		ClientChannle channle = start(channle("close", server));
		awaitLink(channle);
		Socket s = server.accept();
		assertTrue(factory.closeTcpClient("close"));
		s.setSoTimeout(5000);
		assertEquals(-1, s.getInputStream().read());
		// The link's event loop threads end with it.
		assertTrue(channle.getChannle()[0].eventLoop().parent().terminationFuture().await(5, TimeUnit.SECONDS));
		assertNull(factory.getTcpChannle("close"));
		assertNoConnection(server);
		assertFalse(factory.closeTcpClient("no-such-channel"));
	}

	@Test
	public void channelsAreFoundByLocalAddress() throws Exception {
		ServerSocket server = server();
		ClientChannle channle = start(channle("lookup", server));
		Socket s = server.accept();
		String local = awaitLink(channle);
		assertEquals(s.getRemoteSocketAddress().toString(), local);
		assertSame(channle, TcpClientFactory.getChannel(local));
		assertEquals("lookup", TcpClient.getChannelName(local));
		write(s, "who74");
		// getChannelName called inside the callback resolves the same channel name.
		assertEquals("lookup", poll(names));
		assertNull(TcpClientFactory.getChannel("no-such-address"));
		assertNull(TcpClient.getChannelName("no-such-address"));
	}
}
