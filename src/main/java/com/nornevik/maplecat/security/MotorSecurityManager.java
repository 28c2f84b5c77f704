package com.nornevik.maplecat.security;

import jp.nihonsoft.util.AttrContext;

/**
 * The motor's security manager. init runs once and keeps the init context.
 */
public class MotorSecurityManager {
	private AttrContext initAttrContext = null;
	private boolean fg_class_inited = false;

	public MotorSecurityManager() {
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
