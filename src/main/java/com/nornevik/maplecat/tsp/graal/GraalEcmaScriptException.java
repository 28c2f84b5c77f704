/*
 * Wraps an exception thrown while running page script so that callers see the common
 * script-exception type. It keeps the original exception and a line number. When the caller passes
 * -1 for the line number, the constructor tries to read it from the "(<Unknown Source>#N)" marker
 * in the exception's message.
 */
package com.nornevik.maplecat.tsp.graal;

import com.nornevik.maplecat.nsp.ecmascript.AEcmaScriptException;

/**
 * RhinoのECMA Script Exceptionをラップするためのクラスです。
 */
public class GraalEcmaScriptException
extends AEcmaScriptException
{
	/**
	 * 保持されている Polyglot 例外クラス
	 */
	protected Exception polyglotException = null;

	/**
	 * 行数です。
	 */
	private int line_number = -1;
	
	
	/**
	 * コンストラクタです。
	 * @param re 元の例外
	 * @param line_number 行数（-1 の場合はメッセージから取得）
	 */
	public GraalEcmaScriptException(Exception re, int line_number)
	{
		// A null message from the wrapped exception makes this text begin with "null".
		super(re.getMessage() + " RhinoEcmaScriptException");
		
		polyglotException = re;
		
		this.line_number = line_number;
		
		if (line_number == -1 && re.getMessage() != null)
		{
			String err_msg = re.getMessage();
			String line_number_str = "";
			// lastIndexOf means the last marker in the message decides the line.
			int line_number_start_marker = err_msg.lastIndexOf("(<Unknown Source>#");
			if (line_number_start_marker != -1)
			{
				// 18 is the length of "(<Unknown Source>#", so for "...(<Unknown Source>#12)" the
				// digits between the marker and the next ")" give 12.
				int line_number_start_index = line_number_start_marker + 18;
				line_number_str = err_msg.substring(
						line_number_start_index,
						err_msg.indexOf(")", line_number_start_index));
				try
				{
					this.line_number = Integer.parseInt(line_number_str);
				}
				catch (NumberFormatException nfe)
				{
					// Text such as "12:5" is not a plain integer, so the line stays -1 meaning
					// unknown.
					this.line_number = -1;
				}
			}
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.nornevik.maplecat.nsp.ecmascript.AEcmaScriptException#getLineNumber()
	 */
	public int getLineNumber()
	{
		return line_number;
	}

	/* (non-Javadoc)
	 * @see com.nornevik.maplecat.nsp.ecmascript.AEcmaScriptException#getOriginatingException()
	 */
	public Throwable getOriginatingException()
	{
		return polyglotException;
	}


	/* (non-Javadoc)
	 * @see com.nornevik.maplecat.nsp.ecmascript.AEcmaScriptException#getSimpleMessage()
	 */
	public String getSimpleMessage()
	{
		// Returns the wrapped message without the suffix added to this exception's own message.
		return polyglotException.getMessage();
	}

}
