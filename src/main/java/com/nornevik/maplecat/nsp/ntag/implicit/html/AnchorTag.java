/*
 * Emits an HTML anchor into the enclosing tag's buffer. The opening tag is written at the start
 * tag and "</a>" at the end tag, and anything the body writes falls between them. The href is
 * required; relative hrefs are shifted by the template directory depth, and session info can be
 * appended. Every other attribute is copied through as given.
 */
package com.nornevik.maplecat.nsp.ntag.implicit.html;

import com.nornevik.maplecat.nsp.ANspTag;
import com.nornevik.weppli.nsp.ntag.TagRtException;

public class AnchorTag extends ANspTag 
{
	@Override
	public int handleStartTag()
	{
        int template_dir_order_diff = this.getTemplateDirDiffOrder();
        String append_session_info  = this.tagAttrContext.getAttr("append_session_info");
        String href_str = this.tagAttrContext.getAttr("href");
        if(!isSpecified(href_str))
        {
        	throw new TagRtException("href is required");
        }
        
        if(!href_str.startsWith("/") && !href_str.startsWith("http://") && !href_str.startsWith("https://"))
        {
        	href_str = adjustDir(href_str, template_dir_order_diff);
        }
        
        // Session info is appended only when the attribute is exactly "true"; any other value or
        // absence leaves the href as is.
        if(append_session_info != null && append_session_info.equals("true"))
        {
        	href_str = this.response.appendSessionInfo(href_str);
        }
        
        this.getParentBodyBuffer().println("<a href=\"" + href_str + "\"");
        
        String[] attr_keys = this.tagAttrContext.getAttrKeys();
        String[] attr_vals = this.tagAttrContext.getAttrValues();
        for(int i = 0; i < attr_keys.length; i++)
        {
        	// Keys and values are paired by index. The two control attributes are skipped: href is
        	// already written, and append_session_info is an option of this tag, not an HTML
        	// attribute. Values are inserted inside double quotes exactly as given.
        	if("href".equals(attr_keys[i]) || "append_session_info".equals(attr_keys[i]))
        	{
        		continue;
        	}
        	this.getParentBodyBuffer().println(" " + attr_keys[i] + "=\"" + attr_vals[i] + "\"");
        }
        
        this.getParentBodyBuffer().println(">");
        
		return CONT_EVAL;
	}
	
	@Override
	public int handleEndTag()
	{
		// Closes the anchor opened in handleStartTag.
		this.getParentBodyBuffer().println("</a>");
		return CONT_EVAL;
	}
}
