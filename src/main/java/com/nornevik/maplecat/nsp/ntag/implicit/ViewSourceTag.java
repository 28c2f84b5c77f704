/*
 * Includes another page, rendered in server view-source mode, into the response when the start tag
 * runs. The page path comes from the page_url attribute or from the server_view_src_path path
 * parameter. The remaining handlers only return CONT_EVAL.
 */
package com.nornevik.maplecat.nsp.ntag.implicit;

import com.nornevik.maplecat.nsp.ANspTag;

public class ViewSourceTag extends ANspTag 
{

	@Override
	public int handleStartTag() 
	{
    	this.getTemplateDirDiffOrder();
    	String path_str = "";
    	
    	String view_source_path_rel = getTagAttr("page_url", "");
    	String allow_path_from_url = getTagAttr("allow_path_from_url", "true");
    	String url_path_is_default = getTagAttr("url_path_is_default", "false");
    	
    	// Only the first letter is tested, so "true", "t" or "tx" all count as set. When
    	// url_path_is_default is set, the URL parameter wins and page_url is the fallback.
    	// Otherwise page_url wins. Either way, the URL is read only when allow_path_from_url also
    	// starts with "t".
    	if(url_path_is_default.startsWith("t"))
    	{
    		path_str = allow_path_from_url.startsWith("t") ? getTagContext().getRequest().getPathParam("server_view_src_path") : "";
    		if(!isSpecified(path_str))
    		{
    			path_str = view_source_path_rel;
    		}
    	}
    	else
    	{
    		path_str = view_source_path_rel;
    		
    		if(!isSpecified(path_str))
    		{
    			path_str = allow_path_from_url.startsWith("t") ? getTagContext().getRequest().getPathParam("server_view_src_path") : "";
    		}
    	}
    	
    	// When neither source gives a path, a plain message is written into the enclosing buffer
    	// instead of throwing.
    	if(!isSpecified(path_str))
		{
			getParentBodyBuffer().print("Path Not Specified");
		}
		else
		{
			// Both flags exist only for the duration of the include and are removed right after
			// it. The dispatched path also gets ";server_view_src=true" appended, e.g. "page.nsp"
			// becomes "page.nsp;server_view_src=true".
			this.request.setAttr("Motor.fg_from_include_dispatcher", "true");
			this.request.setAttr("Motor.server_view_src", "true");
			this.tagContext.getRequest().getRequestDispatcher(path_str + ";server_view_src=true").include(this.request, this.response);
			this.request.removeAttr("Motor.server_view_src");
			this.request.removeAttr("Motor.fg_from_include_dispatcher");
		}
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
		return CONT_EVAL;
	}

	@Override
	public int handleEndTag() 
	{
		return CONT_EVAL;
	}
}
