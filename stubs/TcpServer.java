// Stand-in for the remote server that App connects to (127.0.0.1:6574); not part of the client.
// Run: java stubs/TcpServer.java [port]. Prints what each client sends as hex; each line typed on
// standard input is sent, without its newline, to every client; an empty line closes them all.
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TcpServer {
	private static final List<Socket> clients = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6574;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening on " + server.getLocalSocketAddress());
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					clients.add(s);
					System.out.println("connected " + s.getRemoteSocketAddress());
					new Thread(() -> read(s)).start();
				} catch (Exception e) {
					return;
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			for (Socket s : clients) {
				try {
					if (line.isEmpty()) {
						s.close();
					} else {
						s.getOutputStream().write(line.getBytes());
					}
				} catch (Exception e) {
					System.out.println("could not send to " + s.getRemoteSocketAddress());
				}
			}
		}
	}

	private static void read(Socket s) {
		byte[] buf = new byte[1024];
		try (InputStream in = s.getInputStream()) {
			for (int n; (n = in.read(buf)) > 0;) {
				StringBuilder hex = new StringBuilder();
				for (int i = 0; i < n; i++) {
					hex.append(String.format("%02X", buf[i]));
				}
				System.out.println(s.getRemoteSocketAddress() + " sent " + hex);
			}
		} catch (Exception e) {
		}
		clients.remove(s);
		System.out.println("closed " + s.getRemoteSocketAddress());
	}
}
