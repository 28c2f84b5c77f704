/*
 * Adapts a javax.script ScriptException to AEcmaScriptException, exposing its message, the
 * exception itself and a line number. The line number comes from getLineNumber or, when that
 * returns -1, is parsed from the message text.
 */
package com.nornevik.maplecat.tsp.graal;

import com.nornevik.maplecat.nsp.ecmascript.AEcmaScriptException;

import javax.script.ScriptException;

public class JdkJsEcmaScriptException extends AEcmaScriptException
{
	protected ScriptException scriptException = null;
	
	private int line_number = -1;

	public
	JdkJsEcmaScriptException(ScriptException se)
	{
		super(se.getMessage() + " JdkJsEcmaScriptException");
		this.scriptException = se;
		line_number = scriptException.getLineNumber();
		if(line_number == -1)
		{
			// fall back to parsing the line number out of the message text
			String err_msg = se.getMessage();
			// lastIndexOf picks the last occurrence of the marker when the message contains more
			// than one.
			int line_number_start_marker = err_msg.lastIndexOf("(<Unknown Source>#");
			if(line_number_start_marker != -1)
			{
				// 18 is the length of "(<Unknown Source>#", so a message ending "(<Unknown
				// Source>#12)" yields "12". Text that is not numeric leaves the line number at -1.
				int line_number_start_index = line_number_start_marker + 18;
				String line_number_str = err_msg.substring(line_number_start_index, err_msg.indexOf(")", line_number_start_index));
				try {
					line_number = Integer.parseInt(line_number_str);
				}catch(NumberFormatException nfe) { line_number = -1; }
			}
		}
	}

	// Overriding methods
	@Override
	public int
	getLineNumber()
	{
		return line_number;
	}

	// Overriding methods
	@Override
	public Throwable
	getOriginatingException()
	{
		return scriptException;
	}

	@Override
	public String
	getSimpleMessage()
	{
		return scriptException.getMessage();
	}
}
