package upem.jarret.server.filewriter;

/**
 * A FileWriterFactory allows to generate {@link FileWriter}s, which are instances that write (bytes) in a file
 */
public abstract class FileWriterFactory {
		/**
		 * Attempts to create a new {@link FileWriter}
		 * @param path The path of the directory where to save the file (should be an existing directory)
		 * @param fileName The name of the file
		 * @param maxSize The maximum size of the file (optional, used by some FileWriterFactories)
		 * @return A new {@link FileWriter} if successful, null otherwise
		 */
		public abstract FileWriter getFileWriter(String path, String fileName, int maxSize); //get a filewriter for file (path, filename) with files max capacity maxSize
}
