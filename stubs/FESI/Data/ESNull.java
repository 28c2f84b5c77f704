// Stand-in for part of the FESI JavaScript interpreter (fesi 1.1.5), which no registry reachable here serves.
package FESI.Data;

/**
 * FESI's ESNull: the script
 * value null, e.g. an SQL NULL column.
 */
public class ESNull extends ESValue
{
	public static final ESNull theNull = new ESNull();

	private ESNull()
	{
	}

	public Object toJavaObject()
	{
		return null;
	}
}
