package upem.jarret.common;

public class JSONHelpers {

	/**
	 * Escapes a string for use between JSON double quotes: quote, backslash and control
	 * characters. The quotes themselves are not added.
	 */
	public static String JSONencode(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				// Characters below 0x20 get a backslash-u escape of four hex digits, so tab (0x09)
				// becomes backslash, u, 0009.
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
