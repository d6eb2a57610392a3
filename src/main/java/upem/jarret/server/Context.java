/*
 * Runs one non-blocking client connection as a state machine over two direct buffers. treatKey
 * runs on each selection: it sends pending output, reads new input, then calls process. After that
 * it either closes the channel once the state is DONE or recomputes the selector interest set.
 * process loops through the states until it must wait for input or for room in the output buffer.
 * It parses an HTTP header from inBuffer and answers a GET with a task from the Keeper. For a POST
 * it waits for the whole body, validates it and submits it before replying OK. Any error queues an
 * HTTP error response, which is flushed before the connection closes.
 */
package upem.jarret.server;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import upem.jarret.server.http.HTTPRequestProcessor;
import upem.jarret.server.json.JSONValidator;

public class Context {
	private final ByteBuffer inBuffer;
	/**
	 * Stays in write mode: its position counts the bytes still waiting to be sent, which is what
	 * updateInterestOps, FLUSHING and tryWrite depend on.
	 */
	private final ByteBuffer outBuffer;
	private final HTTPRequestProcessor headerProcessor;
	private final JSONValidator jsonProcessor;
	private final Keeper keeper;
	private SelectionKey key;
	private SocketChannel channel;
	private boolean eof;
	/**
	 * Cached copy of the key's interest set, so key.interestOps is only called when the set
	 * actually changes.
	 */
	private int interestOps;
	private State state;
	/**
	 * Body size taken from the last POST header; PROCESSING_POST_REQUEST_BODY waits until this
	 * many bytes are buffered.
	 */
	private int contentLength;
	private InetSocketAddress client;

	public Context(SelectionKey key, Keeper keeper) throws IOException {
		inBuffer = ByteBuffer.allocateDirect(ProtocolConstants.MAX_BUFFER_SIZE);
		// Starts as an empty read-mode buffer (position and limit both 0), so the first tryRead
		// appends from index 0.
		inBuffer.limit(0);
		outBuffer = ByteBuffer.allocateDirect(ProtocolConstants.MAX_BUFFER_SIZE);
		// Both processors get the same inBuffer that tryRead fills and process compacts.
		headerProcessor = new HTTPRequestProcessor(inBuffer);
		jsonProcessor = new JSONValidator(inBuffer);
		state = State.ACQUIRE_HTTP_REQUEST_LINE_AND_HEADER;
		this.keeper = keeper;
		interestOps = SelectionKey.OP_READ;
		this.key = key;
		channel = (SocketChannel) key.channel();

		client = (InetSocketAddress) channel.getRemoteAddress();
	}

	// inBuffer is kept in read mode: new data is appended after its limit
	public void tryRead() throws IOException {
		Logger.debug("Reading data from {}", client);
		// The space between limit and capacity is opened for the read, then the unconsumed window
		// is restored; e.g. position 10, limit 30, 20 bytes read gives position 10, limit 50.
		int startPosition = inBuffer.position();
		inBuffer.position(inBuffer.limit());
		inBuffer.limit(inBuffer.capacity());
		if(channel.read(inBuffer) == -1) {
			eof = true;
		}
		inBuffer.limit(inBuffer.position());
		inBuffer.position(startPosition);
	}

	private static final Logger Logger = LoggerFactory.getLogger(Context.class);

	private enum State {
		ACQUIRE_HTTP_REQUEST_LINE_AND_HEADER,
		TRYING_TO_ADD_TASK,
		TRYING_TO_WRITE_TASK,
		TRYING_TO_WRITE_HTTP_ERROR,
		PROCESSING_POST_REQUEST_BODY,
		TRYING_TO_WRITE_PROTOCOLE_ERROR,
		FLUSHING,
		TRYING_TO_WRITE_OK,
		DONE
	}

	/**
	 * ASCII is a charset every Java platform must support, so the catch is not expected to run.
	 */
	private static byte[] toByteArray(String s) {
		try {
			return s.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError();
		}
	}

	private static byte[][] toByteArrayArrays(String s) {
		try {
			// Splits on runs of spaces, e.g. "POST Answer HTTP/1.1\r\n" becomes "POST", "Answer"
			// and "HTTP/1.1\r\n".
			String[] strings = s.split(" +");
			byte[][] tab = new byte[strings.length][];
			for(int i = 0; i < tab.length; i++) {
				tab[i] = strings[i].getBytes("ASCII");
			}
			return tab;
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError();
		}
	}

	private static final int ERROR = 0;
	private static final int POSTANSWER = 1;
	private static final byte[][] POST_REQUEST = toByteArrayArrays("POST Answer HTTP/1.1\r\n");
	private static final byte[][] GET_REQUEST = toByteArrayArrays("GET Task HTTP/1.1\r\n");
	private static final byte[] CONTENT_LENGTH = toByteArray("\r\nContent-Length:");
	private static final int GETTASK = 2;

    /**
     * Asks for reads only while canRefill allows them, and for writes only while output is
     * pending; error, flushing and task-adding states only ever wait for writes.
     */
    private void updateInterestOps() {
        int newInterestOps = 0;
		int read = 0;
		int write =  0;
		if(canRefill()) {
			read = SelectionKey.OP_READ;
		}
		if(outBuffer.position() != 0) {
			write = SelectionKey.OP_WRITE;
		}
        switch(state) {
            case TRYING_TO_WRITE_HTTP_ERROR:
            case TRYING_TO_ADD_TASK:
            case FLUSHING:
            	newInterestOps = write;
            	break;
            default:
                newInterestOps = read | write;
        }
        if(newInterestOps != interestOps) {
			key.interestOps(newInterestOps);
			interestOps = newInterestOps;
		}
    }

	public void process() throws IOException {
		try {
			Logger.debug("Entering process for {}", client);
			while(true) {
				Logger.debug("\tState {}", state);
				switch(state) {
					case PROCESSING_POST_REQUEST_BODY:
						// The body must be fully buffered before parsing; if it cannot be (end of
						// stream or full buffer), an HTTP error is sent instead.
						if(inBuffer.remaining() < contentLength) {
							if(canRefill()) {
								Logger.debug("\tWaiting for Content-Length");
								return;
							}
							state = State.TRYING_TO_WRITE_HTTP_ERROR;
							Logger.debug("\tCould not REFILL for the full Content-Length {}. Moving to {}", contentLength, state);
							continue;
						}
						Logger.debug("Full Content-Length acquired");
						int startPosition = inBuffer.position();
						int startLimit = inBuffer.limit();
						// The body starts with an 8-byte job id and a 4-byte task number; the JSON
						// answer follows them.
						long jobId = inBuffer.getLong();
						int jobTaskNumber = inBuffer.getInt();
						Logger.info("Client {} sent answer for task {} in job {}", client, jobTaskNumber, jobId);
						if(jsonProcessor.parse(jobId, jobTaskNumber)) {
							// flip turns the position the validator left into the limit, then the
							// position skips the 12-byte prefix, so submitAnswer gets only the
							// JSON bytes.
							inBuffer.flip();
							inBuffer.position(startPosition + Long.BYTES + Integer.BYTES); //move position to the answer Json
							keeper.submitAnswer(jobId, jobTaskNumber, inBuffer);
							inBuffer.limit(startLimit); //move limit back After write
							// Skips the whole body, then compact and flip drop the consumed
							// request and return inBuffer to read mode, with any pipelined bytes
							// at index 0.
							inBuffer.position(startPosition + contentLength);
							inBuffer.compact();
							inBuffer.flip();
							Logger.info("	The answer is valid");
							state = State.TRYING_TO_WRITE_OK;
						} else {
							Logger.info("	The answer is not valid");
							state = State.TRYING_TO_WRITE_PROTOCOLE_ERROR;
						}
						break;
					case ACQUIRE_HTTP_REQUEST_LINE_AND_HEADER:
						HTTPRequestProcessor.Status status = headerProcessor.process();
						switch (status) {
							case DONE_POST_REQUEST:
								contentLength = headerProcessor.getContentLength();
								Logger.debug("	Finish processing a POST request with ContentLength {}. Moving to PROCESSING_POST_REQUEST", contentLength);
								// A body shorter than the protocol minimum cannot hold a valid
								// answer, so it is rejected without reading it.
								if(contentLength < ProtocolConstants.MIN_CONTENT_LENGTH) {
									Logger.debug("	The ContentLength is not large enought for a valid message");
									state = State.TRYING_TO_WRITE_PROTOCOLE_ERROR;
								} else {
									state = State.PROCESSING_POST_REQUEST_BODY;
									headerProcessor.reset();
								}
								break;
							case DONE_GET_REQUEST:
								Logger.debug("	Finish processing a GET request. Moving to TRYING_TO_WRITE_TASK");
								state = State.TRYING_TO_WRITE_TASK;
								headerProcessor.reset();
								// Discards the consumed header bytes and keeps inBuffer in read
								// mode for the next request on this connection.
								inBuffer.compact();
								inBuffer.flip();
								break;
							case REFILL:
								// Header incomplete and no more data can arrive: this is a clean
								// close if nothing of a new request was read, otherwise an error
								// (end of stream or header larger than the buffer).
								if(!canRefill()) {
									Logger.debug("	HTTPRequestProcessor return REFILL but it is impossible");
									if(headerProcessor.hasNotRead()) {
										Logger.debug("	The client has normally closed the connection moving to state FLUSHING");
										state = State.FLUSHING;
										break;
									}
									if(eof) {
										Logger.debug("	The client has normally closed the connection moving to state FLUSHING");
									} else {
										Logger.debug("	The client has written a header larger than the MAX_BUFFERSIZE");
									}
									Logger.debug("	Moving to TRYING_TO_WRITE_HTTP_ERROR");
									state = State.TRYING_TO_WRITE_HTTP_ERROR;
									break;
								}
								// More data may still arrive; wait for the next readable event.
								return;
							case ERROR:
								Logger.debug("	HTTPRequestProcessor found an ERROR. Moving to TRYING_TO_WRITE_HTTP_ERROR");
								headerProcessor.reset();
								state = State.TRYING_TO_WRITE_HTTP_ERROR;
								break;
						}
						break;
					case DONE:
						Logger.error("Process should never be called when in state DONE");
						return;
					case FLUSHING:
						// Stays here, returning each time, until tryWrite has sent every pending
						// byte; then DONE makes treatKey close the channel.
						if (outBuffer.position() == 0) {
							state = State.DONE;
						}
						return;
					case TRYING_TO_WRITE_HTTP_ERROR:
						// If outBuffer lacks room, returns and retries after the next write frees
						// space; the response is written right away rather than waiting for the
						// next write event.
						if(keeper.fillWithHTTPError(outBuffer)) {
							tryWrite();
							state = State.FLUSHING;
							Logger.debug("	Wrote an HTTP error to outBuffer. Moving to {}", state);
						} else {
							Logger.debug("	Tried to write an HTTP error to the outBuffer but not enough room.");
							return;
						}
						break;
					case TRYING_TO_WRITE_PROTOCOLE_ERROR:
						if(keeper.fillWithHTTPError(outBuffer)) {
							tryWrite();
							state = State.FLUSHING;
							Logger.debug("	Wrote an HTTP error to outBuffer. Moving to {}", state);
						} else {
							Logger.debug("	Tried to write an HTTP error to the outBuffer but not enough room.");
							return;
						}
						break;
					case TRYING_TO_WRITE_OK:
						if(keeper.fillWithOKResponse(outBuffer)) {
							tryWrite();
							// After OK or a task the connection is reused: header parsing restarts
							// on whatever is left in inBuffer.
							state = State.ACQUIRE_HTTP_REQUEST_LINE_AND_HEADER;
							Logger.debug("	Wrote an HTTP OK to outBuffer. Moving to {}", state);
						} else {
							Logger.debug("	Tried to write an HTTP error to the outBuffer but not enough room.");
							return;
						}
						break;
					case TRYING_TO_WRITE_TASK:
						if(keeper.fillWithTask(outBuffer)) {
							tryWrite();
							state = State.ACQUIRE_HTTP_REQUEST_LINE_AND_HEADER;
							Logger.debug("	Wrote a task to outBuffer. Moving to {}", state);
						} else {
							Logger.debug("	Tried to write a task to the outBuffer but not enough room.");
							return;
						}
						break;
				}
			}
		} finally {
			Logger.debug("Exiting process for {}", client);
		}
    }

	/**
	 * A full buffer with an incomplete header or body can never progress, which process turns into
	 * an HTTP error.
	 */
	private boolean canRefill() {
		return !eof && (inBuffer.limit() != inBuffer.capacity());
	}
	
	/**
	 * flip, write, compact keeps outBuffer in write mode, with the unsent remainder moved to the
	 * front.
	 */
	private void tryWrite() throws IOException {
		Logger.debug("Writing data to {}", client);
    	outBuffer.flip();
		channel.write(outBuffer);
		outBuffer.compact();
	}

    public void treatKey() {
		try {
			if((!key.isValid())) {
				close();
				return;
			}
			// Writing before reading frees outBuffer room that process may need in order to queue
			// the next response.
			if (key.isWritable()) {
				tryWrite();
			}
	        if (key.isReadable()) {
	        	tryRead();
	        }
	        process();
			if(state == State.DONE) {
				close();
			} else {
				updateInterestOps();
			}
		} catch(IOException e) {
			Logger.info("I/O error with client {} : {}", client, e);
			close();
		}
    }

	private void close() {
		Logger.info("Closing for client {}", client);
		try {
			channel.close();
		} catch (IOException ignored) {
			//Ignored
		}
	}
}
