/*
 * Appends bytes to one file in a given directory through the channel of an append-mode
 * FileOutputStream. Each write hands the buffer straight to that channel, and close forces content
 * and metadata to disk before closing.
 */
package upem.jarret.server.filewriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SimpleFileWriter is a subclass of {@link FileWriter} that appends into a single file
 */
public class SimpleFileWriter extends FileWriter {
		
		private static final Logger Logger = LoggerFactory.getLogger(SimpleFileWriter.class);
		
		private final FileChannel fileChannel;
		private final FileOutputStream fileWriter;
		
		protected SimpleFileWriter(String path, String fileName) throws IOException {
				Logger.info("Creating a SimpleFileWriter for file ({},{})", path, fileName);
				File file = new File(path, fileName);
				// Append mode keeps existing content and creates the file if it is absent; a
				// missing directory makes this throw FileNotFoundException.
				fileWriter = new FileOutputStream(file, true);
				fileChannel = fileWriter.getChannel();
		}
		
		@Override
		public void write(ByteBuffer buff) throws IOException {
				// Only one write call is made, so any bytes the channel does not accept stay in
				// buff past its new position.
				fileChannel.write(buff);
		}
		
		@Override
		public void close() throws IOException {
				fileChannel.force(true);
				fileChannel.close();
		}
}
