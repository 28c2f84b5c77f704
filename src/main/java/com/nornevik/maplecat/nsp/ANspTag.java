/*
 * Base class for NSP tags built on ATag: it keeps the tag's string attributes in its own store and
 * caches the request, response, page and Weppli contexts taken from the tag context. Its lifecycle
 * handlers all return CONT_EVAL, and by default the body buffered during evaluation is passed on
 * to the parent tag's buffer. setTagContext must run before getTemplateDirDiffOrder, because that
 * method reads the request. Static helpers test whether a string is specified and shift a relative
 * path up or down by "../" levels.
 */
package com.nornevik.maplecat.nsp;

import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;
import com.nornevik.weppli.IWeppliContext;
import com.nornevik.weppli.nsp.IPageContext;
import com.nornevik.weppli.nsp.ntag.ATag;
import com.nornevik.weppli.nsp.ntag.ITag;
import com.nornevik.weppli.nsp.ntag.ITagContext;

import jp.nihonsoft.util.StrAttrContext;

public abstract class ANspTag extends ATag {

	///////////////////////////////////////////////////////
	// Fields & Properties.
	///////////////////////////////////////////////////////
	protected StrAttrContext tagAttrContext = null;
	protected ITagContext tagContext = null;
	protected IHttpWebletRequest request = null;
	protected IHttpWebletResponse response = null;
	protected IPageContext pageContext = null;
	protected IWeppliContext weppliContext = null;
	
	/**
	 * When true, which is the default, handleAfterBodyEval copies this tag's buffered body into
	 * the parent's buffer; when false, the body stays only in this tag's buffer.
	 */
	protected boolean fg_print_body_after_body_eval = true;
	
	///////////////////////////////////////////////////////
	// Constructors.
	///////////////////////////////////////////////////////
	public ANspTag() {
		// The store is created once here; initTagAttrs empties this same object rather than
		// replacing it.
		this.tagAttrContext = new StrAttrContext();
	}
	
	///////////////////////////////////////////////////////
	// Methods.
	///////////////////////////////////////////////////////
	/**
	 * getter/setter
	 */
	public boolean isPrintBodyAfterBodyEval() {
		return fg_print_body_after_body_eval;
	}
	
	public void setPrintBodyAfterBodyEval(boolean fg_print_body_after_body_eval) {
		this.fg_print_body_after_body_eval = fg_print_body_after_body_eval;
	}	

	/**
	 * getTagContext
	 */
	public ITagContext getTagContext() {
		return this.tagContext;
	}

	/**
	 * setTagContext(p_tagContext)
	 * 注意內部有複製項目。
	 */
	public void setTagContext(ITagContext p_tagContext) {
		// The four context fields are read from the tag context at this call, so they keep those
		// objects until setTagContext runs again; a null argument throws NullPointerException on
		// the next line, after tagContext is already assigned.
		this.tagContext = p_tagContext;
		this.request = tagContext.getRequest();
		this.response = tagContext.getResponse();
		this.pageContext = tagContext.getPageContext();
		this.weppliContext = tagContext.getWeppliContext();
	}

	/**
	 * initTagAttrs
	 */
	public void initTagAttrs() {
		this.tagAttrContext.removeAllAttrs();
	}
	
	public void subInitTagAttrs() {
		
	}

	/**
	 * getTagAttr(p_attr_name)
	 */
	public String getTagAttr(String param_attr_name) {
		return this.tagAttrContext.getAttr(param_attr_name);
	}

	/**
	 * getTagAttr(p_attr_name,default_value)
	 */
	public String getTagAttr(String param_attr_name, String default_value) {
		String ret_value = getTagAttr(param_attr_name);
		// The default is used when the attribute is missing, empty or the literal "null"; for
		// example, a stored value "null" with default "x" returns "x".
		if (!isSpecified(ret_value))
			ret_value = default_value;
		return ret_value;
	}
	
	/**
	 * setTagAttr
	 */
	public void setTagAttr(String param_attr_name, String param_attr_value) {
		this.tagAttrContext.setAttr(param_attr_name, param_attr_value);
	}

	/**
	 * handleStartTag
	 */
	public int handleStartTag() {
		return CONT_EVAL;
	}

	/**
	 * handleBeforeBodyEval
	 */
	public int handleBeforeBodyEval() {
		return CONT_EVAL;
	}

	/**
	 * handleAfterBodyEval
	 */
	public int handleAfterBodyEval() {
		// bodyBuffer and getParentBodyBuffer come from ATag.
		if (fg_print_body_after_body_eval)
			getParentBodyBuffer().print(bodyBuffer.getBufferAsStr());
		
		System.out.println("ANspTag.bodyBuffer.getBufferAsStr(): " + bodyBuffer.getBufferAsStr());
		return CONT_EVAL;
	}

	/**
	 * handleEndTag
	 */
	public int handleEndTag() {
		return CONT_EVAL;
	}


	/**
	 * The search starts at the parent, never at this tag, and returns the nearest ancestor of the
	 * given type, or null when clazz is null or the root is reached without a match.
	 */
	public ITag findAncestorWhichIsAnInstanceOf(Class clazz) {
		ITag ret_tag = null;
		ITag curr_tag = this;

		if (clazz != null) {
			while(true) {
				curr_tag = curr_tag.getParentTag();
				if (curr_tag == null) {
					break;
				} else if (clazz.isInstance(curr_tag)) {
					ret_tag = curr_tag;
					break;
				}
			}
		} // if (clazz != null) {

		return ret_tag;
	}

	public static boolean isSpecified(String str) {
		boolean result = false;
		if (str != null 
				&& !str.equals("") 
				&& !str.equals("null")) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * 取得模板的目录的差，
	 * 即原始过滤器处理的路径需要调整的级数。
	 * 当request范围不包括Motor.template_dir_order_diff属性时，返回0。
	 */
	public int getTemplateDirDiffOrder() {
		int template_dir_order_diff = 0; // Default.
		// A value that is set but not numeric makes parseInt throw NumberFormatException; an
		// unset, empty or "null" value gives 0.
		String template_dir_order_diff_str = (String)request.getAttr("Motor.template_dir_order_diff");
		if (isSpecified(template_dir_order_diff_str)) {
			template_dir_order_diff = Integer.parseInt(template_dir_order_diff_str);
		}
		return template_dir_order_diff;
	}

	/**
	 * Positive n prepends "../" n times, so ("a/b", 2) gives "../../a/b"; negative n removes up to
	 * n leading "../" prefixes, so ("../x", -2) gives "x".
	 */
	public static String adjustDir(String dir_path, int dir_order_diff) {
		if (dir_path == null) return null;
		
		String ret_str = dir_path; 
		if (dir_order_diff > 0) {
			for (int i=0; i<dir_order_diff; i++) {
				ret_str = "../" + ret_str;	
			}
		} else if (dir_order_diff < 0) {
			for (int i=0; i<-dir_order_diff; i++) {
				if (ret_str.startsWith("../")) {
					ret_str = ret_str.substring(3);
				} else {
					// Once no "../" prefix is left, the path is returned as it stands, even if
					// fewer levels were removed than asked.
					return ret_str;
				}
			}
		} 
		
		return ret_str;
	}

}
