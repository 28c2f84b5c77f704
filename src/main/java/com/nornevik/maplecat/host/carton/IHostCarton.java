/*
 * Gives HostConfigWeppliCarton the HostContextCore in which it finds or registers weppli context
 * cores.
 */
package com.nornevik.maplecat.host.carton;

import com.nornevik.maplecat.config.IContextCarton;
import com.nornevik.maplecat.host.HostContextCore;

//---IHostCarton------
public interface IHostCarton extends IContextCarton
{
	public abstract HostContextCore getHostContextCore();
}
