// Stand-in for part of the FESI JavaScript interpreter (fesi 1.1.5), which no registry reachable here serves.
package FESI.Exceptions;

/**
 * FESI's EcmaScriptException.
 * Thrown by the JDBC extension objects on a script error.
 */
public class EcmaScriptException extends Exception
{
	public EcmaScriptException(String msg)
	{
		super(msg);
	}
}
