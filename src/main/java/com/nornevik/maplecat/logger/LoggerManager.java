package com.nornevik.maplecat.logger;

import jp.nihonsoft.util.AttrContext;

/**
 * The motor's logger manager. init runs once and keeps the init context.
 */
public class LoggerManager {
	private AttrContext initAttrContext = null;
	private boolean fg_class_inited = false;

	public LoggerManager() {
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
