// Stand-in for the old JScience 2 units API: thrown when two units do not convert.
package org.jscience.physics.units;

@SuppressWarnings("serial")
public class ConversionException extends RuntimeException {
	public ConversionException(String msg) {
		super(msg);
	}
}
