package com.telbetix.standin.ibmi;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A connection to the remote command (as-rmtcmd) or data queue (as-dtaq) server: the exchange of seeds
 * (7001), the start of the server with the user's password substitute (7002), then the service's own
 * requests.
 */
final class HostServer {

	static final int RMTCMD = 0xE008;
	static final int DTAQ = 0xE007;

	private static final AtomicInteger JOB_NUMBER = new AtomicInteger(100000);

	private final Data data;
	private final Signon signon;
	private final Queues queues;

	HostServer(Data data, Signon signon, Queues queues) {
		this.data = data;
		this.signon = signon;
		this.queues = queues;
	}

	void serve(int serverId, Socket socket) throws IOException {
		PushbackInputStream in = new PushbackInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		byte[] clientSeed = null;
		byte[] serverSeed = Signon.seed();
		String user = null;
		Programs programs = null;
		Frame f;
		while ((f = Frame.read(in)) != null) {
			int id = f.requestId();
			if (id == 0x7001) {
				clientSeed = f.bytes(20, 8);
				f.reply(serverId, 0xF001).headerId(2).int32(Signon.RC_OK).bytes(serverSeed).send(out);
			} else if (id == 0x7002) {
				Map<Integer, byte[]> cps = f.codePoints();
				String candidate = Signon.user(cps.get(0x1104));
				int rc = signon.check(candidate, cps.get(0x1105), serverSeed, clientSeed);
				Log.line("start server " + Integer.toHexString(serverId) + " for " + candidate + " rc "
						+ Integer.toHexString(rc));
				Frame.Reply reply = f.reply(serverId, 0xF002).int32(rc);
				if (rc != Signon.RC_OK) {
					reply.send(out);
					return;
				}
				user = candidate;
				String job = JOB_NUMBER.incrementAndGet() + "/" + user + "/"
						+ (serverId == RMTCMD ? "QZRCSRVS" : "QZHQSSRV");
				byte[] jobName = job.getBytes(Signon.EBCDIC);
				reply.int32(10 + jobName.length).u16(0x111F).int32(37).bytes(jobName).send(out);
				programs = new Programs(data, queues, user);
			} else if (user == null) {
				Log.line("request " + Integer.toHexString(id) + " before the start of the server: closed");
				return;
			} else if (serverId == RMTCMD) {
				if (!programs.serve(f, out)) {
					return;
				}
			} else if (!queues.serve(f, socket, in, out)) {
				return;
			}
		}
	}
}
