// Stand-in for part of the FESI JavaScript interpreter (fesi 1.1.5), which no registry reachable here serves.
package FESI.Data;

/**
 * FESI's ESNumber.
 */
public class ESNumber extends ESValue
{
	private double num_value = 0;

	public ESNumber(double num_value)
	{
		this.num_value = num_value;
	}

	public Object toJavaObject()
	{
		return Double.valueOf(num_value);
	}
}
