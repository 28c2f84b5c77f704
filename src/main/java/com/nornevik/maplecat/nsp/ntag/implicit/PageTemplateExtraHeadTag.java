/*
 * Captures this tag's evaluated body as a string and stores it in a request attribute once body
 * evaluation finishes.
 */
package com.nornevik.maplecat.nsp.ntag.implicit;

import com.nornevik.maplecat.nsp.ANspTag;

public class PageTemplateExtraHeadTag extends ANspTag 
{
	@Override
	public int handleAfterBodyEval() 
	{
        tagContext.getRequest().setAttr("Motor.page_template_extra_head_content_html_str", bodyBuffer.getBufferAsStr());
		return CONT_EVAL;
	}
}
