// Stand-in for part of the FESI JavaScript interpreter (fesi 1.1.5), which no registry reachable here serves.
package FESI.Data;

import FESI.Interpreter.Evaluator;

/**
 * FESI's ESArrayWrapper: a
 * script object wrapping a Java array.
 */
public class ESArrayWrapper extends ESObject
{
	private Object javaArray = null;

	public ESArrayWrapper(Object javaArray, Evaluator evaluator)
	{
		super(null, evaluator);
		this.javaArray = javaArray;
	}

	public Object toJavaObject()
	{
		return javaArray;
	}
}
