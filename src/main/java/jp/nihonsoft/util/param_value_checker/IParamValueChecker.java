package jp.nihonsoft.util.param_value_checker;

/**
 * Tells whether a String value is acceptable for an attribute.
 */
public interface IParamValueChecker
{
	public boolean isValid(String value);
}
