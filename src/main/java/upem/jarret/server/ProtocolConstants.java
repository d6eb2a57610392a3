package upem.jarret.server;

public class ProtocolConstants {
    
	/*
	 * Maximum size the Context buffers can take
	 */
	public static final int MAX_BUFFER_SIZE = 5 * 1024;
	
	public static final int MIN_CONTENT_LENGTH = 12;
	
}
