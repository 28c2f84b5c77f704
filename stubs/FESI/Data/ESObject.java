// Stand-in for part of the FESI JavaScript interpreter (fesi 1.1.5), which no registry reachable here serves.
package FESI.Data;

import FESI.Interpreter.Evaluator;

import java.util.Collections;
import java.util.Enumeration;

/**
 * FESI's ESObject: an object
 * with a prototype, created for one evaluator. A plain object has no properties of its own here.
 */
public class ESObject extends ESValue
{
	protected ESObject prototype = null;
	protected Evaluator evaluator = null;

	public ESObject(ESObject prototype, Evaluator evaluator)
	{
		this.prototype = prototype;
		this.evaluator = evaluator;
	}

	/** The names of the object's properties. */
	public Enumeration getProperties()
	{
		return Collections.emptyEnumeration();
	}

	public Object toJavaObject()
	{
		return this;
	}
}
