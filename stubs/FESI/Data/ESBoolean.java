// Stand-in for part of the FESI JavaScript interpreter (fesi 1.1.5), which no registry reachable here serves.
package FESI.Data;

/**
 * FESI's ESBoolean.
 */
public class ESBoolean extends ESValue
{
	private static final ESBoolean trueValue = new ESBoolean(true);
	private static final ESBoolean falseValue = new ESBoolean(false);

	private boolean bool_value = false;

	private ESBoolean(boolean bool_value)
	{
		this.bool_value = bool_value;
	}

	public static ESBoolean makeBoolean(boolean bool_value)
	{
		return bool_value ? trueValue : falseValue;
	}

	public boolean booleanValue()
	{
		return bool_value;
	}

	public Object toJavaObject()
	{
		return Boolean.valueOf(bool_value);
	}
}
