/*
 * Abstract base for INspPage implementations that declares an initial attribute context, an
 * initialized flag and a Weppli context, each starting as null or false, for subclasses to build
 * on.
 */
package com.nornevik.maplecat.nsp;

import com.nornevik.weppli.IWeppliContext;
import com.nornevik.weppli.nsp.INspPage;

import jp.nihonsoft.util.AttrContext;

public abstract class ANspPage implements INspPage {

	//////////////////////////////////////////////////////
	// Fields & Properties.
	//////////////////////////////////////////////////////
	private AttrContext initAttrContext = null;
	private boolean fg_class_inited = false;

	private IWeppliContext weppiContext = null;

	//////////////////////////////////////////////////////
	// Methods.
	//////////////////////////////////////////////////////
	public void init(AttrContext p_initAttrContext) {
		synchronized (this) {
		}
	}

}
