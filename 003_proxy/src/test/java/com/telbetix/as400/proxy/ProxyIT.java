/*
 * Runs the proxy end to end: start() clears target/it, writes a data file for the stubs/ibmi
 * server, starts that server and the WAR in Payara Micro, and waits until each logs that it is
 * ready. The tests then speak HTTP through call and login and read the log files both processes
 * write. Their Order matters: Order 9 reads the events that the logins of Orders 2 and 3, the
 * logout of Order 5 and the password change of Order 6 left behind, and Order 6 changes CHGUSR's
 * password for the rest of the run. Every started process is kept in PROCESSES and destroyed after
 * the last test.
 */
package com.telbetix.as400.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs of the proxy as its users run them: over HTTP, the WAR in Payara Micro, against the IBM i
 * stand-in of stubs/ibmi, both started here with a data file written here.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProxyIT {

	/**
	 * Every file of the run lives under target/it, which start() empties first, so logs and events
	 * hold only this run's lines.
	 */
	private static final Path DIR = Paths.get("target", "it");
	private static final Path STANDIN_LOG = DIR.resolve("standin.log");
	/**
	 * The event log of the instance whose VAR_ROOT is target/it/var; the TLS instance of Order 10
	 * writes under target/it/tls instead.
	 */
	private static final Path EVENTS = DIR.resolve("var/var/as400-proxy/as400-proxy/log/as400-proxy-events.log");
	private static final List<Process> PROCESSES = new ArrayList<>();
	/**
	 * Base URL of the instance started by start(), used by Orders 1 to 9.
	 */
	private static String base;

	/**
	 * One HTTP exchange: status code, reason phrase, body text and response headers.
	 */
	static final class Answer {
		int status;
		String message;
		String body;
		Map<String, List<String>> headers;

		/**
		 * Returns the first value of the header, or null when the response has none.
		 */
		String header(String name) {
			List<String> values = headers.get(name);
			return values == null ? null : values.get(0);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// Paths are deleted in reverse order so that the files inside a folder go before the
		// folder, which File.delete can only remove once it is empty.
		if (Files.exists(DIR)) {
			try (Stream<Path> files = Files.walk(DIR)) {
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		Files.createDirectories(DIR);
		// Password length limits 6 and 10 feed the message checked in Order 6; CHGUSR is used only
		// by the password change so its new password harms no other test.
		StringBuilder data = new StringBuilder("ccsid 280\nsysval QPWDMINLEN 6\nsysval QPWDMAXLEN 10\n")
				.append("user SMEUP smeup01\nenv SMEUP 0001 PROD Production\n")
				.append("user CHGUSR change01\nenv CHGUSR 0001 PROD Production\n")
				.append("user MROSSI rossi01\nfixed MROSSI 0900 DEMO Demo environment\n");
		// Adds MROSSI's 25 listed environments, e.g. i = 3 gives the line "env MROSSI 0003 AMB03
		// Environment 3"; Order 2's test name places AMB23 on the second page of the listing.
		for (int i = 1; i <= 25; i++) {
			data.append(String.format("env MROSSI %04d AMB%02d Environment %d%n", i, i, i));
		}
		Path dataFile = Files.write(DIR.resolve("ibmi.data"), data.toString().getBytes(StandardCharsets.UTF_8));
		// Standard error is merged into STANDIN_LOG, which is polled here for readiness and read
		// again by Orders 5 and 10.
		ProcessBuilder standIn = new ProcessBuilder("java", "-jar", "../stubs/ibmi/target/ibmi-standin.jar",
				dataFile.toString(), "../stubs/ibmi/standin.p12").redirectErrorStream(true)
						.redirectOutput(STANDIN_LOG.toFile());
		PROCESSES.add(standIn.start());
		waitFor(STANDIN_LOG, "stand-in ready");

		// USER is NOBODY while as400_proxy_USER is SMEUP, so Order 1 can show that the prefixed
		// setting wins; the password must never reach the log.
		Map<String, String> env = new HashMap<>();
		env.put("SERVER", "localhost");
		env.put("USER", "NOBODY");
		env.put("as400_proxy_USER", "SMEUP");
		env.put("PASSWORD", "smeup01");
		base = startPayara("plain", env);
	}

	/** Starts the WAR in Payara Micro on a free port with empty etc and var folders; its base URL. */
	private static String startPayara(String name, Map<String, String> env) throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed so that Payara can
		// bind the same port.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The plain instance uses target/it itself, where the tests and EVENTS look for its etc,
		// var and payara.log; any other name gets its own subfolder.
		Path root = name.equals("plain") ? DIR : Files.createDirectories(DIR.resolve(name));
		ProcessBuilder payara = new ProcessBuilder("java", "-jar", "target/payara-micro.jar", "--deploy",
				"target/as400-proxy.war", "--port", String.valueOf(port), "--nocluster", "--rootDir",
				root.resolve("payara-" + name).toAbsolutePath().toString()).redirectErrorStream(true)
						.redirectOutput(root.resolve("payara.log").toFile());
		// ETC_ROOT and VAR_ROOT are put after the caller's settings, so they always point at the
		// folders under root, which start out empty.
		payara.environment().putAll(env);
		payara.environment().put("ETC_ROOT", root.resolve("etc").toAbsolutePath().toString());
		payara.environment().put("VAR_ROOT", root.resolve("var").toAbsolutePath().toString());
		PROCESSES.add(payara.start());
		waitFor(root.resolve("payara.log"), "Payara Micro URLs");
		return "http://localhost:" + port + "/as400-proxy/";
	}

	@AfterAll
	static void stop() {
		// Each process is only asked to stop; the processes are not waited for.
		PROCESSES.forEach(Process::destroy);
	}

	/**
	 * Polls up to 600 times with a 200 ms pause, about 120 seconds in all, rereading the whole
	 * file each time; a missing file counts as empty, and the text found is returned for further
	 * checks.
	 */
	private static String waitFor(Path log, String text) throws Exception {
		for (int i = 0; i < 600; i++) {
			String content = Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
			if (content.contains(text)) {
				return content;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("No \"" + text + "\" in " + log);
	}

	/**
	 * The form is given as name, value pairs: names are sent raw and values URL-encoded, so
	 * ("usr", "MROSSI", "pwd", "a b") sends usr=MROSSI&pwd=a+b; an odd count of form items fails
	 * on the missing value.
	 */
	static Answer call(String method, String url, String authorization, String... form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		if (authorization != null) {
			connection.setRequestProperty("Authorization", authorization);
		}
		if (form.length > 0) {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(form[i]).append('=')
						.append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		Answer answer = new Answer();
		// Reading the status sends the request, whose body was already written above.
		answer.status = connection.getResponseCode();
		answer.message = connection.getResponseMessage();
		answer.headers = connection.getHeaderFields();
		// Statuses of 400 and above are read from the error stream, since the input stream throws
		// for them; the error stream can be null, hence the check below.
		InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(bytes);
		}
		answer.body = bytes.toString(StandardCharsets.UTF_8);
		return answer;
	}

	/**
	 * Posts the usr, pwd and env form fields to AuthenticateService.
	 */
	static Answer login(String url, String user, String password, String env) throws IOException {
		return call("POST", url + "AuthenticateService", null, "usr", user, "pwd", password, "env", env);
	}

	/** Logs in and checks the XML names the environment and the access token carries its session. */
	private static DecodedJWT loginInto(String url, String env, String expected) throws IOException {
		Answer answer = login(url, "MROSSI", "rossi01", env);
		assertEquals(200, answer.status, answer.body);
		assertTrue(answer.body.contains(expected), answer.body);
		assertTrue(answer.body.endsWith("</UiSmeup>"), answer.body);
		// The access token follows "Bearer " in the Authorization header; JWT.decode only parses
		// it, without checking its signature.
		DecodedJWT access = JWT.decode(answer.header("Authorization").substring("Bearer ".length()));
		// The six-digit Sessione attribute of the XML must match the token's SESSION_ID claim.
		Matcher session = Pattern.compile("Sessione=\"(\\d{6})\"").matcher(answer.body);
		assertTrue(session.find());
		assertEquals(session.group(1), access.getClaim("SESSION_ID").asString());
		assertEquals(1144, access.getClaim("CCSID").asInt());
		assertEquals("access_token", access.getClaim("TYPE").asString());
		// The refresh_token header carries the bare token, with no Bearer prefix.
		assertEquals("refresh_token", JWT.decode(answer.header("refresh_token")).getClaim("TYPE").asString());
		assertEquals("v2", answer.header("X-Telbetix-Protocol"));
		return access;
	}

	@Test
	@Order(1)
	void startUpFillsEtcAndPrefersThePrefixedSetting() throws Exception {
		Path etc = DIR.resolve("etc/etc/as400-proxy/as400-proxy");
		assertTrue(Files.exists(etc.resolve("logback.xml")));
		assertTrue(Files.exists(etc.resolve("qylog.yaml")));
		assertTrue(Files.exists(DIR.resolve("var/var/as400-proxy/as400-proxy/log/as400-proxy.log")));
		String log = waitFor(DIR.resolve("payara.log"), "Credentials found");
		assertTrue(log.contains("Credentials found: { server:\"localhost\", user:\"SMEUP\", password:\"***\" }"));
		assertFalse(log.contains("smeup01"));
	}

	@Test
	@Order(2)
	void loginByCodeByNameOnTheSecondPageAndByFixedName() throws Exception {
		loginInto(base, "0003", "Codice=\"0003\" Nome=\"AMB03\"");
		loginInto(base, "amb23", "Codice=\"0023\" Nome=\"AMB23\"");
		loginInto(base, "/demo", "Nome=\"DEMO\"");
		assertEquals(500, login(base, "MROSSI", "wrong99", "0003").status);
		// logins at the same time keep each their own user and environment
		List<Callable<Answer>> logins = new ArrayList<>();
		// Even indices log in MROSSI and odd ones SMEUP, all into 0001, which is AMB01 for MROSSI
		// and PROD for SMEUP.
		for (int i = 0; i < 8; i++) {
			String user = i % 2 == 0 ? "MROSSI" : "SMEUP";
			logins.add(() -> login(base, user, user.equals("MROSSI") ? "rossi01" : "smeup01", "0001"));
		}
		ExecutorService pool = Executors.newFixedThreadPool(8);
		// invokeAll returns the futures in the order of the list, so the parity of i still tells
		// which user each answer belongs to.
		List<Future<Answer>> answers = pool.invokeAll(logins);
		pool.shutdown();
		for (int i = 0; i < answers.size(); i++) {
			String body = answers.get(i).get().body;
			assertTrue(body.contains(i % 2 == 0 ? "Utente=\"MROSSI\"" : "Utente=\"SMEUP\""), body);
			assertTrue(body.contains(i % 2 == 0 ? "Nome=\"AMB01\"" : "Nome=\"PROD\""), body);
		}
	}

	@Test
	@Order(3)
	void loginFailsWithTheReasonWhenNoPageHoldsTheEnvironment() throws Exception {
		assertEquals(500, login(base, "MROSSI", "rossi01", "NOPE").status);
		String events = new String(Files.readAllBytes(EVENTS), StandardCharsets.UTF_8);
		assertTrue(events.contains("env=\"NOPE\" elapsedMs="), events);
		assertTrue(events.contains("Environment not found!"), events);
		// a quote or a line break in a value stays inside its attribute
		assertEquals(500, login(base, "MROSSI", "rossi01", "NOPE\" forged=\"1\ntime=X").status);
		events = new String(Files.readAllBytes(EVENTS), StandardCharsets.UTF_8);
		// After escaping, the quote and the line break stay inside the env value as \" and \n, so
		// no line of the file starts with time=X.
		assertTrue(events.contains("env=\"NOPE\\\" forged=\\\"1\\ntime=X\" elapsedMs="), events);
		assertFalse(events.contains("\ntime=X"), events);
	}

	@Test
	@Order(4)
	void refreshTokenGivesANewAccessToken() throws Exception {
		Answer login = login(base, "MROSSI", "rossi01", "0001");
		String session = JWT.decode(login.header("refresh_token")).getClaim("SESSION_ID").asString();
		Answer refresh = call("POST", base + "RefreshToken", null, "refresh_token", login.header("refresh_token"));
		assertEquals(200, refresh.status);
		DecodedJWT access = JWT.decode(refresh.header("Authorization").substring("Bearer ".length()));
		assertEquals(session, access.getClaim("SESSION_ID").asString());
		assertEquals("access_token", access.getClaim("TYPE").asString());
		Answer refused = call("POST", base + "RefreshToken", null, "refresh_token", "not.a.token");
		assertEquals(500, refused.status);
		assertEquals(null, refused.header("Authorization"));
	}

	@Test
	@Order(5)
	void logoutEndsTheSessionOnlyWithAnAccessToken() throws Exception {
		Answer login = login(base, "MROSSI", "rossi01", "0002");
		String session = JWT.decode(login.header("refresh_token")).getClaim("SESSION_ID").asString();
		assertEquals(401, call("DELETE", base + "DisconnectService", null).status);
		assertEquals(401, call("DELETE", base + "DisconnectService", "Bearer " + login.header("refresh_token")).status);
		Answer logout = call("DELETE", base + "DisconnectService", login.header("Authorization"));
		assertEquals(200, logout.status);
		assertEquals("<Esito Stato=\"OK\"/>", logout.body);
		waitFor(STANDIN_LOG, "session " + session + " ended");
	}

	@Test
	@Order(6)
	void changePasswordWithinTheSystemLengths() throws Exception {
		Answer tooShort = call("POST", base + "ChangePasswordService", null, "usr", "CHGUSR", "oldPwd", "change01",
				"newPwd", "abc");
		assertEquals(500, tooShort.status);
		assertEquals("Password length must be greater than 6 and lower than 10.", tooShort.message);
		Answer changed = call("POST", base + "ChangePasswordService", null, "usr", "CHGUSR", "oldPwd", "change01",
				"newPwd", "change02");
		assertEquals(200, changed.status);
		assertEquals("<Esito Stato=\"OK\"/>", changed.body);
		assertEquals(200, login(base, "CHGUSR", "change02", "0001").status);
		assertEquals(500, login(base, "CHGUSR", "change01", "0001").status);
	}

	@Test
	@Order(7)
	void openApiCarriesTheContextPath() throws Exception {
		Answer openapi = call("GET", base + "openapi.yaml", null);
		assertEquals(200, openapi.status);
		assertTrue(openapi.body.contains("- url: /as400-proxy\n"), openapi.body);
		assertTrue(openapi.body.contains("/ChangePasswordService:"));
	}

	@Test
	@Order(8)
	void swaggerServesItsFilesAndRefusesBadNames() throws Exception {
		Answer index = call("GET", base + "swagger/index.html", null);
		assertEquals(200, index.status);
		assertTrue(index.body.contains("swagger-initializer.js"));
		assertTrue(call("GET", base + "swagger/swagger-initializer.js", null).body.contains("../openapi.yaml"));
		assertEquals(404, call("GET", base + "swagger/%2E%2E", null).status);
		assertEquals(404, call("GET", base + "swagger/missing.js", null).status);
	}

	@Test
	@Order(9)
	void eventsFileRecordsEachJobWithItsAttributes() throws Exception {
		String events = new String(Files.readAllBytes(EVENTS), StandardCharsets.UTF_8);
		assertTrue(Pattern.compile("type=LOGIN user=\"MROSSI\" env=\"amb23\" elapsedMs=\\d+ sessionId=\"\\d{6}\"")
				.matcher(events).find(), events);
		assertTrue(Pattern.compile("type=FUN_EXECUTION fun=\"C\\(COL;CHG;\\) 1\\(IU;;0023\\).*\" sessionId=\"\\d{6}\""
				+ " elapsedMs=\\d+ funId=\"F\\d+\"").matcher(events).find(), events);
		assertTrue(events.contains("INPUT(<UISmeup><Setup>"), events);
		assertTrue(Pattern.compile("type=LOGOUT sessionId=\"\\d{6}\" elapsedMs=\\d+").matcher(events).find(), events);
		assertTrue(events.contains("type=CHANGE_PASSWORD elapsedMs="), events);
		assertTrue(events.contains("type=LOGIN user=\"MROSSI\" env=\"0003\" elapsedMs=") && events.contains(
				"error=\"com.telbetix.as400.connector.exceptions.AuthorizationException"), events);
	}

	@Test
	@Order(10)
	void loginRunsOverTlsWithTheStandInsCertificate() throws Exception {
		Map<String, String> env = new HashMap<>();
		env.put("SERVER", "localhost");
		env.put("USER", "SMEUP");
		env.put("PASSWORD", "smeup01");
		env.put("SSL_CONNECTION", "true");
		env.put("SSL_SELF_SIGNED_ALLOWED", "true");
		env.put("SSL_CERTS_FOLDER_PATH", Paths.get("../stubs/ibmi/certs").toAbsolutePath().toString());
		env.put("SSL_TRUSTSTORE_FILEPATH", DIR.resolve("tls/truststore.jks").toAbsolutePath().toString());
		String tls = startPayara("tls", env);
		// Only the part of the IBM i stub's log written after this point is checked, so it must
		// show connections on the TLS sign-on, remote command and data queue services made by this
		// login.
		int before = new String(Files.readAllBytes(STANDIN_LOG), StandardCharsets.UTF_8).length();
		loginInto(tls, "0003", "Codice=\"0003\"");
		String after = new String(Files.readAllBytes(STANDIN_LOG), StandardCharsets.UTF_8).substring(before);
		assertTrue(after.contains("connection on as-signon-s"), after);
		assertTrue(after.contains("connection on as-rmtcmd-s"), after);
		assertTrue(after.contains("connection on as-dtaq-s"), after);
	}
}
