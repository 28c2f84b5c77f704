// Stand-in for part of the FESI JavaScript interpreter (fesi 1.1.5), which no registry reachable here serves.
package FESI.Extensions;

import FESI.Exceptions.EcmaScriptException;

import java.util.Arrays;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

/**
 * FESI's Database extension. It
 * defines the server's Rhino host objects Database and RowSet in a scope; as in FESI, a row set's
 * enumerable properties are its column names (for (c in rowSet) ...).
 */
public class Database
{
	public static void initializeExtension(ScriptableObject scope)
	throws EcmaScriptException
	{
		Context.enter();
		try
		{
			ScriptableObject.defineClass(scope, com.nornevik.maplecat.nsp.rhino.fesiext.Database.class);
			ScriptableObject.defineClass(scope, RowSet.class, false, true);
		}
		catch (Exception e)
		{
			throw new EcmaScriptException("Cannot load extension FESI.Extensions.Database: " + e);
		}
		finally
		{
			Context.exit();
		}
	}

	public static class RowSet extends com.nornevik.maplecat.nsp.rhino.fesiext.RowSet
	{
		/** False for the class prototype, which holds no row set. */
		private boolean fg_holds_row_set = false;

		public RowSet()
		{
		}

		/** Rhino looks for the script constructor among the class's own methods. */
		public void jsConstructor(Object esRowSet)
		{
			super.jsConstructor(esRowSet);
			fg_holds_row_set = true;
		}

		public Object[] getIds()
		{
			if (!fg_holds_row_set)
			{
				return super.getIds();
			}
			try
			{
				int column_count = ((Number) jsFunction_getColumnCount()).intValue();
				Object[] column_names = new Object[column_count];
				for (int i = 0; i < column_count; i++)
				{
					column_names[i] = jsFunction_getColumnName(i + 1);
				}
				return column_names;
			}
			catch (EcmaScriptException ese)
			{
				throw new WrappedException(ese);
			}
		}

		public boolean has(String name, Scriptable start)
		{
			return super.has(name, start) || Arrays.asList(getIds()).contains(name);
		}
	}
}
