/*
 * Callbacks for adding, removing or replacing a loading-info entry; an update passes both the old
 * and the new entry.
 */
package com.nornevik.maplecat.javascriptlet;

import com.nornevik.maplecat.config.ILoadingInfo;

public interface IJsletInfoActionListener {
	
	public void addJsletInfo(ILoadingInfo iLoadingInfo);

	public void removeJsletInfo(ILoadingInfo iLoadingInfo);

	public void updateJsletInfo(ILoadingInfo oldILoadingInfo, ILoadingInfo newILoadingInfo);
	
}
