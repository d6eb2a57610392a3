package upem.jarret.server.http;

import java.nio.ByteBuffer;

/**
 * Finds a string in the input stream and positions to its end
 */
public class FindString extends ByteReader {
		
		private final ByteBuffer inBuffer;
		private final byte[] word;		private int currentPos;
		
		private enum State {RUNNING, DONE, ERROR}
		
		private State state;
		
		/**
		 * A static method that checks if a byte[] is correct.
		 * @param word a the byte array to check
		 * @return true if this byte array doesn't have a suffix that is a prefix
		 */
		public static boolean check(byte[] word) {
				//TODO improve the check complexity
				String s = new String(word);
				// Words of length 1 are not meaningful for this check.
				assert (word.length > 1);
				for (int i = 1; i < s.length() - 1; i++) {
						for (int j = i + 1; j < s.length() - 1; j++) {
								if (s.startsWith(s.substring(i, j)) && s.startsWith(s.substring(i, j + 1))) {
										return false;
								}
						}
				}
				return true;
		}
		
		/**
		 * Creates a new FindString
		 * @param inBuffer The buffer to process
		 * @param word The string to find
		 */
		public FindString(ByteBuffer inBuffer, byte[] word) {
				assert (word.length > 1);
				this.inBuffer = inBuffer;
				this.word = word;
				reset();
		}
		
		
		//OPTI DO HUNT BORDER FAILURE AUTOMATA WITH A MAP OR BOARD AND REPORTING OF LAST FIND CHAR +1 AS start position for next read.
		@Override
		public Status read() {
				if (state != State.RUNNING) {
						throw new IllegalStateException("Method was called in state " + state);
				}
				// Matching resumes at currentPos across calls, so a word that spans refills is
				// still found.
				while (inBuffer.hasRemaining()) {
						byte currentByte = inBuffer.get();
						if (currentByte == word[currentPos]) {
								currentPos++;
								if (currentPos == word.length) {
										state = State.DONE;
										return Status.DONE;
								}
								continue;
						}
						// On a mismatch the scan only restarts on word[0]; it does not backtrack
						// further. A word whose suffix is also its prefix can therefore be missed,
						// which is what check() tests for.
						if (currentByte == word[0]) { //first pass in the streak
								currentPos = 1;
								continue;
						}
						currentPos = 0;
				}
				return Status.REFILL;
		}
		
		@Override
		public void reset() {
				currentPos = 0;
				state = State.RUNNING;
		}
		
}
