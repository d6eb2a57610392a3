/*
 * Tests the three FileWriterFactory implementations in a temporary folder. Each factory takes a
 * directory, a file name and a maximum size and returns a FileWriter that is written ByteBuffers
 * and then closed. The rotating writer appends .1, .2 and so on to the name, and the second test
 * traces when it moves to the next file and which file a new writer resumes in.
 */
package upem.jarret.server.filewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileWriterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static ByteBuffer bytes(String s) {
		return ByteBuffer.wrap(s.getBytes(StandardCharsets.US_ASCII));
	}

	private String read(String fileName) throws Exception {
		return new String(Files.readAllBytes(new File(folder.getRoot(), fileName).toPath()), StandardCharsets.US_ASCII);
	}

	@Test
	public void eachFactoryWritesBytesToAFileAndClosesIt() throws Exception {
		String path = folder.getRoot().getPath();
		FileWriterFactory[] factories = { new SimpleFileWriterFactory(), new RotatingFileWriterFactory(), new MappedByteBufferFileWriterFactory() };
		String[] files = { "simple", "rotating.1", "mapped" };
		for (int i = 0; i < factories.length; i++) {
			// The rotating factory given "rotating" writes rotating.1, so ".1" is stripped from
			// the expected name to get the name passed; 1000 bytes is far above what is written.
			FileWriter writer = factories[i].getFileWriter(path, files[i].replace(".1", ""), 1000);
			writer.write(bytes("{\"Sum\" : 28}"));
			writer.write(bytes("{}"));
			writer.close();
			// the mapped writer leaves the file at the size written, not at the size mapped
			assertEquals(files[i], "{\"Sum\" : 28}{}", read(files[i]));
		}
	}

	@Test
	public void rotatingWriterMovesToTheNextFileAtMaxSizeAndResumesAtTheLastOne() throws Exception {
		String path = folder.getRoot().getPath();
		FileWriter writer = new RotatingFileWriterFactory().getFileWriter(path, "job", 10);
		// 5 bytes and then 4 bring job.1 to 9 bytes, under the maximum of 10.
		writer.write(bytes("12345"));
		writer.write(bytes("1234"));
		// Adding "x" would bring job.1 to 10, the maximum, and the test expects it in job.2, so a
		// file is kept below the maximum; "abc" then brings job.2 to 4.
		writer.write(bytes("x"));
		writer.write(bytes("abc"));
		writer.close();
		assertEquals("123451234", read("job.1"));
		assertEquals("xabc", read("job.2"));

		// A new writer resumes in job.2, the last file, and appends to it: 4 + 3 = 7 bytes stay
		// under 10, so job.3 is never created.
		writer = new RotatingFileWriterFactory().getFileWriter(path, "job", 10);
		writer.write(bytes("def"));
		writer.close();
		assertEquals("xabcdef", read("job.2"));
		assertFalse(new File(folder.getRoot(), "job.3").exists());
	}
}
