/*
 * Records under a lock whether init has run; init does not read its context argument.
 */
package com.nornevik.maplecat.connector;

import jp.nihonsoft.util.AttrContext;

public class ConnectorManager {
	private boolean		fg_class_inited = false;

	public void init(AttrContext p_initAttrContext) {
		synchronized(this) {
			if(fg_class_inited == false) {
				fg_class_inited = true;
			}
		}
	}
}
