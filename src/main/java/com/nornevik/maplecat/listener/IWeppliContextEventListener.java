package com.nornevik.maplecat.listener;

import java.util.EventListener;

/**
 * Marks a listener class for weppli context events, so that a weppli context registers it where it belongs.
 */
public interface IWeppliContextEventListener
	extends EventListener
{
}
