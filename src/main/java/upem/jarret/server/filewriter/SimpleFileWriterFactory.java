/*
 * Builds a SimpleFileWriter that appends to path/fileName and ignores maxSize. An IOException
 * while opening, such as a missing directory, is logged and returned as null.
 */
package upem.jarret.server.filewriter;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory of {@link SimpleFileWriter}
 */
public class SimpleFileWriterFactory extends FileWriterFactory {
		
		private static final Logger Logger = LoggerFactory.getLogger(SimpleFileWriterFactory.class);
		
		@Override
		public FileWriter getFileWriter(String path, String fileName, int maxSize) {
				try {
						return new SimpleFileWriter(path, fileName);
				} catch (IOException e) {
						Logger.error("IOException opening file ({},{}) : {}", path, fileName, e);
						return null;
				}
		}
}
