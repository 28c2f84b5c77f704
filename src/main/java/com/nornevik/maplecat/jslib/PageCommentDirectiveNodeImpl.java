/*
 * Element node that holds a page comment directive's attributes, prefix nspi, local name
 * PageDirective.
 */
package com.nornevik.maplecat.jslib;

import jp.nihonsoft.util.xml.ElementNodeImpl;

public class PageCommentDirectiveNodeImpl extends ElementNodeImpl {
	public PageCommentDirectiveNodeImpl(){
		setPrefix("nspi");
		setNodeLocalName("PageDirective");
	}
}
