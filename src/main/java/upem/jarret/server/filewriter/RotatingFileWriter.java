package upem.jarret.server.filewriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A RotatingFileWriter is a subclass of {@link FileWriter} that writes into a file and store files size
 * It also allows to specify a max size for a given file, and if a file has reached that size, it will write into a new file,
 * reducing the risk of corruption. The files will be named "[given fileName].1", then "[given fileName].2", etc.
 */
public class RotatingFileWriter extends FileWriter {
		
		private static final Logger Logger = LoggerFactory.getLogger(RotatingFileWriter.class);
		private final String path;
		private final String fileName;
		private final long maxSize;
		
		private FileChannel fileChannel;
		private FileOutputStream fileWriter;
		private int currentFileNumber;
		private long currentFileSize;
		
		protected RotatingFileWriter(String path, String fileName, int maxSize) throws IOException {
				Logger.info("Creating a RotatingFileWriter for file ({},{})", path, fileName);
				this.path = path;
				this.fileName = fileName;
				this.maxSize = maxSize;
				
				File filePath = new File(path);
				if (!filePath.exists() || !filePath.isDirectory()) {
						Logger.error("{} is not an existing directory", path);
						throw new IllegalArgumentException();
				}
				// Resumes at the highest existing numbered file so a restart appends to it rather
				// than overwriting from file 1.
				currentFileNumber = getLastNumber();
				openFile(currentFileNumber);
		}
		
		private void openFile(int fileNumber) throws FileNotFoundException {
				File file = new File(path, fileName + "." + fileNumber);
				fileWriter = new FileOutputStream(file, true);
				fileChannel = fileWriter.getChannel();
				// The size is taken from the file already on disk, so appending to an existing
				// file counts its earlier bytes toward maxSize.
				currentFileSize = file.length();
		}
		
		private void closeCurrentFile() throws IOException {
				// Forcing to disk before closing ensures the full file is persisted before writing
				// moves to the next one.
				fileChannel.force(true);
				fileChannel.close();
		}
		
		private int getLastNumber() {
				// Probing starts at 2: file 1 is always the fallback, so with no numbered files
				// the writer opens "name.1".
				int current = 1;
				while (true) {
						File file = new File(path, fileName + "." + (current + 1));
						if (!file.exists()) {
								return current;
						}
						current++;
				}
		}
		
		@Override
		public void write(ByteBuffer buff) throws IOException {
				// The check uses >=, so a write that would bring the file exactly to maxSize also
				// rotates. For example, with maxSize 100 and 60 bytes written, a 40-byte buffer
				// goes to the next file.
				if (currentFileSize + buff.remaining() >= maxSize) {
						//we need to close current file
						closeCurrentFile();
						currentFileNumber++;
						openFile(currentFileNumber);
				}
				// The size is counted before writing because write consumes buff and remaining()
				// would then be zero.
				currentFileSize += buff.remaining();
				fileChannel.write(buff);
		}
		
		@Override
		public void close() throws IOException {
				closeCurrentFile();
		}
}
