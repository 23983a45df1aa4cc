/*
 * Imitates the IBM i sign-on server at password level 2. serve answers the seed exchange and then
 * checks each sign-on or password change by recomputing the SHA-1 substitute. That substitute is
 * built from the stored clear password, the user padded to ten characters, both seeds and a
 * sequence number. After a successful check, a password change writes the decoded new password
 * into the shared map. Request 0x7006 ends the loop.
 */
package com.telbetix.standin.ibmi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * The sign-on server (as-signon) at password level 2: SHA-1 password substitutes checked against the
 * stored clear passwords, and the change of password.
 */
final class Signon {

	static final int SERVER_ID = 0xE009;
	static final int RC_OK = 0;
	static final int RC_PASSWORD_INCORRECT = 0x0003000B;
	static final int RC_USER_UNKNOWN = 0x00020001;
	static final Charset EBCDIC = Charset.forName("IBM037");

	private static final SecureRandom RANDOM = new SecureRandom();

	private final Data data;

	Signon(Data data) {
		this.data = data;
	}

	static byte[] seed() {
		byte[] seed = new byte[8];
		RANDOM.nextBytes(seed);
		return seed;
	}

	static String user(byte[] ebcdic) {
		return new String(ebcdic, EBCDIC).trim().toUpperCase(Locale.ROOT);
	}

	/** The return code of a sign-on of the user with this substitute, for the seeds of the connection. */
	int check(String user, byte[] substitute, byte[] serverSeed, byte[] clientSeed) {
		String password = data.passwords.get(user);
		if (password == null) {
			return RC_USER_UNKNOWN;
		}
		byte[] expected = sha(token(user, password), serverSeed, clientSeed, userBytes(user), sequence(1));
		return MessageDigest.isEqual(expected, substitute) ? RC_OK : RC_PASSWORD_INCORRECT;
	}

	void serve(InputStream in, OutputStream out) throws IOException {
		byte[] clientSeed = null;
		byte[] serverSeed = seed();
		Frame f;
		while ((f = Frame.read(in)) != null) {
			switch (f.requestId()) {
			case 0x7003: {
				clientSeed = f.codePoints().get(0x1103);
				f.reply(SERVER_ID, 0xF003).int32(RC_OK).int32(10).u16(0x1101).int32(0x00070400).int32(8).u16(0x1102)
						.u16(2).codePoint(0x1103, serverSeed).codePoint(0x1119, new byte[] { 2 }).send(out);
				break;
			}
			case 0x7004: {
				Map<Integer, byte[]> cps = f.codePoints();
				String user = user(cps.get(0x1104));
				int rc = check(user, cps.get(0x1105), serverSeed, clientSeed);
				Log.line("sign-on " + user + (rc == RC_OK ? " ok" : " refused"));
				Frame.Reply reply = f.reply(SERVER_ID, 0xF004).int32(rc);
				if (rc == RC_OK) {
					reply.int32(10).u16(0x1114).int32(data.ccsid);
				}
				reply.send(out);
				break;
			}
			case 0x7005: {
				Map<Integer, byte[]> cps = f.codePoints();
				String user = user(cps.get(0x1104));
				int rc = check(user, cps.get(0x1105), serverSeed, clientSeed);
				if (rc == RC_OK) {
					String newPassword = unprotect(user, data.passwords.get(user), cps.get(0x110D),
							Frame.int32(cps.get(0x111D), 0), serverSeed, clientSeed);
					data.passwords.put(user, newPassword);
				}
				Log.line("change password " + user + (rc == RC_OK ? " ok" : " refused"));
				f.reply(SERVER_ID, 0xF005).int32(rc).send(out);
				break;
			}
			case 0x7006:
				return;
			default:
				Log.line("sign-on: ignored request " + Integer.toHexString(f.requestId()));
			}
		}
	}

	/** Decodes the new password protected with the old password's token (sequence 2, 3, ...). */
	private static String unprotect(String user, String oldPassword, byte[] protectedBytes, int length,
			byte[] serverSeed, byte[] clientSeed) {
		byte[] token = token(user, oldPassword);
		byte[] clear = new byte[protectedBytes.length];
		for (int block = 0; block * 20 < protectedBytes.length; block++) {
			byte[] key = sha(token, serverSeed, clientSeed, userBytes(user), sequence(2 + block));
			for (int i = 0; i < 20 && block * 20 + i < clear.length; i++) {
				clear[block * 20 + i] = (byte) (protectedBytes[block * 20 + i] ^ key[i]);
			}
		}
		return trimPassword(new String(Arrays.copyOf(clear, length), StandardCharsets.UTF_16BE));
	}

	static byte[] token(String user, String password) {
		return sha(userBytes(user), trimPassword(password).getBytes(StandardCharsets.UTF_16BE));
	}

	private static String trimPassword(String password) {
		int end = password.length();
		while (end > 0 && (password.charAt(end - 1) == ' ' || password.charAt(end - 1) == '\u3000'
				|| password.charAt(end - 1) == '\0')) {
			end--;
		}
		return password.substring(0, end);
	}

	private static byte[] userBytes(String user) {
		return String.format("%-10s", user).getBytes(StandardCharsets.UTF_16BE);
	}

	private static byte[] sequence(long n) {
		byte[] b = new byte[8];
		for (int i = 7; i >= 0; i--, n >>= 8) {
			b[i] = (byte) n;
		}
		return b;
	}

	static byte[] sha(byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			for (byte[] part : parts) {
				md.update(part);
			}
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
