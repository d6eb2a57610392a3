/*
 * Tests how WorkerDescription and VersionNumber are read. fromJSONFile reads a file of JSON job
 * descriptions written one after another and returns them as a Set, or null for the whole file if
 * any description is invalid. fromMap builds a description from a string map keyed by
 * JSON_WORKERDESCRIPTION_KEY_ARRAY and returns null when a key is missing. VersionNumber parses
 * "major" or "major.minor" and compares the parts as numbers.
 */
package upem.jarret.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkerDescriptionTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String description(String jobId, String priority) {
		// Every value, numbers included, is written as a JSON string.
		return "{\"JobId\": \"" + jobId + "\", \"WorkerURL\": \"http://localhost:8080/w.jar\", \"WorkerClassName\": \"a.W\","
				+ " \"WorkerVersionNumber\": \"2.1\", \"JobPriority\": \"" + priority + "\", \"JobTaskNumber\": \"100\","
				+ " \"JobDescription\": \"Sum of the factors for x\"}\n";
	}

	private Set<WorkerDescription> fromFile(String content) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return WorkerDescription.fromJSONFile(file);
	}

	@Test
	public void aFileOfDescriptionsOneAfterAnotherIsRead() throws Exception {
		// Priority 0 is still read; only negative priorities are refused.
		Set<WorkerDescription> set = fromFile(description("1", "2") + description("2", "0"));
		assertEquals(2, set.size());
		// contains depends on equals comparing the fields in the constructor's order: id, version,
		// description, task count, URL, class name, priority.
		assertTrue(set.contains(new WorkerDescription(1, VersionNumber.fromNumbers(2, 1), "Sum of the factors for x", 100,
				"http://localhost:8080/w.jar", "a.W", 2)));
	}

	@Test
	public void missingFieldsNegativePrioritiesAndRepeatedJobIdsAreRefused() throws Exception {
		// A negative priority, a repeated id, a missing key or descriptions wrapped in an array
		// each make the whole file give null.
		assertNull(fromFile(description("1", "-1")));
		assertNull(fromFile(description("1", "1") + description("1", "2")));
		assertNull(fromFile(description("1", "1").replace("\"JobTaskNumber\": \"100\",", "")));
		assertNull(fromFile("[" + description("1", "1") + "]"));

		Map<String, String> map = new HashMap<>();
		// Setting every key to "1" shows that "1" parses for every field, including the version.
		for (String key : WorkerDescription.JSON_WORKERDESCRIPTION_KEY_ARRAY) {
			map.put(key, "1");
		}
		assertEquals(1, WorkerDescription.fromMap(map).getJobPriority());
		map.remove("JobDescription");
		assertNull(WorkerDescription.fromMap(map));
	}

	@Test
	public void versionNumbersAreParsedAndOrdered() {
		// Surrounding spaces are trimmed, and "1.10" has minor 10.
		assertEquals(VersionNumber.fromNumbers(1, 10), VersionNumber.fromString(" 1.10 "));
		assertEquals(VersionNumber.fromNumbers(3, 0), VersionNumber.fromString("3"));
		// A leading zero in the minor part, a third part or a value beyond the int range gives
		// null.
		assertNull(VersionNumber.fromString("1.02"));
		assertNull(VersionNumber.fromString("1.2.3"));
		assertNull(VersionNumber.fromString("99999999999"));
		// The minors compare as numbers, so 2 < 10 puts 1.2 before 1.10.
		assertTrue(VersionNumber.fromString("1.2").compareTo(VersionNumber.fromString("1.10")) < 0);
		assertTrue(VersionNumber.fromString("2.0").compareTo(VersionNumber.fromString("1.10")) > 0);
		// A missing minor counts as 0, so "2" equals "2.0".
		assertEquals(0, VersionNumber.fromString("2").compareTo(VersionNumber.fromString("2.0")));
	}
}
