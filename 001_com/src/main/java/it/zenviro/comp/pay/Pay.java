/*
 * Builds a payment link from setup attributes and a NAME/VALUE data table, and holds a random
 * per-instance seed for keyed digests. getURL joins the protocol, host and file attributes with a
 * query string that queryString makes from the table rows. It URL-encodes the values in UTF-8 and
 * ends the query with a charset parameter. mac hashes the seed followed by the caller's text with
 * SHA-256 and returns lowercase hex. The probablyPaid flag is only stored and read here.
 */
package it.zenviro.comp.pay;

import it.zenviro.comp.BasicTelbetixUIComponent;
import it.zenviro.comp.ComponentType;
import it.zenviro.setup.SetupFieldType;
import it.zenviro.transformer.table.TelbetixTable;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Optional;
import java.util.stream.Collectors;

public class Pay extends BasicTelbetixUIComponent {

	private static final long serialVersionUID = 1L;

	private static final String DEFAULT_IMAGE_URL = "https://www.paypalobjects.com/webstatic/en_US/btn/btn_buynow_pp_142x27.png";

	/**
	 * Writes each byte as two lowercase hex digits, so a 32-byte SHA-256 digest becomes a
	 * 64-character string.
	 */
	private static String byteToHex(byte[] hash) {
		try (Formatter formatter = new Formatter();) {
			for (byte b : hash) {
				formatter.format("%02x", b);
			}
			return formatter.toString();
		}
	}

	/**
	 * Returns a new array holding first followed by second; a 16-byte seed plus a 3-byte input
	 * gives 19 bytes.
	 */
	private static byte[] concat(byte[] first, byte[] second) {
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * Returns null unless the table has both NAME and VALUE columns. Each row becomes name=value,
	 * and only the value is URL-encoded. For rows (amount, "10 00") and (custom, "x"), the result
	 * is "amount=10+00&custom=x&charset=UTF-8".
	 */
	private static String queryString(TelbetixTable t) {

		String ret = null;

		if (!t.getColumnNames().contains(NAME) || !t.getColumnNames().contains(VALUE)) return ret;

		ret = t.getRows().stream().map(r -> {
			StringBuilder sb = new StringBuilder(r.get(NAME).getCodice());
			sb.append("=");
			try {
				// If encoding throws, the stack trace is printed and the pair stays as "name="
				// with no value.
				sb.append(URLEncoder.encode(r.get(VALUE).getCodice(), CHARSET));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return sb;
		}).collect(Collectors.joining("&"));

		// A table with no rows joins to an empty string, which is returned without the charset
		// suffix.
		if (null == ret || ret.trim().isEmpty()) return ret;

		ret += "&charset=" + CHARSET;

		return ret;

	}

	private static String toSHA256(byte[] bs) throws NoSuchAlgorithmException {
		MessageDigest crypt = MessageDigest.getInstance(SHA256_ALGORITHM);
		crypt.reset();
		crypt.update(bs);
		return byteToHex(crypt.digest());
	}

	// random per-instance secret prepended to the data hashed by mac()
	private final byte[] seed = new byte[16];

	public Pay() {
		super();
		// Each instance gets its own 16 random bytes, so mac results from two instances differ for
		// the same input.
		new SecureRandom().nextBytes(seed);
	}

	public Pay(String id) {
		super(id);
		new SecureRandom().nextBytes(seed);
	}

	private Optional<String> from(SetupFieldType name) {
		return Optional.ofNullable(getResolvedAttrValue(name));
	}

	/**
	 * The URL constructor checks the attribute, or the default image address when the attribute is
	 * absent, and throws MalformedURLException if it cannot be parsed.
	 */
	public String getButtonImageURL() throws MalformedURLException {
		return new URL(from(SetupFieldType.PAY_BUTTON_IMAGE).orElse(DEFAULT_IMAGE_URL)).toExternalForm();
	}

	@Override
	public ComponentType getComponentType() {
		return ComponentType.PAY;
	}

	public Optional<String> getCustom() {
		// Looks for rows whose NAME cell is "custom"; returns empty when there is none, and any
		// one of them when there are several.
		return getData().getRows().stream().filter(r -> CUSTOM.equals(r.get(NAME).getCodice())).map(r -> r.get(VALUE).getCodice()).findAny();
	}

	private TelbetixTable data;

	public TelbetixTable getData() {
		return data;
	}

	private byte[] getSeed() {
		return seed;
	}

	public String getURL() throws MalformedURLException {

		TelbetixTable t = getData();
		// Missing attributes fall back to protocol "https", host "error" and an empty file.
		URL u = new URL(from(SetupFieldType.PAY_PROTOCOL).orElse("https"), from(SetupFieldType.PAY_HOST).orElse("error"), from(SetupFieldType.PAY_FILE).orElse(""));

		StringBuilder sb = new StringBuilder(u.toExternalForm());
		// The "?" is added even when there is no query string, so the link then ends in "?".
		sb.append("?");
		String qs = queryString(t);
		if (null != qs && !qs.isEmpty()) sb.append(qs);

		return sb.toString();

	}

	private boolean probablyPaid;

	public boolean isProbablyPaid() {
		return probablyPaid;
	}

	/**
	 * Digests the seed bytes followed by the UTF-8 bytes of s; repeated calls on the same instance
	 * give the same 64-character hex value.
	 */
	public String mac(String s) throws NoSuchAlgorithmException {
		return toSHA256(concat(getSeed(), s.getBytes(StandardCharsets.UTF_8)));
	}

	public void setData(TelbetixTable data) {
		this.data = data;
	}

	public void setProbablyPaid(boolean probablyPaid) {
		this.probablyPaid = probablyPaid;
	}

	@Override
	public String toString() {
		// The seed is masked so that the secret never appears in string output.
		return "{\"data\":\"" + data + "\",\"probablyPaid\":\"" + probablyPaid + "\",\"seed\":\"***\"}";
	}

	private static final String NAME = "NAME";
	private static final String VALUE = "VALUE";
	public static final String CUSTOM = "custom";
	public static final String STATUS = "status";
	private static final String CHARSET = StandardCharsets.UTF_8.name();
	private static final String SHA256_ALGORITHM = "SHA-256";

}
