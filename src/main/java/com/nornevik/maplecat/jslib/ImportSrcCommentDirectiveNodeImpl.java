package com.nornevik.maplecat.jslib;

import jp.nihonsoft.util.xml.ElementNodeImpl;

/**
 * Node for the //#import directive of Jslet JavaScript import. 
 */
public class ImportSrcCommentDirectiveNodeImpl extends ElementNodeImpl {

	public ImportSrcCommentDirectiveNodeImpl() {
		super();
		// Fixed prefix and local name make the node nspi:ImportSrcDirective.
		setPrefix("nspi");
		setNodeLocalName("ImportSrcDirective");
	}
}
