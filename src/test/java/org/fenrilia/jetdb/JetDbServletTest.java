/*
 * Tests JetDbServlet over real HTTP. One server is started for the whole class on a free port,
 * with the temporary folder as liferay.home, and before each test jetdb/people.json is rewritten
 * to the same two records. call sends one request and reduces the answer to "status body", or to
 * the bare status from 400 up. read parses the file back so tests can check what was stored. All
 * tests share the static servlet, so a test that stops it must start it again before it ends.
 */
package org.fenrilia.jetdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JetDbServletTest {

	/**
	 * The non-ASCII name checks that both the file and the responses are handled as UTF-8.
	 */
	private static final String PEOPLE = "[{\"id\":1,\"name\":\"\u00c5sa\"},{\"id\":2,\"name\":\"Bob\"}]";

	@ClassRule
	public static TemporaryFolder liferayHome = new TemporaryFolder();

	private static JetDbServlet servlet;
	private static String baseUrl;
	private File dbFile;

	@BeforeClass
	public static void startPortal() throws Exception {
		int port;
		// Binding port 0 lets the OS pick a free port; the socket is closed again so the server
		// can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The servlet's liferay.home is the temporary folder, so it serves files from jetdb under
		// that folder.
		servlet = PortalStandIn.start(liferayHome.getRoot().getPath(), port);
		baseUrl = "http://localhost:" + port + "/o/jetdb/";
	}

	@Before
	public void writeDb() throws IOException {
		File baseDir = new File(liferayHome.getRoot(), "jetdb");
		// The folder is created again before every test because notFound deletes it, and test
		// order is not fixed.
		baseDir.mkdirs();
		dbFile = new File(baseDir, "people.json");
		write(PEOPLE);
	}

	@Test
	public void stopUnregistersAndStartRegisters() throws IOException {
		servlet.stop();
		assertEquals("404", call("GET", "people", null));
		servlet.start();
		// The expected body is json-simple's own serialization of PEOPLE, so the answer must match
		// it character for character, not only as equal JSON.
		assertEquals("200 " + JSONValue.parse(PEOPLE), call("GET", "people", null));
	}

	@Test
	public void listAnswersTheFile() throws IOException {
		assertEquals("200 " + JSONValue.parse(PEOPLE), call("GET", "people", null));
	}

	@Test
	public void readAnswersTheRecord() throws IOException {
		assertEquals("200 " + JSONValue.parse("{\"id\":2,\"name\":\"Bob\"}"), call("GET", "people/2", null));
	}

	@Test
	public void createStoresWithTimeAsId() throws IOException {
		long before = System.currentTimeMillis();
		String created = call("POST", "people", "{\"name\":\"Cy \u03a9\"}");
		assertTrue(created, created.startsWith("200 "));
		JSONObject record = (JSONObject)JSONValue.parse(created.substring(4));
		// json-simple parses integral numbers as Long, which is why this cast works.
		long id = (Long)record.get("id");
		// An id between the clock before the request and after the answer shows that the id is the
		// creation time in milliseconds.
		assertTrue(before <= id && id <= System.currentTimeMillis());
		assertEquals("Cy \u03a9", record.get("name"));
		// PEOPLE holds a single "]", its closing one, so the new record is expected last in the
		// array.
		assertEquals(JSONValue.parse(PEOPLE.replace("]", ",{\"id\":" + id + ",\"name\":\"Cy \u03a9\"}]")), read());
	}

	@Test
	public void concurrentCreatesAreAllStored() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(20);
		// Twenty identical creates run at once; ids may collide within one millisecond, so only
		// the record count is checked: 2 + 20 = 22.
		for (Future<String> created : pool.invokeAll(Collections.nCopies(20, (Callable<String>)() -> call("POST", "people", "{}")))) {
			assertTrue(created.get(), created.get().startsWith("200 "));
		}
		pool.shutdown();
		assertEquals(22, ((List<?>)read()).size());
	}

	@Test
	public void replaceKeepsTheId() throws IOException {
		assertEquals("200 " + JSONValue.parse("{\"id\":1,\"name\":\"Al\"}"), call("PUT", "people/1", "{\"name\":\"Al\"}"));
		// The replaced record is expected to move to the end of the array.
		assertEquals(JSONValue.parse("[{\"id\":2,\"name\":\"Bob\"},{\"id\":1,\"name\":\"Al\"}]"), read());
	}

	@Test
	public void deleteRemovesTheRecord() throws IOException {
		// A delete answers 200 with an empty body, so call returns "200 " with nothing after the
		// space.
		assertEquals("200 ", call("DELETE", "people/1", null));
		assertEquals(JSONValue.parse("[{\"id\":2,\"name\":\"Bob\"}]"), read());
	}

	@Test
	public void notFound() throws IOException {
		for (String request : new String[] {"GET people/9", "PUT people/9", "PUT people", "DELETE people/9",
				"DELETE people", "OPTIONS people", "GET nobody"}) {
			String[] parts = request.split(" ");
			// Only PUT sends a body, and "{}" is valid JSON, so a 404 here cannot come from a
			// parse error.
			assertEquals(request, "404", call(parts[0], parts[1], parts[0].equals("PUT") ? "{}" : null));
		}
		// With the file and its folder gone, listing must give 404, not 500; writeDb restores both
		// for the next test.
		Files.delete(dbFile.toPath());
		Files.delete(dbFile.getParentFile().toPath());
		assertEquals("404", call("GET", "people", null));
	}

	@Test
	public void badRequestLeavesTheFile() throws IOException {
		// A POST with an id, a blank body, an array and truncated JSON must each give 400 and
		// leave the file as it was.
		assertEquals("400", call("POST", "people/1", "{}"));
		assertEquals("400", call("POST", "people", " "));
		assertEquals("400", call("POST", "people", "[1]"));
		assertEquals("400", call("PUT", "people/1", "{"));
		assertEquals(JSONValue.parse(PEOPLE), read());
	}

	@Test
	public void listFailsOnNonArrayFile() throws IOException {
		write("{}");
		// A file holding an object instead of an array must make listing fail with 500.
		assertEquals("500", call("GET", "people", null));
	}

	private void write(String json) throws IOException {
		Files.write(dbFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	private Object read() throws IOException {
		return JSONValue.parse(new String(Files.readAllBytes(dbFile.toPath()), StandardCharsets.UTF_8));
	}

	private static String call(String method, String path, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(baseUrl + path).openConnection();
		connection.setRequestMethod(method);
		if (body != null) {
			// Output must be enabled before getOutputStream, or the connection refuses to send a
			// body.
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		// From 400 up getInputStream throws, so only the status code is returned.
		if (status >= 400) {
			return String.valueOf(status);
		}
		try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
			// The "\A" delimiter makes next() return the whole stream; an empty body has no token,
			// which gives an empty string.
			return status + " " + (scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
		}
	}
}
