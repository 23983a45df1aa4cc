/*
 * Keeps named in-memory data queues and creates the two queues of a session when JAJAC0 opens one.
 * A worker thread per session gathers request entries up to one marked FINE. It ends the session
 * on F-E, ignores PING, answers environment changes with XML and anything else with an error. Only
 * session queues exist here: any other name gets CPF9801, and all queues are lost when the process
 * ends.
 */
package com.telbetix.standin.ibmi;

import com.ibm.as400.access.CharConverter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The data queues of the system, shared by all connections, the data queue server's requests, and the
 * Sme.UP sessions behind the queues SMEUPUIDQ/ECTS&lt;id&gt; (requests) and SMEUPUIDQ/ESTC&lt;id&gt; (answers).
 */
final class Queues {

	private static final String LIBRARY = "SMEUPUIDQ";
	private static final int HEADER_LENGTH = 73;
	private static final int MAX_TEXT = 1000;
	private static final String LAST = "FINE";
	private static final Pattern CHANGE_ENVIRONMENT = Pattern.compile("C\\(COL;CHG;\\)\\s*1\\(IU;;([^)]*)\\)");

	private final Map<String, BlockingDeque<byte[]>> queues = new ConcurrentHashMap<>();
	private final AtomicInteger sessions = new AtomicInteger(100000);
	private final AtomicInteger funIds = new AtomicInteger();
	private final Data data;

	Queues(Data data) {
		this.data = data;
	}

	/** Opens a session: its queues and the worker that answers its requests. Returns the session id. */
	String open(String user, Data.Environment environment, int ccsid) {
		String id = String.valueOf(sessions.incrementAndGet());
		BlockingDeque<byte[]> requests = new LinkedBlockingDeque<>();
		queues.put(LIBRARY + "/ECTS" + id, requests);
		queues.put(LIBRARY + "/ESTC" + id, new LinkedBlockingDeque<>());
		Thread worker = new Thread(() -> work(id, user, environment, ccsid, requests), "session-" + id);
		worker.setDaemon(true);
		worker.start();
		Log.line("session " + id + " opened for " + user + " in " + environment.code);
		return id;
	}

	private void work(String id, String user, Data.Environment environment, int ccsid,
			BlockingDeque<byte[]> requests) {
		try {
			CharConverter converter = new CharConverter(ccsid);
			StringBuilder request = new StringBuilder();
			while (true) {
				String entry = converter.byteArrayToString(requests.takeFirst());
				String header = entry.substring(0, Math.min(HEADER_LENGTH, entry.length()));
				request.append(entry.length() > HEADER_LENGTH ? entry.substring(HEADER_LENGTH) : "");
				if (header.length() < HEADER_LENGTH || !header.substring(63).trim().equals(LAST)) {
					continue;
				}
				String fun = request.toString().trim();
				request.setLength(0);
				Log.line("session " + id + " FUN " + (fun.length() > 60 ? fun.substring(0, 60) + "..." : fun));
				String seq = header.substring(0, 3);
				Matcher chg = CHANGE_ENVIRONMENT.matcher(fun);
				if (fun.startsWith("C(COL;F-E;)")) {
					queues.remove(LIBRARY + "/ECTS" + id);
					queues.remove(LIBRARY + "/ESTC" + id);
					Log.line("session " + id + " ended");
					return;
				} else if (fun.equals("PING")) {
					continue;
				} else if (chg.find()) {
					Data.Environment target = data.find(user, chg.group(1));
					if (target == null) {
						answer(id, seq, converter, error("Environment " + chg.group(1) + " not allowed for user " + user));
					} else {
						environment = target;
						answer(id, seq, converter, environmentXml(id, user, environment));
					}
				} else {
					answer(id, seq, converter, error("FUN not supported: " + fun));
				}
			}
		} catch (InterruptedException | UnsupportedEncodingException e) {
			Log.line("session " + id + " stopped: " + e);
		}
	}

	private String environmentXml(String id, String user, Data.Environment e) {
		String body = "<Oggetto Tipo=\"AMB\" Codice=\"" + escape(e.code) + "\" Nome=\"" + escape(e.name)
				+ "\" Testo=\"" + escape(e.description) + "\"/>";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				.append("<UiSmeup IdFun=\"F").append(String.format("%09d", funIds.incrementAndGet()))
				.append("\" Utente=\"").append(escape(user)).append("\" Sessione=\"").append(id).append("\">")
				.append("<Messaggi><Messaggio Livello=\"00\" Testo=\"Ambiente ").append(escape(e.name))
				.append(" attivato\"/></Messaggi><Ambiente>").append(body).append("</Ambiente>")
				.append("</UiSmeup>");
		return xml.toString();
	}

	private static String error(String text) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><UiSmeup><Messaggi><Messaggio Livello=\"90\" Testo=\""
				+ escape(text) + "\"/></Messaggi></UiSmeup>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Writes the answer in entries of at most 1000 characters, at least two, the last marked FINE. */
	private void answer(String id, String seq, CharConverter converter, String text) {
		BlockingDeque<byte[]> answers = queues.get(LIBRARY + "/ESTC" + id);
		int chunk = Math.max(1, Math.min(MAX_TEXT, (text.length() + 1) / 2));
		for (int start = 0; start < text.length(); start += chunk) {
			int end = Math.min(text.length(), start + chunk);
			String header = String.format("%-3.3s%-60s%-10s", seq, "", end == text.length() ? LAST : "");
			answers.addLast(converter.stringToByteArray(header + text.substring(start, end)));
		}
	}

	/** Serves one data queue request; false when the connection is to be closed. */
	boolean serve(Frame f, Socket socket, PushbackInputStream in, OutputStream out) throws IOException {
		int id = f.requestId();
		if (id == 0x0000) {
			f.reply(HostServer.DTAQ, 0x8000).u16(0).int32(1).send(out);
			return true;
		}
		if (id != 0x0002 && id != 0x0005) {
			Log.line("dtaq: ignored request " + Integer.toHexString(id));
			return true;
		}
		String name = new String(f.bytes(20, 10), Signon.EBCDIC).trim();
		String library = new String(f.bytes(30, 10), Signon.EBCDIC).trim();
		BlockingDeque<byte[]> queue = queues.get(library + "/" + name);
		if (queue == null) {
			byte[] text = ("CPF9801  Object " + name + " in library " + library + " not found.")
					.getBytes(Signon.EBCDIC);
			f.reply(HostServer.DTAQ, 0x8002).u16(0xF001).int32(6 + text.length).u16(0x1102).bytes(text).send(out);
			return true;
		}
		if (id == 0x0005) {
			queue.addLast(f.codePoints(42).get(0x5001));
			Log.line("write " + library + "/" + name);
			f.reply(HostServer.DTAQ, 0x8002).u16(0xF000).send(out);
			return true;
		}
		int wait = f.int32(43);
		boolean peek = (f.data[47] & 0xFF) == 0xF1;
		Log.line("read " + library + "/" + name + " waiting " + wait + " s");
		byte[] entry = take(queue, wait, socket, in);
		if (entry == null) {
			if (closed(socket, in)) {
				return false;
			}
			f.reply(HostServer.DTAQ, 0x8002).u16(0xF006).send(out);
			return true;
		}
		byte[] sender = new byte[36];
		Arrays.fill(sender, (byte) 0x40);
		try {
			f.reply(HostServer.DTAQ, 0x8003).u16(0).bytes(sender).codePoint(0x5001, entry).send(out);
			// A peek here removes the entry and puts it back at the front after sending, unlike a
			// real peek, which leaves the entry in place throughout.
			if (peek) {
				queue.addFirst(entry);
			}
		} catch (IOException e) {
			queue.addFirst(entry);
			throw e;
		}
		return true;
	}

	/** Waits for an entry (wait &lt; 0: forever), giving up when the client goes away. */
	private static byte[] take(BlockingDeque<byte[]> queue, int wait, Socket socket, PushbackInputStream in)
			throws IOException {
		long deadline = System.currentTimeMillis() + wait * 1000L;
		try {
			while (true) {
				byte[] entry = queue.pollFirst(200, TimeUnit.MILLISECONDS);
				if (entry != null) {
					return entry;
				}
				if ((wait >= 0 && System.currentTimeMillis() >= deadline) || closed(socket, in)) {
					return null;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/** True when the client closed the connection; a byte it sent meanwhile is kept for the next read. */
	private static boolean closed(Socket socket, PushbackInputStream in) throws IOException {
		int timeout = socket.getSoTimeout();
		try {
			socket.setSoTimeout(1);
			int b = in.read();
			if (b < 0) {
				return true;
			}
			in.unread(b);
			return false;
		} catch (SocketTimeoutException e) {
			return false;
		} finally {
			socket.setSoTimeout(timeout);
		}
	}
}
