/*
 * Answers, on one remote command connection, the exchange-attributes request and the program
 * calls, and remembers per connection the client CCSID, the user being listed and the verified
 * environment. Calls are matched by program name and parameter count only, whatever library the
 * client names.
 */
package com.telbetix.standin.ibmi;

import com.ibm.as400.access.CharConverter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The remote command server's program calls: the Sme.UP program JAJAC0 (INZJAC, LISAMB, DATAMB VER,
 * DATSES CON) and QWCRSVAL for the system values. State is kept per connection, as one login uses one
 * connection: the client CCSID, the user whose environments are listed, the verified environment.
 */
final class Programs {

	private static final int PAGE_ENTRIES = 20;
	private static final int ENTRY_LENGTH = 50;

	private final Data data;
	private final Queues queues;
	private final String signedOnUser;

	private int clientCcsid;
	private String listUser;
	private Data.Environment verified;

	Programs(Data data, Queues queues, String signedOnUser) {
		this.data = data;
		this.queues = queues;
		this.signedOnUser = signedOnUser;
		this.clientCcsid = data.ccsid;
	}

	/** Serves one request; false when the client ends the connection. */
	boolean serve(Frame f, OutputStream out) throws IOException {
		switch (f.requestId()) {
		case 0x1001:
			f.reply(HostServer.RMTCMD, 0x8001).u16(0).int32(data.ccsid).bytes("2924".getBytes(Signon.EBCDIC))
					.int32(0x00070400).u16(10).send(out);
			return true;
		case 0x1003:
			call(f, out);
			return true;
		case 0x1004:
			return false;
		default:
			Log.line("rmtcmd: ignored request " + Integer.toHexString(f.requestId()));
			return true;
		}
	}

	private void call(Frame f, OutputStream out) throws IOException {
		String program = new String(f.bytes(20, 10), Signon.EBCDIC).trim();
		String library = new String(f.bytes(30, 10), Signon.EBCDIC).trim();
		int count = f.u16(41);
		List<byte[]> params = new ArrayList<>();
		int[] usages = new int[count];
		int offset = 43;
		for (int i = 0; i < count; i++) {
			int ll = f.int32(offset);
			int maxLength = f.int32(offset + 6);
			usages[i] = f.u16(offset + 10);
			// the client strips trailing zeros of the input: pad to the full length
			params.add(Arrays.copyOf(f.bytes(offset + 12, ll - 12), maxLength));
			offset += ll;
		}
		Log.line("call " + library + "/" + program + " with " + count + " parameters");
		boolean done;
		if (program.equals("JAJAC0") && count == 9) {
			jajac0(params);
			done = true;
		} else if (program.equals("QWCRSVAL") && count == 5) {
			// A system value absent from the data file is answered as program not found (CPF9811),
			// unlike a real IBM i, where QWCRSVAL is always present.
			done = qwcrsval(params);
		} else {
			done = false;
		}
		if (!done) {
			byte[] text = ("Program " + program + " in library " + library + " not found.").getBytes(Signon.EBCDIC);
			byte[] none = String.format("%-10s", "").getBytes(Signon.EBCDIC);
			f.reply(HostServer.RMTCMD, 0x8003).u16(0x0500).u16(1).int32(41 + text.length).u16(0x1102)
					.bytes("CPF9811".getBytes(Signon.EBCDIC)).bytes("15".getBytes(Signon.EBCDIC)).u16(40)
					.bytes(String.format("%-10s", "QCPFMSG").getBytes(Signon.EBCDIC)).bytes(none).u16(0)
					.u16(text.length).bytes(text).send(out);
			return;
		}
		Frame.Reply reply = f.reply(HostServer.RMTCMD, 0x8003).u16(0).u16(0);
		for (int i = 0; i < count; i++) {
			if (usages[i] != 11 && usages[i] != 21) {
				byte[] value = params.get(i);
				reply.int32(12 + value.length).u16(0x1103).int32(value.length).u16(12).bytes(value);
			}
		}
		reply.send(out);
	}

	/** QWCRSVAL: one binary system value into the 32-byte receiver. */
	private boolean qwcrsval(List<byte[]> params) {
		String name = new String(params.get(3), Signon.EBCDIC).trim();
		Integer value = data.systemValues.get(name);
		if (value == null) {
			return false;
		}
		byte[] receiver = params.get(0);
		Arrays.fill(receiver, (byte) 0);
		put32(receiver, 0, 1);
		put32(receiver, 4, 8);
		System.arraycopy(String.format("%-10s", name).getBytes(Signon.EBCDIC), 0, receiver, 8, 10);
		receiver[18] = (byte) 0xC2;
		receiver[19] = 0x40;
		put32(receiver, 20, 4);
		put32(receiver, 24, value);
		return true;
	}

	private static void put32(byte[] b, int offset, int v) {
		b[offset] = (byte) (v >> 24);
		b[offset + 1] = (byte) (v >> 16);
		b[offset + 2] = (byte) (v >> 8);
		b[offset + 3] = (byte) v;
	}

	/** JAJAC0: reads the text parameters in the client's CCSID and writes back p7 (receipt) and p8 (reply). */
	private void jajac0(List<byte[]> params) throws UnsupportedEncodingException {
		CharConverter converter = new CharConverter(clientCcsid);
		String[] p = new String[9];
		for (int i = 0; i < 9; i++) {
			p[i] = converter.byteArrayToString(params.get(i));
		}
		String message = p[1].trim();
		String function = p[2].trim();
		String receipt = "";
		StringBuilder reply = new StringBuilder(p[8]);
		Log.line("JAJAC0 " + message + " " + function + " " + p[3].trim());
		if (message.equals("INZJAC")) {
			clientCcsid = Integer.parseInt(p[6].substring(35, 50).trim());
			converter = new CharConverter(clientCcsid);
		} else if (message.equals("LISAMB") && function.equals("LET")) {
			String key = p[6].substring(35, 50).trim();
			if (listUser == null || !key.matches("\\d{4}")) {
				listUser = key;
				key = "";
			}
			List<Data.Environment> after = data.listedAfter(listUser, key);
			reply.setLength(0);
			for (Data.Environment e : after.subList(0, Math.min(PAGE_ENTRIES, after.size()))) {
				reply.append(String.format("%-15s%-10s%-25.25s", e.code, e.name, e.description));
			}
			receipt = after.size() <= PAGE_ENTRIES ? "FINE" : "";
		} else if (message.equals("DATAMB") && function.equals("VER")) {
			String user = p[6].substring(25, 35).trim();
			String key = p[6].substring(35, 50).trim();
			Data.Environment environment = data.find(user, key);
			if (environment == null) {
				receipt = "ERROR";
				reply.setLength(0);
				reply.append("Environment " + key + " not allowed for user " + user);
			} else {
				verified = environment;
			}
		} else if (message.equals("DATSES") && function.equals("CON")) {
			String user = p[6].substring(181, 191).trim().toUpperCase(Locale.ROOT);
			if (verified == null) {
				receipt = "ERROR";
				reply.setLength(0);
				reply.append("No environment verified for user " + user);
			} else {
				String sessionId = queues.open(user, verified, clientCcsid);
				reply.replace(30, 36, sessionId);
			}
		} else {
			receipt = "ERROR";
			reply.setLength(0);
			reply.append("Unknown JAJAC0 call " + message + " " + function + " by " + signedOnUser);
		}
		params.set(7, converter.stringToByteArray(fit(receipt, params.get(7).length)));
		params.set(8, converter.stringToByteArray(fit(reply.toString(), params.get(8).length)));
	}

	private static String fit(String text, int length) {
		return String.format("%-" + length + "." + length + "s", text);
	}
}
