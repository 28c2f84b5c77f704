package com.nornevik.maplecat.listener;

import java.util.EventListener;

/**
 * Told when an attribute of a weppli context is added, replaced or removed.
 */
public interface IWeppliContextAttrEventListener
	extends EventListener
{
	public void weppliContextAttrAdded(WeppliContextAttrEvent weppliContextAttrEvent);
	public void weppliContextAttrReplaced(WeppliContextAttrEvent weppliContextAttrEvent);
	public void weppliContextAttrRemoved(WeppliContextAttrEvent weppliContextAttrEvent);
}
