/*
 * Starts one BankStandIn on a free local port from stubs/bank-data.json and drives
 * MaybankCoreInterface, MaybankM2uServiceImpl and MaybankCoreValidationServicesImpl against it
 * over real HTTP. startStandIn logs the shared core in once before any test, since the BankStandIn
 * server accepts signed calls only with a bearer token it issued. ApplicationConstants.token is
 * static state shared by all tests, so token checks compare it with the value read just before the
 * call rather than with a fixed one. Callback results are read right after each call through
 * Result or a two-element array, which holds only if the callbacks run before the call returns.
 */
package com.ralbetor.core.caller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bankstub.BankStandIn;
import com.google.gson.JsonObject;
import com.ralbetor.core.constant.ApplicationConstants;
import com.ralbetor.core.constant.CoreConfig;
import com.ralbetor.core.constant.DigitalSecurity;
import com.ralbetor.core.model.LoginResponse;
import com.ralbetor.core.model.PinPadATMValidationResponse;
import com.ralbetor.core.model.TransactionVerificationDomain;
import com.ralbetor.core.services.IMaybankCoreValidationServices;
import com.ralbetor.core.services.impl.MaybankCoreValidationServicesImpl;
import com.ralbetor.core.services.impl.MaybankM2uServiceImpl;
import com.ralbetor.core.utils.JsonAPI;
import com.ralbetor.core.utils.RestAPI;
import com.sun.management.UnixOperatingSystemMXBean;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;

/**
 * Each job of the library, run as a caller runs it against the stand-in server of stubs/.
 */
class MaybankCoreInterfaceTest {

	/**
	 * Must match an entry under users in stubs/bank-data.json; the server compares that entry with
	 * the password it decrypts from the request.
	 */
	private static final String USER = "teller01";
	private static final String PASSWORD = "Teller#2026";
	/**
	 * CARD must be a key under cards in the data file, and PIN_BLOCK the value stored there, which
	 * the server compares with the pin block it decrypts.
	 */
	private static final String CARD = "5264710000001234";
	private static final String PIN_BLOCK = "123456";

	/**
	 * Kept so refusedOauthPassesItsCodeAndMessages can start a second server from an altered copy.
	 */
	private static JsonObject data;
	private static BankStandIn standIn;
	/**
	 * Includes the port picked at start, so every endpoint URL is built from it.
	 */
	private static String base;
	private static MaybankCoreInterface core;

	@BeforeAll
	static void startStandIn() throws Exception {
		data = BankStandIn.readData(Path.of("stubs/bank-data.json"));
		// Port 0 lets the system choose a free port, which baseUrl then reports.
		standIn = BankStandIn.start(0, data);
		base = standIn.baseUrl();
		core = new MaybankCoreInterface(base + "/login", base + "/oauth");
		Result login = new Result();
		core.callLogin(USER, PASSWORD, login);
		// If this first login fails, every test in the class fails with it.
		assertTrue(login.success);
	}

	@AfterAll
	static void stopStandIn() {
		standIn.stop();
	}

	/**
	 * Records the last callback; success stays null when the callback never ran, so
	 * assertEquals(true, ...) tells that apart from a false result.
	 */
	static class Result implements MaybankLoginInterface {
		Boolean success;
		LoginResponse response;

		@Override
		public void onResult(boolean success, LoginResponse response) {
			this.success = success;
			this.response = response;
		}
	}

	private static void assertLoggedIn(Result result) {
		assertEquals(true, result.success);
		assertEquals("00", result.response.getResponseCode());
	}

	/**
	 * The server issues a random UUID per OAuth grant, so a fresh login must leave a token
	 * different from before and not empty.
	 */
	private static void assertNewToken(String before) {
		assertNotEquals(before, ApplicationConstants.token);
		assertFalse(ApplicationConstants.token.isEmpty());
		assertEquals("Bearer", DigitalSecurity.TOKEN_TYPE);
	}

	@Test
	void endpointsFromSettings() {
		// Relaxed binding maps the kebab-case keys ecm.login-url and ecm.oauth-url onto the
		// loginUrl and oauthUrl read through CoreConfig's getters.
		CoreConfig config = new Binder(new MapConfigurationPropertySource(Map.of("ecm.login-url", base + "/login",
				"ecm.oauth-url", base + "/oauth"))).bind("ecm", CoreConfig.class).get();
		Result result = new Result();
		new MaybankCoreInterface(config.getLoginUrl(), config.getOauthUrl()).callLogin(USER, PASSWORD, result);
		assertLoggedIn(result);
	}

	@Test
	void plainLoginStoresTheOauthToken() {
		String before = ApplicationConstants.token;
		Result result = new Result();
		core.callLogin(USER, PASSWORD, result);
		assertLoggedIn(result);
		assertNewToken(before);
	}

	@Test
	void supervisorLoginSendsTheTransactionTypeAndFetchesNoToken() {
		String before = ApplicationConstants.token;
		Result result = new Result();
		core.callLoginSpv("supervisor01", "Supervisor#2026", 7, result);
		assertLoggedIn(result);
		// The server appends the transactionTypeId to its messages when the request has one, so 7
		// comes back as "Login successful 7"; an unchanged token shows no OAuth call was made.
		assertEquals("Login successful 7", result.response.getDescErrorCodeEN());
		assertEquals(before, ApplicationConstants.token);
	}

	@Test
	void backOfficeLoginKeepsBothMessages() {
		Result result = new Result();
		core.callLoginBO(USER, PASSWORD, result);
		assertLoggedIn(result);
		// descErrorCode carries the Malay message and descErrorCodeEN the English one, both
		// expected to pass through unchanged.
		assertEquals("Log masuk berjaya", result.response.getDescErrorCode());
		assertEquals("Login successful", result.response.getDescErrorCodeEN());
	}

	@Test
	void backOfficeSupervisorLogin() {
		Result result = new Result();
		core.callLoginBOSPV("supervisor01", "Supervisor#2026", 3, result);
		assertLoggedIn(result);
	}

	@Test
	void m2uLoginThroughTheFacade() {
		String before = ApplicationConstants.token;
		Result result = new Result();
		core.callLoginM2u(USER, PASSWORD, result);
		assertLoggedIn(result);
		assertNewToken(before);
	}

	@Test
	void m2uLoginServiceUsesItsOwnOauthClient() {
		String before = ApplicationConstants.token;
		Result result = new Result();
		// A separate JsonAPI and an onResult method reference show that this service fetches its
		// token without going through the shared core.
		new MaybankM2uServiceImpl(new JsonAPI(), base + "/login", base + "/oauth").callMaybankLoginServices(USER,
				PASSWORD, result::onResult);
		assertLoggedIn(result);
		assertNewToken(before);
	}

	/**
	 * Sends fixed branch, reference "REF-42", type "9", account and currency; outcome[0] receives
	 * the success flag and outcome[1] the response, and both stay null if the callback never
	 * fires.
	 */
	private static Object[] validate(String cardNo, String pinBlock, String url) {
		Object[] outcome = new Object[2];
		core.callPinPadValidation(cardNo, pinBlock, "B001", "REF-42", "9", "1234567890", "MYR", url,
				(success, response) -> {
					outcome[0] = success;
					outcome[1] = response;
				});
		return outcome;
	}

	@Test
	@SuppressWarnings("unchecked")
	void pinPadValidation() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures standard output so the test can check the card number is never printed; the
		// finally block restores it for later tests.
		System.setOut(new PrintStream(printed));
		Object[] outcome;
		try {
			outcome = validate(CARD, PIN_BLOCK, base + "/pinpad");
		} finally {
			System.setOut(out);
		}
		assertFalse(printed.toString().contains(CARD));
		PinPadATMValidationResponse<TransactionVerificationDomain> response = (PinPadATMValidationResponse<TransactionVerificationDomain>) outcome[1];
		assertEquals(true, outcome[0]);
		assertEquals("00", response.getResponseCode());
		// The server echoes transactionRefNumber back as validationRefId and transactionTypeId as
		// transactionType.
		assertEquals("REF-42", response.getData().getValidationRefId());
		assertEquals("9", response.getData().getTransactionType());
		assertNotNull(response.getData().getId());
		assertNotNull(response.getData().getVerifyTransactionDate());

		// Repeats the validation through the service interface with RestAPI; the lambda can
		// overwrite outcome[1] because the array reference itself stays final.
		IMaybankCoreValidationServices service = new MaybankCoreValidationServicesImpl(new RestAPI());
		service.callPinPadValidation(CARD, PIN_BLOCK, "B001", "REF-43", "9", "1234567890", "MYR", base + "/pinpad",
				(success, viaInterface) -> outcome[1] = viaInterface);
		assertEquals("00", ((PinPadATMValidationResponse<TransactionVerificationDomain>) outcome[1]).getResponseCode());
	}

	@Test
	void signedPost() throws Exception {
		// Any signed POST to a path other than /login, /oauth and /pinpad is stored and echoed
		// back, so the body returned equals the one sent.
		assertEquals("{\"amount\":10}", core.callService("{\"amount\":10}", base + "/loans/1"));
	}

	@Test
	void m2uPost() throws Exception {
		assertEquals("{\"a\":1}", core.callServiceM2u("{\"a\":1}", base + "/m2u/post"));
		assertEquals("{\"a\":2}", core.callServiceM2u("{\"a\":2}", base + "/m2u/post", Map.of("channel", "test")));
	}

	@Test
	void m2uPatch() throws Exception {
		// Documents persist in the server across tests, so each test uses its own path. PATCH
		// merges fields: {"a":1,"b":1} plus {"b":2} gives {"a":1,"b":2}, then plus {"a":3} gives
		// {"a":3,"b":2}.
		core.callServiceM2u("{\"a\":1,\"b\":1}", base + "/m2u/patch");
		assertEquals("{\"a\":1,\"b\":2}", core.patchServiceM2u("{\"b\":2}", base + "/m2u/patch"));
		assertEquals("{\"a\":3,\"b\":2}",
				core.patchServiceM2u("{\"a\":3}", base + "/m2u/patch", Map.of("channel", "test")));
	}

	@Test
	void m2uGet() throws Exception {
		core.callServiceM2u("{\"a\":1}", base + "/m2u/get");
		assertEquals("{\"a\":1}", core.getServiceM2u(base + "/m2u/get"));
		assertEquals("{\"a\":1}", core.getServiceM2u(base + "/m2u/get", Map.of("channel", "test")));
	}

	@Test
	void m2uDelete() throws Exception {
		core.callServiceM2u("{\"a\":1}", base + "/m2u/delete1");
		core.callServiceM2u("{\"a\":1}", base + "/m2u/delete2");
		core.deleteServiceM2u(base + "/m2u/delete1");
		core.deleteServiceM2u(base + "/m2u/delete2", Map.of("channel", "test"));
		// After DELETE the server answers GET with 404, which these calls are expected to raise as
		// an exception.
		assertThrows(Exception.class, () -> core.getServiceM2u(base + "/m2u/delete1"));
		assertThrows(Exception.class, () -> core.getServiceM2u(base + "/m2u/delete2"));
	}

	@Test
	void wrongPasswordReachesEveryLoginCallback() {
		Result spv = new Result();
		core.callLoginSpv(USER, "wrong", 7, spv);
		Result plain = new Result();
		core.callLogin(USER, "wrong", plain);
		Result backOffice = new Result();
		core.callLoginBO(USER, "wrong", backOffice);
		Result m2u = new Result();
		new MaybankM2uServiceImpl(new JsonAPI(), base + "/login", base + "/oauth").callMaybankLoginServices(USER,
				"wrong", m2u::onResult);
		for (Result result : new Result[] { spv, plain, backOffice, m2u }) {
			assertEquals(false, result.success);
			// "55" is the server's wrong-password code; each login path must report it with
			// success false rather than throw.
			assertEquals("55", result.response.getResponseCode());
		}
	}

	@Test
	void refusedOauthPassesItsCodeAndMessages() throws Exception {
		// A deep copy keeps the shared data, still used by the main server, from losing its client
		// entry.
		JsonObject withoutClient = data.deepCopy();
		withoutClient.getAsJsonObject("clients").remove(DigitalSecurity.OAUTH_CLIENT_ID);
		BankStandIn refusing = BankStandIn.start(0, withoutClient);
		try {
			Result result = new Result();
			new MaybankCoreInterface(refusing.baseUrl() + "/login", refusing.baseUrl() + "/oauth").callLogin(USER,
					PASSWORD, result);
			assertEquals(false, result.success);
			// Without its client entry the server refuses the grant with "01"; the test expects
			// that code and the OAuth reply's two messages to be copied into the LoginResponse.
			assertEquals("01", result.response.getResponseCode());
			assertEquals("Klien tidak sah", result.response.getDescErrorCode());
			assertEquals("Invalid client", result.response.getDescErrorCodeEN());
		} finally {
			refusing.stop();
		}
	}

	@Test
	void serverDownOrEmptyReplyIsReportedAs99() throws Exception {
		// Answers every request with status 200 and no body (length -1), giving the empty-reply
		// case next to the unreachable port 1.
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		empty.start();
		try {
			for (String loginUrl : new String[] { "http://127.0.0.1:1/login",
					"http://127.0.0.1:" + empty.getAddress().getPort() + "/login" }) {
				MaybankCoreInterface unusable = new MaybankCoreInterface(loginUrl, base + "/oauth");
				Result plain = new Result();
				unusable.callLogin(USER, PASSWORD, plain);
				Result spv = new Result();
				unusable.callLoginSpv(USER, PASSWORD, 7, spv);
				Result backOffice = new Result();
				unusable.callLoginBO(USER, PASSWORD, backOffice);
				Result backOfficeSpv = new Result();
				unusable.callLoginBOSPV(USER, PASSWORD, 3, backOfficeSpv);
				Result m2u = new Result();
				new MaybankM2uServiceImpl(new JsonAPI(), loginUrl, base + "/oauth").callMaybankLoginServices(USER,
						PASSWORD, m2u::onResult);
				for (Result result : new Result[] { plain, spv, backOffice, backOfficeSpv, m2u }) {
					assertEquals(false, result.success);
					// Both a refused connection and an empty reply are expected to end in code
					// "99" with success false, for all five login paths.
					assertEquals("99", result.response.getResponseCode());
				}
			}
		} finally {
			empty.stop(0);
		}
	}

	@Test
	void everyCallClosesItsConnections() throws Throwable {
		Executable[] calls = { () -> core.callLogin(USER, PASSWORD, new Result()),
				() -> new MaybankM2uServiceImpl(new JsonAPI(), base + "/login", base + "/oauth")
						.callMaybankLoginServices(USER, PASSWORD, new Result()::onResult),
				() -> core.callService("{}", base + "/closed/1"),
				() -> core.callServiceM2u("{}", base + "/closed/2"),
				() -> core.callServiceM2u("{}", base + "/closed/3", Map.of()),
				() -> core.patchServiceM2u("{}", base + "/closed/2"),
				() -> core.patchServiceM2u("{}", base + "/closed/3", Map.of()),
				() -> core.getServiceM2u(base + "/closed/2"),
				() -> core.getServiceM2u(base + "/closed/3", Map.of()),
				() -> core.deleteServiceM2u(base + "/closed/2"),
				() -> core.deleteServiceM2u(base + "/closed/3", Map.of()) };
		// This cast holds only on Unix-like systems; elsewhere the test fails with
		// ClassCastException.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		// A first round opens every jar the calls load from. The collector then closes what earlier
		// tests' clients left open, so that only the second round's sockets are counted.
		for (Executable call : calls)
			call.execute();
		System.gc();
		Thread.sleep(300);
		long before = os.getOpenFileDescriptorCount();
		for (Executable call : calls) {
			call.execute();
			// A client left open keeps its socket and the stand-in's end of it. The stand-in closes
			// its end of a closed one soon after.
			for (int wait = 0; wait < 20 && os.getOpenFileDescriptorCount() - before >= 2; wait++)
				Thread.sleep(50);
			// A leaked connection holds two descriptors, the client socket and the server's end,
			// so a rise of two or more after up to 20 waits of 50 ms, one second in all, counts as
			// a leak.
			assertTrue(os.getOpenFileDescriptorCount() - before < 2);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void pinPadFailures() {
		Object[] wrongPin = validate(CARD, "000000", base + "/pinpad");
		// A wrong PIN still reaches the server, so success is true and only the response code,
		// "55", shows the refusal.
		assertEquals(true, wrongPin[0]);
		assertEquals("55", ((PinPadATMValidationResponse<TransactionVerificationDomain>) wrongPin[1]).getResponseCode());

		Object[] failed = validate(CARD, PIN_BLOCK, "http://127.0.0.1:1/pinpad");
		assertEquals(false, failed[0]);
		// For an unreachable pin pad URL the expected code is "01", unlike the "99" the login
		// calls give.
		assertEquals("01", ((PinPadATMValidationResponse<TransactionVerificationDomain>) failed[1]).getResponseCode());
	}

	@Test
	void missingDocumentThrows() {
		// The server answers 404 for a path never posted, for GET and DELETE alike, and both calls
		// are expected to throw.
		assertThrows(Exception.class, () -> core.getServiceM2u(base + "/m2u/missing"));
		assertThrows(Exception.class, () -> core.deleteServiceM2u(base + "/m2u/missing"));
	}
}
