package upem.jarret.server;

import java.nio.ByteBuffer;

public class Utilities {

	/**
	 * Writes value in ASCII over nbDigits bytes of buffer ending at indexOfLSB, padded on the left
	 * with '0'. The puts are absolute, so the position of buffer does not move.
	 */
	public static void intToASCIIWithFixedLength(int value, ByteBuffer buffer, int indexOfLSB, int nbDigits) {
		// Only the low nbDigits digits are kept: 1234 over 3 digits writes 234, and 7 over 3
		// digits writes 007.
		for (int i = 0; i < nbDigits; i++) {
			buffer.put(indexOfLSB - i, (byte) ('0' + value % 10));
			value /= 10;
		}
	}
}
