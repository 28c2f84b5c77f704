// Stand-in for part of the FESI JavaScript interpreter (fesi 1.1.5), which no registry reachable here serves.
package FESI.jslib;

/**
 * FESI's JSObject, with the
 * members that the tree calls.
 */
public interface JSObject
{
	public Object getMember(String name) throws JSException;

	public void setMember(String name, Object value) throws JSException;

	public Object eval(String script) throws JSException;
}
