/*
 * Tests JSONValidator, which parses a UTF-8 answer body and checks it against the expected job id
 * and task. A valid answer carries JobId, Task, the worker fields and ClientId, plus exactly one
 * of Answer, which must be a flat object, or Error. The other tests each break one rule and expect
 * parse to return false, ending with a body cut off inside a field name.
 */
package upem.jarret.server.json;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class JSONValidatorTest {
	private static final String FIELDS = "\"WorkerVersion\": \"1.0\", \"WorkerURL\": \"http://localhost/w.jar\","
			+ " \"WorkerClassName\": \"a.W\", \"ClientId\": \"c\\u00e9\\n\"";

	private static boolean parse(String json, long jobId, int task) {
		return new JSONValidator(ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8))).parse(jobId, task);
	}

	private static String answer(String rest) {
		// The task is zero-padded to 11 digits, so 00000000012 must match the expected task 12.
		return "{ \"JobId\": \"42\", \"Task\": \"00000000012\", " + FIELDS + rest + " }";
	}

	@Test
	public void aCompleteAnswerWithAFlatAnswerOrAnErrorIsValid() {
		// Inside Answer, numbers with exponents, strings, booleans and null are accepted, and so
		// is a one-level array.
		assertTrue(parse(answer(", \"Answer\": {\"Sum\": 28, \"Factors\": [1, 2.5e3, \"x\", true, null]}"), 42, 12));
		assertTrue(parse(answer(", \"Error\": \"Computation error\""), 42, 12));
	}

	@Test
	public void missingRepeatedOrBothAnswerAndErrorFieldsAreInvalid() {
		assertFalse(parse(answer(""), 42, 12));
		// This answer has no Task field.
		assertFalse(parse("{ \"JobId\": \"42\", " + FIELDS + ", \"Answer\": {} }", 42, 12));
		assertFalse(parse(answer(", \"Answer\": {}, \"Error\": \"e\""), 42, 12));
		assertFalse(parse(answer(", \"Answer\": {}, \"Answer\": {}"), 42, 12));
	}

	@Test
	public void aJobIdOrTaskOtherThanTheOneExpectedIsInvalid() {
		assertFalse(parse(answer(", \"Answer\": {}"), 43, 12));
		assertFalse(parse(answer(", \"Answer\": {}"), 42, 1));
		// 120 shares the digits of 12, so the task must match as a whole number, not as a prefix.
		assertFalse(parse(answer(", \"Answer\": {}"), 42, 120));
	}

	@Test
	public void nestedOrMalformedAnswersAreInvalid() {
		// Answer values may not hold objects or nested arrays, numbers with a leading zero are
		// refused, and Answer itself must be an object.
		assertFalse(parse(answer(", \"Answer\": {\"Sum\": {\"x\": 1}}"), 42, 12));
		assertFalse(parse(answer(", \"Answer\": {\"Sum\": [[1]]}"), 42, 12));
		assertFalse(parse(answer(", \"Answer\": {\"Sum\": 01}"), 42, 12));
		assertFalse(parse(answer(", \"Answer\": \"28\""), 42, 12));
		// a body that ends inside a field name
		assertFalse(parse("{\"Client", 42, 12));
	}
}
