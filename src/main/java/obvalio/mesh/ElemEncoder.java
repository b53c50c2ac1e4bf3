package obvalio.mesh;

import java.io.Serializable;

/**
 * Turns cell ids into TOUGH's five-character element names and back: the id / 10000 as one
 * character (digits then A-Z) and the id % 10000 as four digits, so ids below 100000 read as
 * their decimal numbers, as the iTOUGH2 command file writes them. For example 123456 gives "C3456".
 */
public class ElemEncoder implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/** The number of ids that have a name. */
	public static final int MAX_IDS = 36 * 10000;

	private final int d_count;

	public ElemEncoder() {
		this(MAX_IDS);
	}

	/** The encoder of a mesh of count cells: decode refuses the names of ids past them. */
	public ElemEncoder(int count) {
		d_count = count;
	}

	/** The name with its leading zeros, e.g. "00042". */
	public String encodeWithZeros(int id) {
		if (id < 0 || id >= MAX_IDS)
			throw new IllegalArgumentException("No element name for id " + id);
		return DIGITS.charAt(id / 10000) + String.format("%04d", id % 10000);
	}

	/** The name with its leading zeros as blanks, e.g. "   42". */
	public String encode(int id) {
		char[] c = encodeWithZeros(id).toCharArray();
		for (int i = 0; i < 4 && c[i] == '0'; ++i)
			c[i] = ' ';
		return new String(c);
	}

	/** The id of a name made by encode or encodeWithZeros (trimmed or not), or -1 if it is none of the mesh's. */
	public int decode(String name) {
		String s = String.format("%5s", name).replace(' ', '0');
		int d = DIGITS.indexOf(s.charAt(0));
		if (s.length() != 5 || d < 0 || !s.substring(1).chars().allMatch(Character::isDigit))
			return -1;
		int id = d * 10000 + Integer.parseInt(s.substring(1));
		return id < d_count ? id : -1;
	}
}
