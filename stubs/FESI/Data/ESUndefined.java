// Stand-in for part of the FESI JavaScript interpreter (fesi 1.1.5), which no registry reachable here serves.
package FESI.Data;

/**
 * FESI's ESUndefined.
 */
public class ESUndefined extends ESValue
{
	public static final ESUndefined theUndefined = new ESUndefined();

	private ESUndefined()
	{
	}

	public Object toJavaObject()
	{
		return null;
	}
}
