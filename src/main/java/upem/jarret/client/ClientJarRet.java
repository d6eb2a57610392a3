/*
 * Runs a worker client that asks the server for a task with a GET Task request and reads an
 * HTTP-style reply whose body is a flat JSON object of string fields. Depending on the reply it
 * either runs the task or sleeps for the time the server requests. Tasks run on a Worker built
 * from the given URL and class name, cached per job id and reused while its version is at least
 * the one requested. The result goes back as a POST Answer message made of an HTTP header, a
 * binary job id and task number, and a JSON body, and the client then waits for a 200 OK reply.
 * readOK, readTask and refill share one input buffer whose position-to-limit range holds the
 * unread bytes, and any I/O failure leads to a reconnect attempt every second until one succeeds.
 */
package upem.jarret.client;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import upem.jarret.common.JSONHelpers;
import upem.jarret.server.ProtocolConstants;
import upem.jarret.server.http.FindString;
import upem.jarret.server.json.JSONValidator;
import upem.jarret.worker.VersionNumber;
import upem.jarret.worker.Worker;
import upem.jarret.worker.WorkerFactory;

/**
 * Client of the JarRet server, must be run by the arguments :
 * <div1>serverAddress serverPort clientId </div1>
 * <p>
 * When launched, the client asks to the server the JAR URL, its version, the
 * worker class name and the argument for the JAR to execute.
 * <p>
 * Then the computation begin, the client gets the jar using the correct URL and
 * creates its worker. When done. the client finds the {@link Worker}, compute it
 * with the given argument and then send the answer to the server.
 * 
 *
 */
public class ClientJarRet {

	/**
	 * Wraps a network step that can throw IOException so withReconnect can retry it; returning
	 * false also counts as a failure that triggers a retry.
	 */
	@FunctionalInterface
	public static interface RunWithIOException {
		/**
		 * 
		 * @return true if the treatment succeeded, false otherwise
		 * @throws IOException
		 */
		public boolean run() throws IOException;
	}

	private static final String GET_REQUEST = "GET Task HTTP/1.1\r\n" + "\r\n";
	/**
	 * Blank line that ends an HTTP header, given to the finder as the pattern to look for.
	 */
	private static final byte[] ENDHEADER = toByteArray("\r\n\r\n");
	private static final Charset CHARSET_ASCII = Charset.forName("ASCII");
	private static final Charset CHARSET_UTF8 = Charset.forName("UTF8");
	private static ByteBuffer outBuffer = ByteBuffer.allocate(4092);

	/**
	 * Every Java platform must support ASCII, so the catch cannot run in practice.
	 */
	private static byte[] toByteArray(String s) {
		try {
			return s.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError();
		}
	}

	private static final Logger Logger = LoggerFactory.getLogger(ClientJarRet.class);
	/**
	 * Holds received bytes between position and limit, and a limit of 0 means empty; each read
	 * method leaves the buffer in this readable state between calls.
	 */
	private final ByteBuffer inBuffer = ByteBuffer.allocate(4096);
	/**
	 * Scans inBuffer for ENDHEADER and is reset before each reply is read.
	 */
	private final FindString endOfHeaderFinder = new FindString(inBuffer, ENDHEADER);
	private SocketChannel socketChannel;
	private final InetSocketAddress serverAddress;
	private final JsonFactory jfactory = new JsonFactory();
	/**
	 * Workers keyed by job id, so a job's worker is built once unless a newer version is
	 * requested.
	 */
	private final Map<Long, Worker> workers = new HashMap<>();
	private final String serverName;
	/**
	 * A reply counts as a task only when its key set is exactly these five names.
	 */
	private static final String[] taskKeysArray = { "Task", "WorkerVersion", "WorkerClassName", "WorkerURL", "JobId" };
	private static final Set<String> taskKeys = new HashSet<>(Arrays.asList(taskKeysArray));
	private static final String[] CBIKeysArray = { "ComeBackInSeconds" };
	private static final Set<String> CBIKeys = new HashSet<>(Arrays.asList(CBIKeysArray));

	/*
	 * This if here for the SERVER to know the pseudo of each client
	 */
	private final String pseudo;

	/**
	 * Connects at once, so the constructor fails if the server is unreachable; the limit of 0
	 * marks the input buffer as empty.
	 */
	public ClientJarRet(String serverName, int serverPort, String pseudo) throws IOException {
		serverAddress = new InetSocketAddress(serverName, serverPort);
		this.serverName = serverName;
		this.pseudo = pseudo;
		connect();
		inBuffer.limit(0);
	}

	private void connect() throws IOException {
		socketChannel = SocketChannel.open();
		socketChannel.connect(serverAddress);
	}

	public void askTask() throws IOException {
		socketChannel.write(CHARSET_ASCII.encode(GET_REQUEST));
	}

	/**
	 * Closes the current channel and retries connect once per second until it succeeds, with no
	 * attempt limit.
	 */
	private void reconnect() {
		for (;;) {
			System.err.println("Trying to reconnect");
			silentlyClose(socketChannel);
			try {
				connect();
				return;
			} catch (IOException e) {
				System.err.println("Connection failed : " + e);
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				throw new AssertionError();
			}
		}
	}

	private void silentlyClose(SocketChannel socketChannel) {
		if (socketChannel != null) {
			try {
				socketChannel.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Appends newly read bytes after the current limit without moving the read position. Example:
	 * with position 10 and limit 50, a read of 30 bytes gives position 10 and limit 80. Returns
	 * false only when the server has closed the stream.
	 */
	public boolean refill() throws IOException {
		int startPosition = inBuffer.position();
		inBuffer.position(inBuffer.limit());
		inBuffer.limit(inBuffer.capacity());
		boolean eof = socketChannel.read(inBuffer) == -1;
		inBuffer.limit(inBuffer.position());
		inBuffer.position(startPosition);
		return !eof;
	}

	/**
	 * Reads one reply header and tells whether it starts with the 200 OK status line; false also
	 * covers a closed stream or a finder error. Setting the limit to 0 drops any unread bytes left
	 * from a previous reply.
	 */
	public boolean readOK() throws IOException {
		inBuffer.limit(0);
		endOfHeaderFinder.reset();
		for (;;) {
			switch (endOfHeaderFinder.read()) {
			case REFILL:
				if (!refill()) {
					return false;
					// TODO is it ok to ignore the data ?
				}
				break;
			case ERROR:
				return false;
			default:
				// End of header reached
				ByteBuffer workBuffer = inBuffer.duplicate();
				// The header is taken as the bytes from index 0 up to inBuffer's current position,
				// read through a copy so inBuffer's own markers stay put.
				workBuffer.flip();
				String header = CHARSET_ASCII.decode(workBuffer).toString();
				// compact then flip keeps only the bytes after the header, moved to index 0 and
				// ready to read.
				inBuffer.compact();
				inBuffer.flip();
				return header.startsWith("HTTP/1.1 200 OK\r\n");
			}
		}

	}

	/**
	 * Reads one reply to a GET Task and returns its body as a string. It returns null when the
	 * status is not 200 OK, Content-Length is missing, or the stream ends before the body is
	 * complete. A stream that closes before the header ends raises IOException, so launch
	 * reconnects.
	 */
	public String readTask() throws IOException {
		System.out.println("Asking for a new task");
		inBuffer.limit(0);
		endOfHeaderFinder.reset();
		for (;;) {
			switch (endOfHeaderFinder.read()) {
			case REFILL:
				if (!refill()) {
					throw new IOException("The server closed the connection");
					// TODO is it ok to ignore the data ?
				}
				break;
			case ERROR:
				throw new AssertionError();
			default:
				// End of header reached
				ByteBuffer workBuffer = inBuffer.duplicate();
				workBuffer.flip();
				String header = CHARSET_ASCII.decode(workBuffer).toString();
				if (!header.startsWith("HTTP/1.1 200 OK\r\n")) {
					System.err.println("The answer of the server is not 200 OK : " + header);
					return null;
				}

				/*
				 * 1) There is an end of header in the request / response
				 * 2) char in header = char in body
				 * 3) header contain "200 ok"
				 * 4) data are in content length
				 * 		> if (remaining < content length) -> refill
				 * 		> data is extracted
				 * body contain json
				 */

				// Read the header and search for a Content-Length field
				String[] lines = header.split("\r\n");
				// -1 means no Content-Length was seen, and if the field appears twice the last one
				// wins. Example: the line Content-Length: 42 splits on ':' into " 42", which trims
				// to 42.
				int contentLength = -1;
				for (String s : lines) {
					if (s.startsWith("Content-Length:")) {
						String[] t = s.split(":");
						contentLength = Integer.parseInt(t[1].trim());
					}
				}

				if (contentLength == -1) {
					System.err.println("The header does not have a Content-Length field : " + header);
					return null;
				}

				// Keeps reading until the whole body is buffered. Example: with 100 bytes
				// announced and 40 already after the header, refill runs until at least 60 more
				// arrive.
				while (inBuffer.remaining() < contentLength) {
					if (!refill()) {
						System.err.println("The server answer could not fully be read");
						return null;
					}
				}
				// Extracting the JSON content
				workBuffer = inBuffer.duplicate();
				// Decodes exactly contentLength bytes from the read position; any bytes past them
				// belong to the next message and are kept by the compact below.
				workBuffer.limit(workBuffer.position() + contentLength);
				String JSON = CHARSET_UTF8.decode(workBuffer).toString();
				System.out.println(JSON);
				inBuffer.position(inBuffer.position() + contentLength);
				inBuffer.compact();
				inBuffer.flip();
				return JSON;
			}
		}
	}

	/**
	 * Turns a flat JSON object into a map of field name to string value. It returns null on any
	 * parse error, on a duplicate field, or on a value that is not a string, such as a number or a
	 * nested object.
	 */
	private Map<String, String> parseJson(String s) throws IOException {
		JsonParser jParser = jfactory.createJsonParser(s);
		Map<String, String> map = new HashMap<>();
		try {
			// There should be a START_OBJECT
			jParser.nextToken();
			for (;;) {
				JsonToken token = jParser.nextToken();
				if (token == null) {
					System.err.println(
							"JSON parse error at " + jParser.getCurrentLocation() + ": string ended while parsing a JSON Object");
					return null;
				}
				if (token == JsonToken.END_OBJECT) {
					break;
				}

				String fieldName = jParser.getCurrentName();
				if (fieldName == null) {
					System.err.println(
							"JSON parse error at " + jParser.getCurrentLocation() + " : was expecting a FIELDNAME");
					return null;
				}

				// A repeated field name is rejected rather than overwriting the first value.
				if ((map.get(fieldName) != null)) {
					Logger.error("JSON parse error at " + jParser.getCurrentLocation() + ": field '" + fieldName
							+ "' is specificied twice");
					return null;
				}

				JsonToken nextToken = jParser.nextToken();
				if (nextToken == null) {
					Logger.error("JSON parse error at {} : string ended while parsing a JSON Object",
							jParser.getCurrentLocation());
					return null;
				}
				if (nextToken != JsonToken.VALUE_STRING) {
					Logger.error("JSON parse error at {} : the value of field '{}' should be a STRING but is a {}",
							jParser.getCurrentLocation(), fieldName, nextToken);
					return null;
				}

				map.put(fieldName, jParser.getText());
			}
		} catch (JsonParseException e) {
			Logger.error("JSON parse error at {} : {}", jParser.getCurrentLocation(), e);
			return null;
		}
		jParser.close();
		return map;
	}

	/**
	 * Exact key-set match, so a reply with any extra or missing field is not a task.
	 */
	public static boolean isTask(Map<String, String> response) {
		return response.keySet().equals(taskKeys);
	}

	/**
	 * True only for a map whose single key is ComeBackInSeconds.
	 */
	public static boolean isComeBackIn(Map<String, String> response) {
		return response.keySet().equals(CBIKeys);
	}

	/**
	 * Builds the message to post for a task. It builds a result message only when the worker
	 * exists, computes without throwing and returns a non-null flat JSON object that fits the size
	 * limit; every other case gives an error message.
	 */
	public ByteBuffer treatTask(Map<String, String> task) {
		System.out.println("Retrieving worker");
		Worker worker = getWorker(task);
		if (worker == null) {
			System.err.println(
					"Could not create worker from " + task.get("WorkerURL") + "," + task.get("WorkerClassName"));
			return createError(task, "Computation error");
		}

		String answer;
		try {
			System.out.println("Starting computation");
			// Any exception from the worker, including one from a non-numeric Task value, becomes
			// an error message.
			answer = worker.compute(Integer.parseInt(task.get("Task")));
		} catch (Exception e) {
			System.err.println("Worker through Exception :" + e);
			return createError(task, "Computation error");
		}

		// Validating the json response
		if (answer == null) {
			System.err.println("The answer of the worker is null");
			return createError(task, "Computation error");
		}

		JSONValidator jsonValidator = new JSONValidator(CHARSET_UTF8.encode(answer));
		// A -1 result is rejected as invalid or nested JSON, because the answer is embedded raw in
		// the posted body.
		if (jsonValidator.parseFlatObject() == -1) {
			System.err.println("The answer is not a valid JSON or is nested");
			return createError(task, "Answer is not valid JSON or is nested");
		}

		ByteBuffer post = createAnswer(task, answer);
		// createAnswer leaves the position at the end, and clear sets position 0 and limit to
		// capacity, so remaining is the full message size for the check below.
		post.clear();

		if (post.remaining() > ProtocolConstants.MAX_BUFFER_SIZE) {
			System.err.println("The answer is too large");
			return createError(task, "Answer is too large");
		}

		return post;
	}

	/**
	 * Main loop: ask, read and parse, then act on the kind of reply. An I/O failure while asking
	 * leads to a reconnect and a new ask, while an unreadable reply ends the loop. A reply that is
	 * neither a task nor a wait falls through, and a new task is asked for at once.
	 */
	public void launch() {
		for (;;) {
			Map<String, String> task = null;
			try {
				askTask();
				String answer = readTask();
				task = answer == null ? null : parseJson(answer);

				if (task == null) {
					System.err.println("Protocol Error: The answer to GET Task is invalid :" + answer);
					return;
				}

			} catch (IOException e) {
				System.err.println("I/O Error while asking for a task : " + e);
				reconnect();
				continue;
			}

			if (isTask(task)) {
				System.out.println(String.format("Received task %s for %s (%s,%s,%s)", task.get("JobId"),
						task.get("Task"), task.get("WorkerURL"), task.get("WorkerClassName"), task.get("WorkerVersion")));

			    ByteBuffer postFinal = treatTask(task);

				final RunWithIOException r = () -> {
					System.out.println("Writing answer to server");
					return post(postFinal);
				};

				// The post is retried on a fresh connection until the server answers 200 OK, and
				// post clears the buffer each time so the whole message is resent.
				withReconnect(r);

			}

			if (isComeBackIn(task)) {
				System.out.println("Serveur ask to come back in " + task.get("ComeBackInSeconds"));
				try {
					int second = Integer.parseInt(task.get("ComeBackInSeconds"));

					// A zero or negative delay asks again at once; otherwise a value of "5", for
					// example, sleeps 5000 ms.
					if (second <= 0) {
						continue;
					}
					Thread.sleep(1000 * second);

				} catch (InterruptedException e) {
					throw new AssertionError();
				} catch (NumberFormatException e) {
					System.out.println("Invalid number");
				}

			}

		}
	}

	/**
	 * Rewinds the buffer so the whole message is written from the start, then waits for the reply
	 * header.
	 */
	private boolean post(ByteBuffer buff) throws IOException {
		buff.clear();
		socketChannel.write(buff);
		return readOK();
	}

	/**
	 * Echoes every task field, adds ClientId and the raw Answer, then frames the body.
	 * Content-Length adds 12 for the 8-byte long JobId and the 4-byte int Task written between
	 * header and JSON, so a 200-byte body gives Content-Length 212. The returned buffer's position
	 * is at its end.
	 */
	private ByteBuffer createAnswer(Map<String, String> task, String answer) {
		String json = "{\n";
		for (String s : task.keySet()) {
			json += "\"" + s + "\" : \"" + JSONHelpers.JSONencode(task.get(s)) + "\",\n";
		}
		json += " \"ClientId\" : \"" + JSONHelpers.JSONencode(pseudo) + "\" ,\n";
		json += " \"Answer\" : " + answer;
		json += "}";

		ByteBuffer bytes = CHARSET_UTF8.encode(json);
		String header = "POST Answer HTTP/1.1\r\n" + "Host: " + serverName + "\r\n" + "Content-Length: "
				+ (bytes.remaining() + 12) + "\r\n" + "\r\n";
		ByteBuffer headerBytes = CHARSET_ASCII.encode(header);

		ByteBuffer res = ByteBuffer.allocate(bytes.remaining() + headerBytes.remaining() + 12);
		res.put(headerBytes).putLong(Long.parseLong(task.get("JobId"))).putInt(Integer.parseInt(task.get("Task")))
				.put(bytes);

		return res;
	}
	
	/**
	 * Same framing as createAnswer, but the body carries an Error string instead of an Answer.
	 */
	private ByteBuffer createError(Map<String, String> task, String error) {
		String json = "{\n";
		for (String s : task.keySet()) {
			json += "\"" + s + "\" : \"" + JSONHelpers.JSONencode(task.get(s)) + "\",\n";
		}
		json += " \"ClientId\" : \"" + JSONHelpers.JSONencode(pseudo) + "\" ,\n";
		json += " \"Error\" : \"" + JSONHelpers.JSONencode(error) + "\"\n";
		json += "}";

		ByteBuffer bytes = CHARSET_UTF8.encode(json);
		String header = "POST Answer HTTP/1.1\r\n" + "Host: " + serverName + "\r\n" + "Content-Length: "
				+ (bytes.remaining() + 12) + "\r\n" + "\r\n";
		ByteBuffer headerBytes = CHARSET_ASCII.encode(header);

		ByteBuffer res = ByteBuffer.allocate(bytes.remaining() + headerBytes.remaining() + 12);
		res.put(headerBytes).putLong(Long.parseLong(task.get("JobId"))).putInt(Integer.parseInt(task.get("Task")))
				.put(bytes);

		return res;
	}

	/**
	 * Store the worker as long as it is necessary, the worker is tied to a job .
	 * If the stored worker of the job has an older version than the requested
	 * one then the new worker is returned and stored instead
	 * 
	 * @param task
	 * @return The worker generated from the task, null if the generation fails.
	 */
	private Worker getWorker(Map<String, String> task) {
		// If fromString returns null for the version, this method returns null and treatTask posts
		// an error.
		long jobId = Long.parseLong(task.get("JobId"));
		VersionNumber version = VersionNumber.fromString(task.get("WorkerVersion"));
		if (version == null) {
			return null;
		}

		Worker worker = workers.get(jobId);
		if (worker != null) {
			// A cached worker is reused when its version is equal to or newer than the one
			// requested, for example cached 1.3 for requested 1.2.
			if (VersionNumber.fromString(worker.getVersion()).compareTo(version) >= 0) {
				return worker;
			}
		}

		// The new worker replaces any older one for this job. It is stored even when the factory
		// returns null, so the next task for the job builds a worker again.
		worker = WorkerFactory.getWorker(task.get("WorkerURL"), task.get("WorkerClassName"));
		workers.put(jobId, worker);
		return worker;
	}

	/**
	 * Given a lambda, run it and reconnect to the server if an IOExeception occur
	 * or if it does not succeed
	 * 
	 * @param r
	 */
	public void withReconnect(RunWithIOException r) {

		// Runs r until it returns true; each false result or IOException leads to a reconnect and
		// a new run, with no retry limit.
		for (;;) {
			try {
				if (r.run()) {
					return;
				} else {
					System.err.println("The server did not reply with 200 OK");
				}
			} catch (IOException e) {
				System.err.println("IOExeception occured :" + e);
			}
			reconnect();
		}

	}

	private static void usage() {
		System.out.println("ClientJarRet serverAddress serverPort clientId");
	}

	/**
	 * Expects exactly three arguments, the server name, port and client id; any other count prints
	 * usage and returns.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			usage();
			return;
		}

		ClientJarRet client = new ClientJarRet(args[0], Integer.parseInt(args[1]), args[2]);
		client.launch();
	}
}
