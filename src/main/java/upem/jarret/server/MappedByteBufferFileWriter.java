/*
 * Appends bytes to the end of a file through a memory-mapped window of BUFFER_SIZE bytes that
 * starts at the file's existing length. When data does not fit, write fills the window's tail,
 * forces and unmaps that window, maps the next one at currentSize and writes the rest there. close
 * releases the last window and trims the file to currentSize, dropping the unused mapped tail.
 */
package upem.jarret.server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import upem.jarret.server.filewriter.FileWriter;

public class MappedByteBufferFileWriter extends FileWriter {

	private static Logger Logger = LoggerFactory.getLogger(MappedByteBufferFileWriter.class);
	
	// 50 MB
    private static int BUFFER_SIZE = 50*1024*1024;

    private RandomAccessFile randomAccessFile;
    private MappedByteBuffer mappedFile;
    private FileChannel fileChannel;
    /**
     * File offset just past the last written byte; each new window is mapped at this offset.
     */
    private long currentSize;

    /**
     * Builds a new MappedByteBufferFileWriter with an empty mappedFile of 
     * <tt>BUFFER_SIZE</tt> starting at the end of the file at <tt>path/filename.</tt>
     * @param path
     * @param filename
     * @throws IOException 
     */
    public MappedByteBufferFileWriter(String path, String filename) throws IOException {
      	this.randomAccessFile = new RandomAccessFile(new File(path, filename), "rw");
      	this.currentSize = randomAccessFile.length();
      	this.fileChannel = randomAccessFile.getChannel();
		this.mappedFile = fileChannel.map(FileChannel.MapMode.READ_WRITE, currentSize, BUFFER_SIZE);
    }
    
	@Override
	public void write(ByteBuffer buffer) throws IOException {
		if (mappedFile.remaining() >= buffer.remaining()) {
			currentSize += buffer.remaining();
			mappedFile.put(buffer);
		}
		else {
			int oldLimit = buffer.limit();
			currentSize += mappedFile.remaining();
			// Example: with 10 bytes left in the window and 25 in buffer, the limit becomes
			// position + 10, so 10 bytes go to the old window and 15 to the new one. The remainder
			// must fit in one fresh window, or put throws BufferOverflowException.
			buffer.limit(mappedFile.remaining() + buffer.position());
			mappedFile.put(buffer);
			buffer.limit(oldLimit);
			
			mappedFile.force();
			unmap(fileChannel, mappedFile);
			
			mappedFile = fileChannel.map(FileChannel.MapMode.READ_WRITE, currentSize, BUFFER_SIZE);
			currentSize += buffer.remaining();
			mappedFile.put(buffer);
		}
	}
	
	private static void unmap(FileChannel fc, MappedByteBuffer bb) {
		// reflectively release mapped-buffers
		
		try {
			Class<?> fcClass = fc.getClass();
			Method unmapMethod = fcClass.getDeclaredMethod("unmap", MappedByteBuffer.class);
			unmapMethod.setAccessible(true);
			// Invoking with a null target requires the unmap method found on the channel's class
			// to be static; any reflective failure is only printed, and write or close carry on.
			unmapMethod.invoke(null, bb); 

		} catch (InvocationTargetException e) {
			e.printStackTrace();
			
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} 
	} 

	@Override
	public void close() throws IOException {
		mappedFile.force();
		unmap(fileChannel, mappedFile);
		randomAccessFile.setLength(currentSize);
		randomAccessFile.close();
	}

}
