/*
 * Tests HTTPRequestProcessor, which reads a request's header from a ByteBuffer. process returns
 * DONE_GET_REQUEST, DONE_POST_REQUEST (after which getContentLength gives the declared length),
 * REFILL when the header is not yet complete, or ERROR. The refill test reuses one processor on
 * one buffer whose limit grows, as after successive reads, so the processor must keep its state
 * between calls.
 */
package upem.jarret.server.http;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import upem.jarret.server.http.HTTPRequestProcessor.Status;

public class HTTPRequestProcessorTest {

	private static Status process(String request) {
		return new HTTPRequestProcessor(ByteBuffer.wrap(request.getBytes(StandardCharsets.US_ASCII))).process();
	}

	@Test
	public void getAndPostRequestsAreRecognized() {
		assertEquals(Status.DONE_GET_REQUEST, process("GET Task HTTP/1.1\r\nHost: localhost\r\n\r\n"));
		// Two spaces between POST and Answer are accepted, and the Host header is skipped.
		ByteBuffer buffer = ByteBuffer.wrap("POST  Answer HTTP/1.1\r\nHost: x\r\nContent-Length: 154\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		HTTPRequestProcessor processor = new HTTPRequestProcessor(buffer);
		assertEquals(Status.DONE_POST_REQUEST, processor.process());
		assertEquals(154, processor.getContentLength());
		// The header is consumed up to the limit, where a body would begin.
		assertEquals(buffer.limit(), buffer.position());
	}

	@Test
	public void aRequestSplitOverSeveralRefillsIsResumed() {
		String request = "POST Answer HTTP/1.1\r\nContent-Length: 1234\r\n\r\n";
		ByteBuffer buffer = ByteBuffer.wrap(request.getBytes(StandardCharsets.US_ASCII));
		HTTPRequestProcessor processor = new HTTPRequestProcessor(buffer);
		// Each cut falls inside the header, e.g. at 3, in the middle of "POST", so each call
		// returns REFILL and the next one resumes where it stopped.
		for (int end : new int[] { 3, 9, 21, 30, 39, 45 }) {
			buffer.limit(end);
			assertEquals(Status.REFILL, processor.process());
		}
		buffer.limit(request.length());
		assertEquals(Status.DONE_POST_REQUEST, processor.process());
		assertEquals(1234, processor.getContentLength());
	}

	@Test
	public void badRequestLinesAndPostsWithoutContentLengthAreErrors() {
		// HEAD is refused, as are the resource "Tasks" and the version HTTP/1.0.
		assertEquals(Status.ERROR, process("HEAD Task HTTP/1.1\r\n\r\n"));
		assertEquals(Status.ERROR, process("GET Tasks HTTP/1.1\r\n\r\n"));
		assertEquals(Status.ERROR, process("POST Answer HTTP/1.0\r\n\r\n"));
		// A Content-Length after the blank line is not part of the header, so this POST has none.
		assertEquals(Status.ERROR, process("POST Answer HTTP/1.1\r\nHost: x\r\n\r\nContent-Length: 20\r\n\r\n"));
		// 9999999999 is beyond the int range.
		assertEquals(Status.ERROR, process("POST Answer HTTP/1.1\r\nContent-Length: 9999999999\r\n\r\n"));
	}
}
