package com.nornevik.maplecat.listener;

import com.nornevik.weppli.IWeppliContext;

import java.util.EventObject;

/**
 * An attribute change of a weppli context: the name and the new value (the old value on removal).
 */
public class WeppliContextAttrEvent
	extends EventObject
{
	private String name = null;
	private Object value = null;

	public WeppliContextAttrEvent(IWeppliContext src, String name, Object value) {
		super(src);
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}
	public Object getValue() {
		return value;
	}
}
