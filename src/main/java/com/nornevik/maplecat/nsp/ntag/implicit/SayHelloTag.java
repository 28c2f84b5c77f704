/*
 * Writes a greeting line with the person_name attribute into the enclosing tag's buffer at the
 * start tag. After evaluation it copies its own buffered body there too, so the greeting appears
 * before the body.
 */
package com.nornevik.maplecat.nsp.ntag.implicit;

import com.nornevik.maplecat.nsp.ANspTag;

public class SayHelloTag extends ANspTag 
{
	
	
	@Override
	public int handleStartTag() 
	{
		getParentBodyBuffer().println("Hello from: " + this.tagAttrContext.getAttr("person_name") + "<br />");
		return CONT_EVAL;
	}

	@Override
	public int handleBeforeBodyEval() 
	{
		return CONT_EVAL;
	}

	@Override
	public int handleAfterBodyEval() 
	{
		this.getParentBodyBuffer().print(this.bodyBuffer.getBufferAsStr());
		return CONT_EVAL;
	}

	@Override
	public int handleEndTag() 
	{
		return CONT_EVAL;
	}

}
