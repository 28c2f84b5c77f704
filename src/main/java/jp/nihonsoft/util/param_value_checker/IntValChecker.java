/*
 * Checks a value by parsing it as a decimal int and discarding the result.
 */
package jp.nihonsoft.util.param_value_checker;

/**
 * Accepts what Integer.parseInt accepts.
 */
public class IntValChecker implements IParamValueChecker
{
	public boolean isValid(String value)
	{
		if (value == null)
			return false;
		try
		{
			// Out-of-range text such as "2147483648" throws and is rejected.
			Integer.parseInt(value);
			return true;
		}
		catch (NumberFormatException nfe)
		{
			return false;
		}
	}
}
