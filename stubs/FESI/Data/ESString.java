// Stand-in for part of the FESI JavaScript interpreter (fesi 1.1.5), which no registry reachable here serves.
package FESI.Data;

/**
 * FESI's ESString.
 */
public class ESString extends ESValue
{
	private String str_value = null;

	public ESString(String str_value)
	{
		this.str_value = str_value;
	}

	public Object toJavaObject()
	{
		return str_value;
	}

	public String toString()
	{
		return str_value;
	}
}
