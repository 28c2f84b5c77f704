/*
 * Wraps page content in a template page. After body evaluation the body text is stored in a
 * request attribute. At the end tag the template URL is resolved, the number of "../" steps in it
 * is recorded as another request attribute, and the template is included into the response.
 * Because handleAfterBodyEval runs before handleEndTag, the body attribute is already set when the
 * template executes.
 */
package com.nornevik.maplecat.nsp.ntag.implicit;

import com.nornevik.maplecat.nsp.ANspTag;
import com.nornevik.weppli.IRequestDispatcher;
import com.nornevik.weppli.nsp.ntag.TagRtException;

import jp.nihonsoft.util.GenUtils;

public class PageTemplateTag extends ANspTag 
{
	/**
	 * Used when the tag has no template_url attribute; it is a relative path, so dispatch resolves
	 * it against the current page.
	 */
	String template_url_def = "template_page_default.nsp";

	@Override
	public int handleAfterBodyEval()
	{
		// Stored before handleEndTag includes the template, so the template can read this
		// attribute during the include.
		this.tagContext.getRequest().setAttr("Motor.page_template_body_content_html_str", this.bodyBuffer.getBufferAsStr());
		return CONT_EVAL;
	}

	@Override
	public int handleEndTag() 
	{
		String template_url         = this.tagAttrContext.getAttr("template_url");
		if(!isSpecified(template_url))
		{
			template_url = template_url_def;
		}
		
		// A leading "~/" means the context root. With context path "/app", "~/t.nsp" becomes
		// "/app/t.nsp". With the root context "/", it becomes "/t.nsp", which avoids a double
		// slash.
		if(template_url.startsWith("~/"))
		{
			String weppli_context_path = this.pageContext.getWeppliContextPath();
			if(weppli_context_path.equals("/"))
			{
				template_url = template_url.substring(1);
			}
			else
			{
				template_url = weppli_context_path + template_url.substring(1);
			}
		}
		
        // Every occurrence counts, e.g. "../../tpl/t.nsp" gives 2. The count is stored as a
        // string, and 0 when there is none.
        int template_dir_order_diff = GenUtils.countOccurrenceOf(template_url, "../");
        this.request.setAttr("Motor.template_dir_order_diff", "" + template_dir_order_diff);
        
        this.tagContext.getWeppliContext();
        IRequestDispatcher requestDispatcher = this.tagContext.getRequest().getRequestDispatcher(template_url);
        // A null dispatcher means nothing could be resolved for the URL, so rendering stops with a
        // runtime exception instead of producing a page with no template.
        if(requestDispatcher != null)
        {
            requestDispatcher.include(this.tagContext.getRequest(), this.tagContext.getResponse());
        }
        else
        {
        	throw new TagRtException("Page template not found: " + template_url);
        }
		return CONT_EVAL;
	}
}
