/*
 * Callbacks for adding, removing and replacing a js filter loading info; updates receive the old
 * and new info.
 */
package com.nornevik.maplecat.jsfilter;

import com.nornevik.maplecat.config.ILoadingInfo;

public interface IJsFilterInfoActionListener {
    public void addJsFilterInfo( ILoadingInfo iLoadingInfo );

    public void removeJsFilterInfo( ILoadingInfo iLoadingInfo );

    public void updateJsFilterInfo( ILoadingInfo oldLoadingInfo, ILoadingInfo newLoadingInfo );

}
