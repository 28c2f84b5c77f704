/*
 * Wraps a javax.script ScriptException as the framework's script exception, exposing the original
 * exception, its message and a line number. The line number comes from the exception itself. When
 * that is -1, it is parsed from a "(<Unknown Source>#N)" marker in the message.
 */
package com.nornevik.maplecat.nsp.rhino;

import com.nornevik.maplecat.nsp.ecmascript.AEcmaScriptException;

import javax.script.ScriptException;

public class JdkJsEcmaScriptException extends AEcmaScriptException 
{
	protected ScriptException scriptException   = null;
	/**
	 * -1 means unknown, matching what ScriptException.getLineNumber returns when it has none.
	 */
	private int line_number = -1;
	
	public JdkJsEcmaScriptException(ScriptException se)
	{
		super(se.getMessage() + " JdkJsEcmaScriptException");
		this.scriptException = se;
		this.line_number = scriptException.getLineNumber();
		
		// Fall back to the line number embedded in the message
		if(this.line_number == -1)
		{
			String err_msg = se.getMessage();
			// lastIndexOf picks the final marker if the message contains several.
			int line_number_start_marker = err_msg.lastIndexOf("(<Unknown Source>#");
			if(line_number_start_marker != -1)
			{
				int line_number_start_index = line_number_start_marker + "(<Unknown Source>#".length();
				// Takes the text between the marker and the next ")", e.g. "... (<Unknown
				// Source>#12)" yields "12".
				String line_number_str = err_msg.substring(line_number_start_index, err_msg.indexOf(")", line_number_start_index));
				try
				{
					this.line_number = Integer.parseInt(line_number_str);
				}
				catch(NumberFormatException nfe)
				{
					// Non-numeric text leaves the line unknown instead of failing construction.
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
		return this.scriptException;
	}

	@Override
	public String getSimpleMessage()
	{
		return this.scriptException.getMessage();
	}

}
