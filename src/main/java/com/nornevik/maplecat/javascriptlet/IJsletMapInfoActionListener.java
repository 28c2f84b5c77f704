/*
 * Callbacks for adding, removing or replacing a loading-map-info entry; an update receives the
 * previous entry and its replacement together.
 */
package com.nornevik.maplecat.javascriptlet;

import com.nornevik.maplecat.config.ILoadingMapInfo;

public interface IJsletMapInfoActionListener {
	
	public void addJsletMapInfo(ILoadingMapInfo iLoadingMapInfo);

	public void removeJsletMapInfo(ILoadingMapInfo iLoadingMapInfo);

	public void updateJsletMapInfo(ILoadingMapInfo oldLoadingMapInfo, ILoadingMapInfo newLoadingMapInfo);

	
}
