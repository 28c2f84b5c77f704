// Stand-in for part of the FESI JavaScript interpreter (fesi 1.1.5), which no registry reachable here serves.
package FESI.jslib;

/**
 * FESI's JSException.
 * Thrown by the JSObject members when the script engine (Rhino here) fails.
 */
public class JSException extends Exception
{
	public JSException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
