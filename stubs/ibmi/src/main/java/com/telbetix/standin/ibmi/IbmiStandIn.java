/*
 * STAND-IN FOR AN IBM i (AS/400). Not the real system: a small process that speaks on loopback just
 * what the as400-proxy's unmodified jt400 client sends, so that the proxy can run and be tested on a
 * machine without an IBM i: the port mapper, the sign-on, remote command and data queue host servers
 * (plain and TLS), the Sme.UP program JAJAC0 and the sessions behind its data queues, all worked out
 * from the data file given on the command line.
 */
package com.telbetix.standin.ibmi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Starts the stand-in: {@code java -jar ibmi-standin.jar <data file> [keystore]}. It binds 127.0.0.1 only:
 * the port mapper on 449, the host servers on 8476/8475/8472 and over TLS on 9476/9475/9472.
 */
public class IbmiStandIn {

	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	private static final String KEYSTORE_PASSWORD = "standin";
	private static final Map<String, Integer> PORTS = new LinkedHashMap<>();

	static {
		PORTS.put("as-signon", 8476);
		PORTS.put("as-rmtcmd", 8475);
		PORTS.put("as-dtaq", 8472);
		PORTS.put("as-signon-s", 9476);
		PORTS.put("as-rmtcmd-s", 9475);
		PORTS.put("as-dtaq-s", 9472);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: java -jar ibmi-standin.jar <data file> [PKCS12 keystore]");
			System.exit(2);
		}
		Data data = Data.load(Paths.get(args[0]));
		Path keystore = args.length > 1 ? Paths.get(args[1])
				: Paths.get(args[0]).toAbsolutePath().getParent().resolve("standin.p12");
		Signon signon = new Signon(data);
		Queues queues = new Queues(data);
		HostServer hostServer = new HostServer(data, signon, queues);
		SSLServerSocketFactory tls = tls(keystore);

		listen(new ServerSocket(449, 50, LOOPBACK), "port-mapper", IbmiStandIn::portMapper);
		for (Map.Entry<String, Integer> service : PORTS.entrySet()) {
			boolean secure = service.getKey().endsWith("-s");
			ServerSocket server = secure ? tls.createServerSocket(service.getValue(), 50, LOOPBACK)
					: new ServerSocket(service.getValue(), 50, LOOPBACK);
			String name = service.getKey();
			listen(server, name, socket -> {
				if (name.startsWith("as-signon")) {
					signon.serve(socket.getInputStream(), socket.getOutputStream());
				} else {
					hostServer.serve(name.startsWith("as-rmtcmd") ? HostServer.RMTCMD : HostServer.DTAQ, socket);
				}
			});
		}
		Log.line("IBM i stand-in ready on " + LOOPBACK.getHostAddress() + " with " + args[0]);
	}

	private static SSLServerSocketFactory tls(Path keystore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore)) {
			ks.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context.getServerSocketFactory();
	}

	interface Handler {
		void handle(Socket socket) throws IOException;
	}

	private static void listen(ServerSocket server, String name, Handler handler) {
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					Thread connection = new Thread(() -> {
						Log.line("connection on " + name + " from port " + socket.getPort());
						try (Socket s = socket) {
							handler.handle(s);
						} catch (IOException | RuntimeException e) {
							Log.line(name + " connection closed: " + e);
						}
					}, name + "-" + socket.getPort());
					connection.setDaemon(true);
					connection.start();
				} catch (IOException e) {
					Log.line(name + " accept failed: " + e);
				}
			}
		}, name);
		acceptor.start();
	}

	/** Answers the port of the service whose name the client writes: '+' and the port, or '-'. */
	private static void portMapper(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		byte[] buffer = new byte[64];
		int n = in.read(buffer);
		if (n <= 0) {
			return;
		}
		String service = new String(buffer, 0, n, StandardCharsets.US_ASCII);
		if (PORTS.containsKey(service + "-s")) {
			// the secure name may come in a second write
			socket.setSoTimeout(50);
			try {
				int more = in.read(buffer, n, 2);
				if (more > 0) {
					service = new String(buffer, 0, n + more, StandardCharsets.US_ASCII);
				}
			} catch (SocketTimeoutException e) {
				// the plain service
			}
		}
		Integer port = PORTS.get(service);
		Log.line("port mapper: " + service + " -> " + port);
		byte[] reply = new byte[5];
		reply[0] = (byte) (port == null ? '-' : '+');
		if (port != null) {
			reply[3] = (byte) (port >> 8);
			reply[4] = (byte) (int) port;
		}
		OutputStream out = socket.getOutputStream();
		out.write(reply);
		out.flush();
	}
}
