/*
 * Builds a MappedByteBufferFileWriter for the given directory and file name and ignores maxSize.
 * An IOException during construction is logged and turned into a null return, so callers must
 * check for null.
 */
package upem.jarret.server.filewriter;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import upem.jarret.server.MappedByteBufferFileWriter;

/**
 * Factory of {@link MappedByteBufferFileWriter}
 */
public class MappedByteBufferFileWriterFactory extends FileWriterFactory {
		private static final Logger Logger = LoggerFactory.getLogger(MappedByteBufferFileWriter.class);
		
		@Override
		public FileWriter getFileWriter(String path, String fileName, int maxSize) {
				try {
						return new MappedByteBufferFileWriter(path, fileName);
				} catch (IOException e) {
						Logger.error("IOException opening file ({},{}) : {}", path, fileName, e);
						return null;
				}
		}
		
}
