package jp.nihonsoft.util.param_value_checker;

/**
 * Accepts any non-null String.
 */
public class StrValChecker implements IParamValueChecker
{
	public boolean isValid(String value)
	{
		return value != null;
	}
}
