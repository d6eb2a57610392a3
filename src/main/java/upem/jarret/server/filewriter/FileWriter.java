package upem.jarret.server.filewriter;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A FileWriter is an abstract class that represents a class that allows to write (bytes) in a file
 */
public abstract class FileWriter {
		/**
		 * Method that allows to write in a file
		 * @param buff The {@link ByteBuffer} containing the bytes to write
		 * @throws IOException in case of a problem opening or writing in the underlying file
		 */
		public abstract void write(ByteBuffer buff) throws IOException; //write in the file
		/**
		 * Method that allows to close the file
		 * @throws IOException in case of a problem with the underlying file
		 */
		public abstract void close() throws IOException; //close the file
}
