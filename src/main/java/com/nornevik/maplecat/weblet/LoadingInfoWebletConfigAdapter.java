package com.nornevik.maplecat.weblet;

import com.nornevik.maplecat.config.ILoadingInfo;
import com.nornevik.weppli.IWebletConfig;
import com.nornevik.weppli.IWeppliContext;

/**
 * Weblet config read live from a loading info: the weblet name is the info's idt name and the init
 * attributes are the info's attributes.
 */
public class LoadingInfoWebletConfigAdapter implements IWebletConfig {
  private ILoadingInfo iLoadingInfo = null;
  private IWeppliContext iWeppliContext = null;

  public LoadingInfoWebletConfigAdapter(ILoadingInfo iLoadingInfo, IWeppliContext iWeppliContext) {
    this.iLoadingInfo = iLoadingInfo;
    this.iWeppliContext = iWeppliContext;
  }

  public String getWebletName() {
    return iLoadingInfo.getIdt_Name();
  }

  public String getInitAttr(String name) {
    return iLoadingInfo.getAttr(name);
  }

  public String[] getInitAttrNames() {
    return iLoadingInfo.getAttrKeys();
  }

  public IWeppliContext getWeppliContext() {
    return iWeppliContext;
  }
}
