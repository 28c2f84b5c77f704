// Stand-in for part of the FESI JavaScript interpreter (fesi 1.1.5), which no registry reachable here serves.
package FESI.Data;

/**
 * FESI's ESValue: the base of
 * every FESI value.
 */
public abstract class ESValue
{
	/** The value as a plain Java object. */
	public abstract Object toJavaObject();
}
