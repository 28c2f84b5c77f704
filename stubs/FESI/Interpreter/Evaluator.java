// Stand-in for part of the FESI JavaScript interpreter (fesi 1.1.5), which no registry reachable here serves.
package FESI.Interpreter;

import FESI.Data.ESObject;
import FESI.Data.GlobalObject;
import FESI.Data.ObjectPrototype;
import FESI.Exceptions.EcmaScriptException;

import org.mozilla.javascript.Context;

/**
 * FESI's Evaluator. It holds the
 * object prototype and a global object whose scope is a Rhino standard scope; scripts run in Rhino.
 */
public class Evaluator
{
	private ObjectPrototype objectPrototype = null;
	private GlobalObject globalObject = null;

	public Evaluator()
	{
		objectPrototype = new ObjectPrototype(null, this);
	}

	public ESObject getObjectPrototype()
	{
		return objectPrototype;
	}

	/**
	 * The Rhino scope is built on first use, since the JDBC objects create an Evaluator each and
	 * only use its object prototype.
	 */
	public synchronized ESObject getGlobalObject()
	{
		if (globalObject == null)
		{
			Context cx = Context.enter();
			try
			{
				globalObject = new GlobalObject(objectPrototype, this, cx.initStandardObjects());
			}
			finally
			{
				Context.exit();
			}
		}
		return globalObject;
	}

	/**
	 * FESI.Extensions.Database defines the Database and RowSet constructors. JavaAccess is Rhino's
	 * own Java access (java, Packages), present in every standard scope; BasicIO's functions are
	 * called by no script, so nothing is added for it. Any other name fails, as in FESI.
	 */
	public void addMandatoryExtension(String extension_name)
	throws EcmaScriptException
	{
		if (extension_name.equals("FESI.Extensions.Database"))
		{
			FESI.Extensions.Database.initializeExtension(((GlobalObject) getGlobalObject()).getScope());
		}
		else if (!extension_name.equals("FESI.Extensions.BasicIO")
			&& !extension_name.equals("FESI.Extensions.JavaAccess"))
		{
			throw new EcmaScriptException("Cannot load extension " + extension_name);
		}
	}
}
