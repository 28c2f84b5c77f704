// Stand-in for part of the FESI JavaScript interpreter (fesi 1.1.5), which no registry reachable here serves.
package FESI.Data;

import FESI.Interpreter.Evaluator;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import org.mozilla.javascript.ScriptableObject;

/**
 * FESI's GlobalObject. The
 * global scope lives in Rhino: this object holds that scope, and its properties are the scope's.
 */
public class GlobalObject extends ObjectPrototype
{
	private ScriptableObject scope = null;

	public GlobalObject(ESObject prototype, Evaluator evaluator, ScriptableObject scope)
	{
		super(prototype, evaluator);
		this.scope = scope;
	}

	public ScriptableObject getScope()
	{
		return scope;
	}

	/** Every global name, built-in ones included. */
	public Enumeration getProperties()
	{
		Vector names = new Vector();
		Collections.addAll(names, scope.getAllIds());
		return names.elements();
	}
}
