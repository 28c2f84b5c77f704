/*
 * Emits a self-closing HTML img element into the enclosing tag's buffer at the start tag. The src
 * attribute is required. A relative src is adjusted by the template directory depth, and session
 * info is appended when append_session_info is exactly "true". All other attributes are copied
 * unchanged.
 */
package com.nornevik.maplecat.nsp.ntag.implicit.html;

import com.nornevik.maplecat.nsp.ANspTag;
import com.nornevik.weppli.nsp.ntag.TagRtException;

public class ImageTag extends ANspTag 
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
        
        // Root-relative paths and absolute http or https URLs are left as they are; only other
        // values, e.g. "img/logo.png", are rewritten.
        if(!src_str.startsWith("/") && !src_str.startsWith("http://") && !src_str.startsWith("https://"))
        {
        	src_str = adjustDir(src_str, template_dir_order_diff);
        }
        
        if(append_session_info != null && append_session_info.equals("true"))
        {
        	src_str = this.response.appendSessionInfo(src_str);
        }
        
        this.getParentBodyBuffer().println("<img src=\"" + src_str + "\"");
        
        String[] attr_keys = this.tagAttrContext.getAttrKeys();
        String[] attr_vals = this.tagAttrContext.getAttrValues();
        for(int i = 0; i < attr_keys.length; i++)
        {
        	// src was already written and append_session_info is this tag's own option, so both
        	// are left out of the copied attributes.
        	if("src".equals(attr_keys[i]) || "append_session_info".equals(attr_keys[i]))
        	{
        		continue;
        	}
        	this.getParentBodyBuffer().println(" " + attr_keys[i] + "=\"" + attr_vals[i] + "\"");
        }
        
        // The element is closed here, so any tag body does not become part of the image markup.
        this.getParentBodyBuffer().println("/>");
		return CONT_EVAL;
	}
	
}
