/*
 * Wraps an exception raised while running a Rhino script as the framework's script exception. The
 * caller supplies a line number, or -1 when unknown. In that case the number is parsed from a
 * "(<Unknown Source>#N)" marker in the message. getOriginatingException unwraps Rhino's wrappers
 * so callers receive the underlying Java Throwable when there is one.
 */
package com.nornevik.maplecat.nsp.rhino;

import com.nornevik.maplecat.nsp.ecmascript.AEcmaScriptException;

import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;

public class RhinoEcmaScriptException extends AEcmaScriptException
{
	protected Exception rhinoException   = null;
	/**
	 * -1 means unknown.
	 */
	private int line_number = -1;
	
	public RhinoEcmaScriptException(Exception re, int line_number)
	{
		// The superclass message carries a class-name suffix; getSimpleMessage returns the raw
		// message instead.
		super(re.getMessage() + " RhinoEcmaScriptException");
		this.rhinoException = re;
		this.line_number    = line_number;
		
		// Fall back to the line number embedded in the message
		if(this.line_number == -1)
		{
			String err_msg = re.getMessage();
			int line_number_start_marker = err_msg.lastIndexOf("(<Unknown Source>#");
			if(line_number_start_marker != -1)
			{
				int line_number_start_index = line_number_start_marker + "(<Unknown Source>#".length();
				// Takes the digits between the marker and the next ")", e.g. "... (<Unknown
				// Source>#7)" gives 7.
				String line_number_str = err_msg.substring(line_number_start_index, err_msg.indexOf(")", line_number_start_index));
				try
				{
					this.line_number = Integer.parseInt(line_number_str);
				}
				catch(NumberFormatException nfe)
				{
					// Unparseable text keeps the line unknown instead of failing construction.
					this.line_number = -1;
				}
			}
		}
	}
	
	@Override
	public int getLineNumber()
	{
		return this.line_number;
	}

	@Override
	public Throwable getOriginatingException() 
	{
		// A Java exception the script threw or a called method raised (e.g. HaltRequestRtException).
		if(this.rhinoException instanceof WrappedException)
			return ((WrappedException)this.rhinoException).getWrappedException();
		// A script throwing a Java object surfaces as a JavaScriptException whose value is a Rhino
		// Wrapper. That object is returned only when it unwraps to a Throwable.
		if(this.rhinoException instanceof JavaScriptException && ((JavaScriptException)this.rhinoException).getValue() instanceof Wrapper
				&& ((Wrapper)((JavaScriptException)this.rhinoException).getValue()).unwrap() instanceof Throwable)
			return (Throwable)((Wrapper)((JavaScriptException)this.rhinoException).getValue()).unwrap();
		// Any other case, e.g. a script throwing a plain string, returns the Rhino exception
		// itself.
		return this.rhinoException;
	}

	@Override
	public String getSimpleMessage()
	{
		return this.rhinoException.getMessage();
	}

}
