package obvalio.mesh;

import java.io.Serializable;

/**
 * Turns cell ids into TOUGH's five-character element names and back: three characters (the id /
 * 100 in base 36, digits then A-Z) and two digits (the id % 100). For example 4321 gives "01721".
 */
public class ElemEncoder implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/** The number of ids that have a name. */
	public static final int MAX_IDS = 36 * 36 * 36 * 100;

	/** The name with its leading zeros, e.g. "00042". */
	public String encodeWithZeros(int id) {
		if (id < 0 || id >= MAX_IDS)
			throw new IllegalArgumentException("No element name for id " + id);
		int n = id / 100;
		char[] c = new char[] { DIGITS.charAt(n / 1296), DIGITS.charAt(n / 36 % 36), DIGITS.charAt(n % 36),
				(char) ('0' + id % 100 / 10), (char) ('0' + id % 10) };
		return new String(c);
	}

	/** The name with its leading zeros as blanks, e.g. "   42". */
	public String encode(int id) {
		char[] c = encodeWithZeros(id).toCharArray();
		for (int i = 0; i < 4 && c[i] == '0'; ++i)
			c[i] = ' ';
		return new String(c);
	}

	/** The id of a name made by encode or encodeWithZeros (trimmed or not), or -1 if it is none. */
	public int decode(String name) {
		String s = String.format("%5s", name).replace(' ', '0');
		if (s.length() != 5 || !Character.isDigit(s.charAt(3)) || !Character.isDigit(s.charAt(4)))
			return -1;
		int n = 0;
		for (int i = 0; i < 3; ++i) {
			int d = DIGITS.indexOf(s.charAt(i));
			if (d < 0)
				return -1;
			n = n * 36 + d;
		}
		return n * 100 + Integer.parseInt(s.substring(3));
	}
}
