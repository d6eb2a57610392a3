package upem.jarret.server.http;

/**
 * An abstract class that represent a simple reading process, taking bytes as input and
 * returning Status when needed
 */
public abstract class ByteReader {
		
		/**
		 * A flag used to represent the state of the reader.
		 * DONE means that the current read has successfully read something, and has no more to do.
		 * REFILL means that the reader has not enough to continue reading
		 * ERROR means that something went wrong.
		 */
		public enum Status {
				/**
				 * REFILL leaves the reader's partial progress intact, so read() can be called
				 * again once more bytes are in the buffer.
				 */
				DONE, REFILL, ERROR
		};
		
		/**
		 * Method that allows to process a read.
		 * @return The state of the reader.
		 */
		public abstract Status read(); //method that process the buffer to continue our process
		
		/**
		 * Method that allows to reset the reader
		 */
		public abstract void reset(); //resets process
		
}
