/*
 * Tests Keeper, which is built from a list of job descriptions and writes into a caller's buffer
 * either a task for some job or, once every job is done, a come-back reply. The helpers build
 * descriptions, call fillWithTask on a fresh buffer, decode what it wrote as UTF-8 and pull out
 * the JobId with a regex. The first test checks the order in which jobs hand out tasks, weighted
 * by priority, and that a repeated job id is refused. The second test answers every task, then
 * checks the come-back reply's HTTP framing and JSON, and checks that fillWithTask refuses a
 * buffer one byte too small.
 */
package upem.jarret.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.junit.Test;

import upem.jarret.worker.VersionNumber;
import upem.jarret.worker.WorkerDescription;

public class KeeperTest {
	/**
	 * Matches the exact spacing "JobId": "digits" and captures only the digits.
	 */
	private static final Pattern JOB_ID = Pattern.compile("\"JobId\": \"(\\d+)\"");

	private static WorkerDescription job(long jobId, int priority, int tasks) {
		return new WorkerDescription(jobId, VersionNumber.fromNumbers(1, 0), "test job", tasks,
				"http://localhost:8080/test.jar", "test.Worker", priority);
	}

	private static String fill(Keeper keeper) {
		ByteBuffer buffer = ByteBuffer.allocate(ProtocolConstants.MAX_BUFFER_SIZE);
		// fillWithTask returns false when the reply does not fit, as the last test shows, so a
		// false here fails the test instead of decoding an empty buffer.
		assertTrue(keeper.fillWithTask(buffer));
		// Flips so that decoding reads from 0 up to the last byte written.
		buffer.flip();
		return StandardCharsets.UTF_8.decode(buffer).toString();
	}

	private static String nextJob(Keeper keeper) {
		Matcher matcher = JOB_ID.matcher(fill(keeper));
		// A reply with no JobId, such as the come-back reply, gives "none", which the first test
		// counts as 'C'.
		return matcher.find() ? matcher.group(1) : "none";
	}

	@Test
	public void tasksGoInWeightedRoundRobinAndPriorityZeroJobsAreDropped() {
		// Priorities 3, 1 and 0 give a cycle of four tasks: three from 9001 and one from 9002;
		// 9003 must never appear, so any 'C' fails the assertion.
		Keeper keeper = Keeper.fromDescriptionCollections(Arrays.asList(job(9001, 3, 10), job(9002, 1, 10), job(9003, 0, 10)));
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			String jobId = nextJob(keeper);
			order.append(jobId.equals("9001") ? 'A' : jobId.equals("9002") ? 'B' : 'C');
		}
		// Either order is accepted because the test does not fix which job starts the cycle, only
		// that eight tasks make two full cycles.
		assertTrue(order.toString(), order.toString().equals("AAABAAAB") || order.toString().equals("BAAABAAA"));

		// The same id 9001 twice makes the whole construction return null, even though the
		// priorities and task counts differ.
		assertNull(Keeper.fromDescriptionCollections(Arrays.asList(job(9001, 1, 10), job(9001, 2, 5))));
	}

	@Test
	public void finishedJobsLeaveTheRotationThenClientsAreToldToComeBack() throws Exception {
		// Each job has one task, so answering task 0 of 9004 finishes it while 9005 still has
		// equal priority.
		Keeper keeper = Keeper.fromDescriptionCollections(Arrays.asList(job(9004, 1, 1), job(9005, 1, 1)));
		keeper.submitAnswer(9004, 0, ByteBuffer.wrap("{}".getBytes(StandardCharsets.UTF_8)));
		for (int i = 0; i < 3; i++) {
			// Three tasks in a row from 9005 show that the finished job 9004 is out of the
			// rotation.
			assertEquals("9005", nextJob(keeper));
		}
		keeper.submitAnswer(9005, 0, ByteBuffer.wrap("{}".getBytes(StandardCharsets.UTF_8)));

		String reply = fill(keeper);
		// The body starts after the blank line; the +4 skips its CR LF CR LF.
		String body = reply.substring(reply.indexOf("\r\n\r\n") + 4);
		// The reply is ASCII, so its length in characters equals the byte count that
		// Content-Length must state.
		assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n") && reply.contains("Content-Length: " + body.length() + "\r\n"));
		// The body must hold exactly one field, ComeBackInSeconds, as the string "300", and
		// nothing after it.
		JsonParser parser = new JsonFactory().createJsonParser(body);
		assertEquals(JsonToken.START_OBJECT, parser.nextToken());
		assertEquals(JsonToken.VALUE_STRING, parser.nextValue());
		assertEquals("ComeBackInSeconds", parser.getCurrentName());
		assertEquals("300", parser.getText());
		assertEquals(JsonToken.END_OBJECT, parser.nextToken());

		// an out buffer with exactly the reply's size free receives it; one byte less does not
		assertTrue(keeper.fillWithTask(ByteBuffer.allocate(reply.length())));
		assertFalse(keeper.fillWithTask(ByteBuffer.allocate(reply.length() - 1)));
	}
}
