/*
 * Adds to the context-carton contract a getter for the carton's WeppliContextCore, which
 * AWeppliCarton also returns as its context.
 */
package com.nornevik.maplecat.weppli.carton;

import com.nornevik.maplecat.config.IContextCarton;
import com.nornevik.maplecat.weppli.WeppliContextCore;

public interface IWeppliCarton extends IContextCarton {
	abstract WeppliContextCore getWeppliContextCore();
}
