/*
 * Exposes a host carton's context by returning its host context core.
 */
package com.nornevik.maplecat.host.carton;

import com.nornevik.maplecat.config.carton.ACartonBase;

public abstract class AHostCarton extends ACartonBase implements IHostCarton {
	@Override
	public Object getContext() { return getHostContextCore(); }
}
