/*
 * Starts real Server instances on daemon threads and talks to them over raw sockets, the way
 * clients do. startServer takes a port the system reports as free and launches the server on it;
 * after each test the server threads are interrupted. Answers are checked by reading only the
 * bytes appended, since the test began, to the highest-numbered /var/tmp/42.N file. Other tests
 * run ClientJarRet against the server while a local web server on port 8080 serves the stub worker
 * jar, use a bare ServerSocket to check that the client reconnects, and run the load clients in
 * separate JVMs.
 */
package upem.jarret.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import upem.jarret.client.ClientJarRet;

/**
 * Runs the server as its main does, on a free port, with the shipped job 42 of 20 tasks.
 */
public class ServerTest {
	/**
	 * Threads of the servers this test started; stopServers interrupts them after each test.
	 */
	private final List<Thread> servers = new ArrayList<>();

	private int startServer(int port) throws Exception {
		Server server = new Server(port);
		// launch runs on its own thread so the test thread stays free to send requests; its
		// IOException is wrapped because a Runnable cannot throw checked exceptions.
		Thread thread = new Thread(() -> {
			try {
				server.launch();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		// A daemon thread does not keep the JVM alive when a server is still running at the end of
		// the tests.
		thread.setDaemon(true);
		thread.start();
		servers.add(thread);
		return port;
	}

	private int startServer() throws Exception {
		int port;
		// Port 0 makes the system choose a free port; the socket is closed before the server binds
		// that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		return startServer(port);
	}

	@After
	public void stopServers() {
		servers.forEach(Thread::interrupt);
	}

	/** The file the server appends the answers of job 42 to: the last numbered one. */
	private static Path answersFile() {
		int n = 1;
		// Moves to the next number while it exists: if 42.1 and 42.2 exist but 42.3 does not, the
		// result is 42.2; if none exists, it is 42.1.
		while (Files.exists(Paths.get("/var/tmp/42." + (n + 1)))) {
			n++;
		}
		return Paths.get("/var/tmp/42." + n);
	}

	private static long size(Path file) throws IOException {
		// A missing file counts as size 0, so appendedSince reads the whole file when the server
		// creates it during the test.
		return Files.exists(file) ? Files.size(file) : 0;
	}

	private static String appendedSince(Path file, long size) throws IOException {
		byte[] bytes = Files.readAllBytes(file);
		// Decodes only the bytes after the recorded size, that is, what the test itself caused to
		// be written.
		return new String(bytes, (int) size, bytes.length - (int) size, StandardCharsets.UTF_8);
	}

	/** Sends the request, half-closes and reads all the server writes until it closes. */
	private static String exchange(int port, byte[] request) throws IOException {
		try (Socket socket = new Socket("localhost", port)) {
			// With a 10-second timeout, a server that never replies makes the read fail instead of
			// hanging the test.
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(request);
			// Half-closing marks the end of the request; readAllBytes returns only once the server
			// closes, so each exchange also checks that the server closes the connection.
			socket.shutdownOutput();
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static byte[] answerRequest(long jobId, int task, String json) {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		// Content-Length counts 12 bytes more than the JSON, for the 8-byte job id and the 4-byte
		// task that precede it: a 20-byte JSON gives 32.
		byte[] header = ("POST Answer HTTP/1.1\r\nHost: localhost\r\nContent-Length: " + (body.length + 12) + "\r\n\r\n")
				.getBytes(StandardCharsets.US_ASCII);
		// A ByteBuffer starts in big-endian order, so putLong and putInt write the id and the task
		// big-endian.
		return ByteBuffer.allocate(header.length + 12 + body.length).put(header).putLong(jobId).putInt(task).put(body).array();
	}

	private static String answer(String jobId, String task, String answer) {
		// The worker fields match those of the shipped job 42, so only JobId, Task and Answer vary
		// between calls.
		return "{\"JobId\": \"" + jobId + "\", \"WorkerVersion\": \"1.0\", \"WorkerURL\": \"http://localhost:8080/sum-of-factors-worker.jar\","
				+ " \"WorkerClassName\": \"upem.jarret.stub.SumOfFactorsWorker\", \"Task\": \"" + task + "\", \"ClientId\": \"test\", \"Answer\": " + answer + "}";
	}

	@Test
	public void getTaskGivesATaskOfTheShippedJob() throws Exception {
		int port = startServer();
		String response = exchange(port, "GET Task HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\n"));
		String body = response.substring(response.indexOf("\r\n\r\n") + 4);
		assertTrue(response, response.contains("Content-Length: " + body.length() + "\r\n"));
		assertTrue(body, body.contains("\"JobId\": \"42\""));
		assertTrue(body, body.contains("\"WorkerURL\": \"http://localhost:8080/sum-of-factors-worker.jar\""));
		assertTrue(body, body.contains("\"WorkerClassName\": \"upem.jarret.stub.SumOfFactorsWorker\""));
		// The first task given is task 0, written as 11 zero-padded digits.
		assertTrue(body, body.contains("\"Task\": \"00000000000\""));
	}

	@Test
	public void postAnswerIsAppendedToTheJobsFileAndInvalidOnesGet400() throws Exception {
		Path file = answersFile();
		long size = size(file);
		int port = startServer();
		String json = answer("42", "00000000007", "{\"Sum\" : 8}");
		// The JSON must be appended as is, with no separator, and the reply has no headers.
		assertEquals("HTTP/1.1 200 OK\r\n\r\n", exchange(port, answerRequest(42, 7, json)));
		assertEquals(json, appendedSince(file, size));

		String wrongTask = answer("42", "8", "{\"Sum\" : 15}");
		// The JSON's task "8" differs from the binary task 9 of the request.
		assertEquals("HTTP/1.1 400 Bad Request\r\n\r\n", exchange(port, answerRequest(42, 9, wrongTask)));
		// The JSON is cut off after its first field name.
		assertEquals("HTTP/1.1 400 Bad Request\r\n\r\n", exchange(port, answerRequest(42, 1, "{\"JobId\": ")));
		// Neither rejected answer adds anything to the file.
		assertEquals(json, appendedSince(file, size));
	}

	@Test
	public void badRequestsGet400AndTheConnectionIsClosed() throws Exception {
		int port = startServer();
		// Only the resource Task is served, so /index.html is refused.
		assertEquals("HTTP/1.1 400 Bad Request\r\n\r\n", exchange(port, "GET /index.html HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII)));
		// A Content-Length that is not a number is refused.
		assertEquals("HTTP/1.1 400 Bad Request\r\n\r\n", exchange(port, "POST Answer HTTP/1.1\r\nContent-Length: x\r\n\r\n".getBytes(StandardCharsets.US_ASCII)));
		// a truncated field name at the end of the body must not stop the server
		assertEquals("HTTP/1.1 400 Bad Request\r\n\r\n", exchange(port, answerRequest(42, 1, "{\"Client")));
		// After the bad requests, the same server still hands out a task.
		assertTrue(exchange(port, "GET Task HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII)).startsWith("HTTP/1.1 200 OK\r\n"));
	}

	/** Runs ClientJarRet as its main does; once no job is left it sleeps on ComeBackInSeconds. */
	private static void startClient(int port) {
		Thread client = new Thread(() -> {
			try {
				// The arguments are host, port and the client id.
				ClientJarRet.main(new String[] { "localhost", Integer.toString(port), "tester" });
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		client.setDaemon(true);
		client.start();
	}

	@Test(timeout = 60000)
	public void clientJarRetAnswersEveryTaskWithTheWorkerOfItsJar() throws Exception {
		try {
			// The stub class must not be on the test class path, so the client can only run it by
			// loading the downloaded jar.
			Class.forName("upem.jarret.stub.SumOfFactorsWorker");
			throw new AssertionError("the stub worker must only be in its jar");
		} catch (ClassNotFoundException expected) {
		}
		Path jar = Paths.get("target", "sum-of-factors-worker.jar");
		// Port 8080 and the path match the WorkerURL of job 42.
		HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		web.createContext("/sum-of-factors-worker.jar", exchange -> {
			byte[] bytes = Files.readAllBytes(jar);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		web.start();
		try {
			Path file = answersFile();
			long size = size(file);
			// The file size is recorded before the server and client start, so every answer the
			// client posts appears in appendedSince.
			startClient(startServer());

			// Captures the task and the sum of each answer with the " : " spacing the client
			// writes; DOTALL lets .*? span lines, and its laziness keeps each match within one
			// answer.
			Pattern answer = Pattern.compile("\"Task\" : \"(\\d+)\".*?\"Answer\" : \\{\"Sum\" : (\\d+)\\}\\}", Pattern.DOTALL);
			int[] sums = new int[20];
			int found = 0;
			while (found < 20) {
				Thread.sleep(100);
				Matcher matcher = answer.matcher(appendedSince(file, size));
				// Each poll recounts every match from the start, so found is the number of answers
				// seen so far; the loop ends at 20, and the test timeout bounds the wait.
				for (found = 0; matcher.find(); found++) {
					// The task number indexes sums; a task answered twice keeps its last sum.
					sums[Integer.parseInt(matcher.group(1))] = Integer.parseInt(matcher.group(2));
				}
			}
			for (int task = 0; task < 20; task++) {
				int sum = 0;
				// Recomputes the stub's sum of divisors: task 6 gives 1+2+3+6 = 12, and task 0
				// gives 0.
				for (int i = 1; i <= task; i++) {
					sum += task % i == 0 ? i : 0;
				}
				assertEquals("task " + task, sum, sums[task]);
			}
		} finally {
			web.stop(0);
		}
	}

	@Test(timeout = 60000)
	public void clientJarRetReconnectsWhenTheServerClosesBeforeReplying() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			server.setSoTimeout(10000);
			startClient(server.getLocalPort());
			// The first connection is read and then closed without a reply.
			try (Socket first = server.accept()) {
				first.getInputStream().read(new byte[100]);
			}
			try (Socket second = server.accept()) {
				byte[] request = new byte[21];
				// The client must reconnect and send exactly the 21 bytes of a bare GET Task
				// request.
				assertEquals(21, second.getInputStream().readNBytes(request, 0, 21));
				assertEquals("GET Task HTTP/1.1\r\n\r\n", new String(request, StandardCharsets.US_ASCII));
				// A come-back reply makes the client sleep instead of sending further requests
				// during the test.
				String body = "{\"ComeBackInSeconds\": \"300\"}";
				second.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
						.getBytes(StandardCharsets.US_ASCII));
			}
		}
	}

	/** Runs a load client in its own JVM, as a user does, and returns the first bytes it prints. */
	private static String firstOutputOf(String mainClass) throws Exception {
		// Runs in a new JVM with only target/classes on the class path, with standard error merged
		// into the output that is read.
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", "target/classes", mainClass).redirectErrorStream(true).start();
		try {
			InputStream out = process.getInputStream();
			// Only the first 8 bytes are read; the process is then killed in the finally block.
			return new String(out.readNBytes(8), StandardCharsets.US_ASCII);
		} finally {
			process.destroyForcibly().waitFor();
		}
	}

	@Test(timeout = 60000)
	public void loadClientsSendTheirRequestToPort7777AndPrintTheByteCountsRead() throws Exception {
		// The load clients connect to the fixed port 7777, so the server is started there instead
		// of on a free port.
		startServer(7777);
		// counts of bytes read, printed one after the other: never 0, never -1 for end of stream
		assertTrue(firstOutputOf("upem.jarret.client.ClientAskTask").matches("[1-9]\\d*"));
		assertTrue(firstOutputOf("upem.jarret.client.ClientPostAnswer").matches("[1-9]\\d*"));
	}
}
