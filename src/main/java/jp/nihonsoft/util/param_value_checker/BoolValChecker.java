package jp.nihonsoft.util.param_value_checker;

/**
 * Accepts "true" and "false" in any case.
 */
public class BoolValChecker implements IParamValueChecker
{
	public boolean isValid(String value)
	{
		return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
	}
}
