package upem.jarret.server.http;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link HTTPRequestProcessor} allows to check that a ByteBuffer message is a valid HTTP Request.
 * It also allows to stop processing in case of a fail and read some informations in the request
 */
public class HTTPRequestProcessor {
		
		/**
		 * The status of a request
		 */
		public enum Status {
				DONE_POST_REQUEST, DONE_GET_REQUEST, REFILL, ERROR
		}

		public static Logger Logger = LoggerFactory.getLogger(HTTPRequestProcessor.class);

		// utils
		private static byte[][] toByteArrayArrays(String s){
				try {
						String[] strings =  s.split(" +");
						byte[][] tab = new byte[strings.length][];
						for (int i = 0; i < tab.length; i++) {
								tab[i] = strings[i].getBytes("ASCII");
						}
						return tab;
				} catch (UnsupportedEncodingException e) {
						throw new AssertionError();
				}
		}
		private static byte[] toByteArray(String string){
				try {
						return string.getBytes("ASCII");
				} catch (UnsupportedEncodingException e) {
						throw new AssertionError();
				}
		}
		private static final byte[][] POST_REQUEST = toByteArrayArrays("POST Answer HTTP/1.1\r\n");
		private static final byte[][] GET_REQUEST = toByteArrayArrays("GET Task HTTP/1.1\r\n");
		/**
		 * The leading CRLF forces the header to begin a line; it also means the first header line
		 * after the request line must not be the one searched for, unless the rewound CRLF
		 * supplies it.
		 */
		private static final byte[] CONTENT_LENGTH = toByteArray("\r\nContent-Length:");
		private static final byte[] ENDHEADER = toByteArray("\r\n\r\n");

		//------------------------------//


	private enum State { INIT, ENSURE_GET, ENSURE_POST, ERROR, 
		FIND_CONTENT_LENGTH, GET_CONTENT_LENGTH, FIND_END_OF_HEADER, DONE_GET_REQUEST, DONE_POST_REQUEST};

	// states
	private State state;

	public int getContentLength(){ // get Content Length as specified (-1 if absent)
		return contentLength;
	}

	private int contentLength;

	// les buffers d'entree / sortie
	private final ByteBuffer inBuffer;

	// les readers
	private final EnsureSPSeperatedWords ensureGET;
	private final EnsureSPSeperatedWords ensurePOST;
	private final ContentLengthValueReader contentLengthValueReader;
	private final FindStringFailingWith findContentLength;
	private final FindString findEndHeader;

	/**
	 * Creates an {@link HTTPRequestProcessor}
	 * @param inBuffer The buffer that contains the request
	 */
	public HTTPRequestProcessor(ByteBuffer inBuffer){ 

		this.inBuffer = inBuffer;

		// The rewind of 2 leaves the CRLF of the request line unread so that the header searches,
		// which begin with CRLF, can match it.
		ensureGET = new EnsureSPSeperatedWords(this.inBuffer, GET_REQUEST, 2);
		ensurePOST = new EnsureSPSeperatedWords(this.inBuffer, POST_REQUEST, 2);
		contentLengthValueReader = new ContentLengthValueReader(this.inBuffer);
		// Finding the blank line that ends the header before Content-Length makes a POST request
		// without that header fail.
		findContentLength = new FindStringFailingWith(this.inBuffer, CONTENT_LENGTH, ENDHEADER);
		findEndHeader = new FindString(this.inBuffer, ENDHEADER);
		
		reset();
	}

	/**
	 * Tells if the process as yet to start
	 * @return true if the process has yet to start
	 */
	public boolean hasNotRead(){
		return state == State.INIT;
	}

	/**
	 * Resets the {@link HTTPRequestProcessor}
	 */
	public void reset() {
		state = State.INIT;
		ensureGET.reset(); ensurePOST.reset();
		contentLengthValueReader.reset(); findContentLength.reset(); findEndHeader.reset();
		contentLength = -1;
	}

	/**
	 * Processes the incoming buffer. When called, this method should either return a Status, or throw an exception
	 * @return a Status
	 * @throws IllegalStateException if the method has already completed for now (ERROR, DONE_G, DONE_P)
	 */
	public Status process(){
		ByteReader.Status status ;

		while (true) { //fait une transition de read ou erreur
			// The cases fall through deliberately: after one step succeeds, execution goes
			// straight into the next state without another pass round the loop.
			switch(state){
				case FIND_CONTENT_LENGTH: {
					status = findContentLength.read();
					if (status == ByteReader.Status.REFILL) {
						return Status.REFILL;
					}
					if (status == ByteReader.Status.ERROR) {
						state = State.ERROR;
						return Status.ERROR;
					}
					state = State.GET_CONTENT_LENGTH;
				}
				case GET_CONTENT_LENGTH: {
					status = contentLengthValueReader.read();
					if (status == ByteReader.Status.REFILL) {
						return Status.REFILL;
					}
					if (status == ByteReader.Status.ERROR) {
						state = State.ERROR;
						return Status.ERROR;
					}
					//vu le find String, c'est promis on peut le lire
					contentLength  = contentLengthValueReader.getContentLength();
					state = State.FIND_END_OF_HEADER;
				}
				case FIND_END_OF_HEADER: {
					status = findEndHeader.read();
					if (status == ByteReader.Status.REFILL) {
						return Status.REFILL;
					}
					if (status == ByteReader.Status.ERROR) {
						state = State.ERROR;
						return Status.ERROR;
					}
					//vu le findstring, c'est promis on l'a trouvé
					if(contentLength == -1){
						state = State.DONE_GET_REQUEST;
						return Status.DONE_GET_REQUEST;
					}
					state = State.DONE_POST_REQUEST;
					return Status.DONE_POST_REQUEST;
				}
				case INIT: { // we must be ready to read
					if (!inBuffer.hasRemaining()){ // we hadn't remaining, try again
						return Status.REFILL;
					} else {
						// no rewinds for this one so we just have to read.
						byte firstByte = inBuffer.get(inBuffer.position());
						switch (firstByte){
							case 'P' :
									state = State.ENSURE_POST;
									break;
							case 'G' :
									state = State.ENSURE_GET;
									break;
							default :
									state = State.ERROR;
									return Status.ERROR;
						}
						// This break leaves the switch, and the while loop then dispatches to the
						// chosen ENSURE state.
						break;
					}
				}

				case ENSURE_GET: {
                    status = ensureGET.read();
					if (status == ByteReader.Status.REFILL) { 
							return Status.REFILL;
					}
                    if(status == ByteReader.Status.ERROR){
						state = State.ERROR;
						return Status.ERROR;
					}
					state = State.FIND_END_OF_HEADER;
					break;
				}
				case ENSURE_POST: {
					status = ensurePOST.read();
					if (status == ByteReader.Status.REFILL) {
							return Status.REFILL;
					}
					if(status == ByteReader.Status.ERROR){
							state = State.ERROR;
							return Status.ERROR;
					}
					state = State.FIND_CONTENT_LENGTH;
					break;
				}
	            case DONE_GET_REQUEST:
	            case ERROR:
	            case DONE_POST_REQUEST:
	                throw new IllegalStateException("The method was called in state :"+state);
	        }
		
		}

	}

}
