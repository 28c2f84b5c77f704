/*
 * Exposes the Weppli context core as this carton's generic context by having getContext return
 * getWeppliContextCore.
 */
package com.nornevik.maplecat.weppli.carton;

import com.nornevik.maplecat.config.carton.ACartonBase;

public abstract class AWeppliCarton extends ACartonBase implements IWeppliCarton {
	public Object getContext() {
		return getWeppliContextCore();
	}
}
