/*
 * Builds a RotatingFileWriter, passing maxSize on as the rotation threshold. An IOException is
 * logged and returned as null, while the IllegalArgumentException for a missing directory is not
 * caught here.
 */
package upem.jarret.server.filewriter;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory of {@link RotatingFileWriter}
 */public class RotatingFileWriterFactory extends FileWriterFactory{
		private static final Logger Logger = LoggerFactory.getLogger(RotatingFileWriterFactory.class);
		
		@Override
		public FileWriter getFileWriter(String path, String fileName, int maxSize) {
				try {
						return new RotatingFileWriter(path, fileName, maxSize);
				} catch (IOException e) {
						Logger.error("IOException opening file ({},{}) : {}", path, fileName, e);
						return null;
				}
		}
}
