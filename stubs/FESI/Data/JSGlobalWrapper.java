// Stand-in for part of the FESI JavaScript interpreter (fesi 1.1.5), which no registry reachable here serves.
package FESI.Data;

import FESI.Interpreter.Evaluator;
import FESI.jslib.JSException;
import FESI.jslib.JSGlobalObject;
import FESI.jslib.JSObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * FESI's JSGlobalWrapper: the
 * Java view of a global object. eval runs the script in Rhino in the global scope, and
 * getMember/setMember read and write that scope. The wrapper factories are not supported.
 */
public class JSGlobalWrapper implements JSGlobalObject
{
	private ScriptableObject scope = null;

	public JSGlobalWrapper(ESObject global, Evaluator evaluator)
	{
		this.scope = ((GlobalObject) global).getScope();
	}

	public Object eval(String script)
	throws JSException
	{
		Context cx = Context.enter();
		try
		{
			return toJava(cx.evaluateString(scope, script, "eval", 1, null));
		}
		catch (RhinoException re)
		{
			throw new JSException(re.getMessage(), re);
		}
		finally
		{
			Context.exit();
		}
	}

	public Object getMember(String name)
	throws JSException
	{
		return toJava(ScriptableObject.getProperty(scope, name));
	}

	public void setMember(String name, Object value)
	throws JSException
	{
		Context.enter();
		try
		{
			ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope));
		}
		finally
		{
			Context.exit();
		}
	}

	/** Wrapped Java objects are unwrapped, script strings become String, undefined becomes null. */
	private static Object toJava(Object value)
	{
		if (value instanceof Wrapper)
		{
			return ((Wrapper) value).unwrap();
		}
		if (value instanceof CharSequence)
		{
			return value.toString();
		}
		if (value == Scriptable.NOT_FOUND || value instanceof Undefined)
		{
			return null;
		}
		return value;
	}

	public Object makeBeanWrapper(Object bean)
	{
		throw new UnsupportedOperationException("makeBeanWrapper");
	}

	public Object getWrappedBean(Object wrapper)
	throws JSException
	{
		throw new UnsupportedOperationException("getWrappedBean");
	}

	public JSObject makeJSObject()
	{
		throw new UnsupportedOperationException("makeJSObject");
	}

	public JSObject makeJSObject(JSObject source)
	{
		throw new UnsupportedOperationException("makeJSObject");
	}

	public JSObject makeObjectWrapper(Object object)
	{
		throw new UnsupportedOperationException("makeObjectWrapper");
	}

	public Object getWrappedObject(JSObject wrapper)
	throws JSException
	{
		throw new UnsupportedOperationException("getWrappedObject");
	}

	public JSObject makeJSArrayObject()
	{
		throw new UnsupportedOperationException("makeJSArrayObject");
	}
}
