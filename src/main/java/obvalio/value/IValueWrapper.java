package obvalio.value;

/**
 * A value built from other values, which can be rebuilt from changed ones.
 */
public interface IValueWrapper {
	/** The wrapped values, as a new array. */
	Value[] getWrappedValues();

	/** A value like this one wrapping values instead. */
	Value rewrap(Value[] values);
}
