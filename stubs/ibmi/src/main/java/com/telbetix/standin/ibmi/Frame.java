package com.telbetix.standin.ibmi;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * One host-server datastream frame: a 20-byte header (length, header id, server id, CS instance,
 * correlation id, template length, request id) and its body; plus the builder of the replies.
 */
final class Frame {

	final byte[] data;

	private Frame(byte[] data) {
		this.data = data;
	}

	/** The next frame, or null when the client closed the connection. */
	static Frame read(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		byte[] length = new byte[4];
		try {
			din.readFully(length);
		} catch (EOFException e) {
			return null;
		}
		int total = int32(length, 0);
		if (total < 20 || total > 1 << 24) {
			throw new IOException("Bad frame length " + total);
		}
		byte[] data = new byte[total];
		System.arraycopy(length, 0, data, 0, 4);
		din.readFully(data, 4, total - 4);
		return new Frame(data);
	}

	int requestId() {
		return u16(18);
	}

	int templateLength() {
		return u16(16);
	}

	int u16(int offset) {
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	int int32(int offset) {
		return int32(data, offset);
	}

	static int int32(byte[] b, int offset) {
		return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 2] & 0xFF) << 8)
				| (b[offset + 3] & 0xFF);
	}

	byte[] bytes(int offset, int length) {
		byte[] b = new byte[length];
		System.arraycopy(data, offset, b, 0, length);
		return b;
	}

	/** The LL/CP items from the offset on: code point to its data (the bytes after LL and CP). */
	Map<Integer, byte[]> codePoints(int offset) {
		Map<Integer, byte[]> cps = new HashMap<>();
		while (offset + 6 <= data.length) {
			int ll = int32(offset);
			if (ll < 6 || offset + ll > data.length) {
				break;
			}
			cps.put(u16(offset + 4), bytes(offset + 6, ll - 6));
			offset += ll;
		}
		return cps;
	}

	/** The LL/CP items after the template. */
	Map<Integer, byte[]> codePoints() {
		return codePoints(20 + templateLength());
	}

	/** Builds a reply to this frame: it echoes the CS instance and correlation id. */
	Reply reply(int serverId, int replyId) {
		return new Reply(this, serverId, replyId);
	}

	static final class Reply {
		private final ByteArrayOutputStream body = new ByteArrayOutputStream();
		private final byte[] header = new byte[20];

		private Reply(Frame request, int serverId, int replyId) {
			header[6] = (byte) (serverId >> 8);
			header[7] = (byte) serverId;
			System.arraycopy(request.data, 8, header, 8, 8);
			header[18] = (byte) (replyId >> 8);
			header[19] = (byte) replyId;
		}

		Reply headerId(int id) {
			header[4] = (byte) (id >> 8);
			header[5] = (byte) id;
			return this;
		}

		Reply u8(int v) {
			body.write(v);
			return this;
		}

		Reply u16(int v) {
			body.write(v >> 8);
			body.write(v);
			return this;
		}

		Reply int32(int v) {
			return u16(v >>> 16).u16(v & 0xFFFF);
		}

		Reply bytes(byte[] b) {
			body.write(b, 0, b.length);
			return this;
		}

		Reply codePoint(int cp, byte[] b) {
			return int32(6 + b.length).u16(cp).bytes(b);
		}

		void send(OutputStream out) throws IOException {
			byte[] b = body.toByteArray();
			int total = 20 + b.length;
			header[0] = (byte) (total >> 24);
			header[1] = (byte) (total >> 16);
			header[2] = (byte) (total >> 8);
			header[3] = (byte) total;
			synchronized (out) {
				out.write(header);
				out.write(b);
				out.flush();
			}
		}
	}
}
