package com.nornevik.maplecat.session;

import jp.nihonsoft.util.AttrContext;

/**
 * The motor's session manager. init runs once and keeps the init context.
 */
public class SessionManager {
	private AttrContext initAttrContext = null;
	private boolean fg_class_inited = false;

	public SessionManager() {
	}

	public void init(AttrContext p_initAttrContext) {
		synchronized(this) {
			if(fg_class_inited == false) {
				initAttrContext = p_initAttrContext;
				fg_class_inited = true;
			}
		}
	}
}
