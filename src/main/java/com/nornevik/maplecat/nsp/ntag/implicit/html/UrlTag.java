/*
 * Writes only a resolved URL, without markup, into the enclosing tag's buffer. It resolves the
 * required src attribute the same way as the image tag: template-depth adjustment for relative
 * paths and optional session info.
 */
package com.nornevik.maplecat.nsp.ntag.implicit.html;

import com.nornevik.maplecat.nsp.ANspTag;
import com.nornevik.weppli.nsp.ntag.TagRtException;

public class UrlTag extends ANspTag 
{
	@Override
	public int handleStartTag()
	{
        int template_dir_order_diff = this.getTemplateDirDiffOrder();
        String append_session_info  = this.tagAttrContext.getAttr("append_session_info");
        String src_str = this.tagAttrContext.getAttr("src");
        if(!isSpecified(src_str))
        {
        	throw new TagRtException("src is required");
        }
        
        if(!src_str.startsWith("/") && !src_str.startsWith("http://") && !src_str.startsWith("https://"))
        {
        	src_str = adjustDir(src_str, template_dir_order_diff);
        }
        
        if(append_session_info != null && append_session_info.equals("true"))
        {
        	src_str = this.response.appendSessionInfo(src_str);
        }
        
        // print rather than println keeps the URL inline, e.g. inside a quoted attribute written
        // around the tag.
        this.getParentBodyBuffer().print(src_str);
        
		return CONT_EVAL;
	}
}
