package upem.jarret.server.http;

import java.nio.ByteBuffer;

/**
 * Finds a string in the input stream and positions to its end. Also fails as soon as the string to fail with
 * has been found
 */
public class FindStringFailingWith extends ByteReader{
		
		private final ByteBuffer inBuffer;
		private final byte[] word; private final byte[] fail;
		private int currentPosFind; private int currentPosFail;
		
		private enum State {RUNNING, DONE, ERROR}
		
		private State state;
		
		/**
		 * Creates a new FindStringFailingWith
		 * @param inBuffer The buffer to process
		 * @param word The string to find
		 * @param fail The string that makes the search fail
		 */
		public FindStringFailingWith(ByteBuffer inBuffer, byte[] word, byte[] fail) {
				assert(word.length > 1);
				assert(fail.length >1);
				this.inBuffer = inBuffer;
				this.word = word;
				this.fail = fail;
				reset();
		}
		
		
		@Override
		public Status read() {
				if (state != State.RUNNING) {
						throw new IllegalStateException("Method was called in state " + state);
				}
				// Both matches advance on each byte; a word that is completed ends the search
				// before the fail match is looked at for that byte.
				while (inBuffer.hasRemaining()) {
						byte currentByte = inBuffer.get();
						if (currentByte == word[currentPosFind]) {
								currentPosFind++;
								if (currentPosFind == word.length) {
										state = State.DONE;
										return Status.DONE;
								}
						} else if (currentByte == word[0]) { //first pass in the streak
								currentPosFind = 1;
						} else {
								currentPosFind = 0;
						}
						
						// The fail match is tracked independently, so it can be found in the
						// middle of a partial word match.
						if (currentByte == fail[currentPosFail]) {
								currentPosFail++;
								if (currentPosFail == fail.length) {
										state = State.ERROR;
										return Status.ERROR;
								}
								continue;
						}
						if (currentByte == fail[0]) { //first pass in the streak
								currentPosFail = 1;
								continue;
						}
						currentPosFail = 0;
				}
				return Status.REFILL;
		}
		
		@Override
		public void reset() {
				currentPosFind = 0; currentPosFail = 0;
				state = State.RUNNING;
		}
		
}
