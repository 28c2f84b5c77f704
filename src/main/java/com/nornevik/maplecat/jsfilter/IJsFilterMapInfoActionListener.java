/*
 * Callbacks for adding, removing and replacing a js filter mapping info; updates receive the old
 * and new mapping info.
 */
package com.nornevik.maplecat.jsfilter;

import com.nornevik.maplecat.config.ILoadingMapInfo;

public interface IJsFilterMapInfoActionListener {
    public void addJsFilterMapInfo( ILoadingMapInfo iLoadingMapInfo );

    public void removeJsFilterMapInfo( ILoadingMapInfo iLoadingMapInfo );

    public void updateJsFilterMapInfo( ILoadingMapInfo oldLoadingMapInfo, ILoadingMapInfo newLoadingMapInfo );

}
