package upem.jarret.server.http;

import java.nio.ByteBuffer;

/**
 * {@link ByteReader} that allows to ensure that the incoming octets match the words given at creation.
 * The words should not be interleaved.
 */
public class EnsureSPSeperatedWords extends ByteReader {
		
		private final ByteBuffer inBuffer;
		private final byte[][] words;
		private final int rewind;
		
		private int posInWord;
		private int currentWord;
		private int remainCharsInCurrentWords;
		
		private enum State {RUNNING, DONE, ERROR}
		
		private State state;
		
		/**
		 * Creates a new {@link EnsureSPSeperatedWords}
		 * @param inBuffer The buffer that will contain data to process
		 * @param words All the words to check, in the order. The words shouldn't be interleaved
		 * @param rewind The number of bytes to rewind the inBuffer upon finding all the words
		 */
		public EnsureSPSeperatedWords(ByteBuffer inBuffer, byte[][] words, int rewind) {
				this.inBuffer = inBuffer;
				this.words = words;
				this.rewind = rewind;
				reset();
		}
		
		@Override
		public Status read() {
				// Once DONE or ERROR is reached, reset() must be called before read() can be used
				// again.
				if (state != State.RUNNING) {
						throw new IllegalStateException("Method was called in state " + state);
				}
				byte currentByte;
				while (true) {
						// A posInWord of -1 means the next non-space byte must begin the current
						// word, so any number of spaces is allowed between words.
						if (posInWord == -1) {
								//We need to find a char
								while (true) {
										if (!inBuffer.hasRemaining()) {
												return Status.REFILL;
										}
										currentByte = inBuffer.get();
										if (currentByte != ' ') { //Process only non spaces char
												break;
										}
								}
								if (currentByte != words[currentWord][0]) {
										//error
										state = State.ERROR;
										return Status.ERROR;
								} else {
										posInWord = 1;
										remainCharsInCurrentWords = words[currentWord].length - 1;
								}
						}
						// The inner loop is bounded by what the buffer holds, so a word split
						// across refills resumes at posInWord on the next call.
						int stopValue = posInWord + Math.min(remainCharsInCurrentWords, inBuffer.remaining());
						while (posInWord < stopValue) { //In any case we have to stop here
								currentByte = inBuffer.get();
								if (currentByte != (words[currentWord][posInWord])) {
										//error
										state = State.ERROR;
										return Status.ERROR;
								}
								remainCharsInCurrentWords--;
								posInWord++;
						}
						//now stop value is reached, status depends.
						if (remainCharsInCurrentWords != 0) {
								//we still do not have a match
								return Status.REFILL;
						}
						currentWord++;
						posInWord = -1;
						if (currentWord >= words.length) {
								//we just read !
								inBuffer.position(inBuffer.position() - rewind);
								state = State.DONE;
								return Status.DONE;
						}
				}
		}
		
		@Override
		public void reset() {
				posInWord = -1;
				remainCharsInCurrentWords = -1;
				currentWord = 0;
				state = State.RUNNING;
		}
}
