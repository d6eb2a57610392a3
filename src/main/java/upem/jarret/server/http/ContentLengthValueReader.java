package upem.jarret.server.http;

import java.nio.ByteBuffer;

/**
 * ByteReader that reads an header value for header Content-Length
 */
public class ContentLengthValueReader extends ByteReader {
		
		private enum State {SP, DIGIT, ERROR, DONE}
		
		/**
		 * The value is accumulated in a long so that overflow can be detected before it is cast
		 * back to int.
		 */
		private static long INTEGER_MAX_VALUE = Integer.MAX_VALUE;
		
		//for access in get : read the result here
		public int getContentLength() {
				if (state != State.DONE) throw new IllegalStateException("Method called in state "+state);
				// The cast is safe because read() rejects any value above Integer.MAX_VALUE.
				return (int) contentLength;
		}
		
		
		private final ByteBuffer inBuffer;
		private State state;
		private long contentLength;
		
		/**
		 * Creates a new ContentLengthValueReader and initialize it
		 * @param inBuffer The buffer to read
		 */
		public ContentLengthValueReader(ByteBuffer inBuffer) {
				this.inBuffer = inBuffer;
				reset();
		}
		
		@Override
		public Status read() {
				// Once a first digit is seen the state becomes DIGIT, so a later call after a
				// REFILL skips the space handling and goes straight to the digits.
				if (state == State.SP) { //first step : reads all the spaces
						byte currentByte;
						while (true) { //get SP
								if (!inBuffer.hasRemaining()) {
										return Status.REFILL; //no more space
								}
								currentByte = inBuffer.get();
								if (currentByte != ' ') {
										break;
								}
						}
						if (!isDigit(currentByte)) { //we didn't have only spaces
								state = State.ERROR;
								return Status.ERROR;
						}
						//we have a digit
						state = State.DIGIT;
						contentLength = currentByte - '0';
				}
				while (true) {
						if (!inBuffer.hasRemaining()) {
								return Status.REFILL;
						}
						byte currentByte = inBuffer.get();
						if (isDigit(currentByte)) {
								contentLength *= 10;
								contentLength += currentByte - '0';
								// The check runs after every digit, so contentLength can never
								// grow past about ten times Integer.MAX_VALUE.
								if (contentLength > INTEGER_MAX_VALUE) {
										state = State.ERROR;
										contentLength = -1;
										return Status.ERROR;
								}
								continue;
						}
						if (currentByte == '\r') {
								// The position is stepped back so that the CR stays unread and a
								// later reader can match the header terminator.
								inBuffer.position(inBuffer.position() - 1); //we need to be able to read it
								state = State.DONE;
								return Status.DONE;
						}
						//error reading the value
						state = State.ERROR;
						contentLength = -1;
						return Status.ERROR;
				}
		}
		
		private static boolean isDigit(byte currentByte) {
				return currentByte >= '0' && currentByte <= '9';
		}
		
		@Override
		public void reset() {
				state = State.SP;
				contentLength = 0L;
		}
}
