/*
 * Registers the built-in tag names against their implementing classes, loaded through this class's
 * own loader; each lookup builds a fresh tag object from this table.
 */
package com.nornevik.maplecat.nsp.ntag.implicit;

import com.nornevik.maplecat.nsp.ntag.APrefixTagManager;
import com.nornevik.weppli.nsp.ntag.ITag;

public class NspPrefixTagManager extends APrefixTagManager
{

  public NspPrefixTagManager()
  {
    // Must come before any lookup; since the base class keeps only the first non-null loader, this
    // fixes the loader for good.
    configureChildClassLoader(this.getClass().getClassLoader());
    // Class names are checked only when a tag is requested, so a misspelt one fails during page
    // evaluation as WebletRtException, not here.
    setTagMap("EscapeHtml", "com.nornevik.maplecat.nsp.ntag.implicit.EscapeHtmlTag");
    setTagMap("FileUploader", "com.nornevik.maplecat.nsp.ntag.implicit.FileUploaderTag");
    setTagMap("FormatHtml", "com.nornevik.maplecat.nsp.ntag.implicit.FormatHtmlTag");
    setTagMap("Forward", "com.nornevik.maplecat.nsp.ntag.implicit.ForwardTag");
    setTagMap("Include", "com.nornevik.maplecat.nsp.ntag.implicit.IncludeTag");
    setTagMap("PageTemplateBodyContent", "com.nornevik.maplecat.nsp.ntag.implicit.PageTemplateBodyContentTag");
    setTagMap("PageTemplateExtraHead", "com.nornevik.maplecat.nsp.ntag.implicit.PageTemplateExtraHeadTag");
    setTagMap("PageTemplateExtraHeadContent", "com.nornevik.maplecat.nsp.ntag.implicit.PageTemplateExtraHeadContentTag");
    setTagMap("PageTemplate", "com.nornevik.maplecat.nsp.ntag.implicit.PageTemplateTag");
    setTagMap("SayHello", "com.nornevik.maplecat.nsp.ntag.implicit.SayHelloTag");
    setTagMap("ViewSource", "com.nornevik.maplecat.nsp.ntag.implicit.ViewSourceTag");

    setTagMap("a", "com.nornevik.maplecat.nsp.ntag.implicit.html.AnchorTag");
    setTagMap("img", "com.nornevik.maplecat.nsp.ntag.implicit.html.ImageTag");
    setTagMap("url", "com.nornevik.maplecat.nsp.ntag.implicit.html.UrlTag");

  }

  /**
   * Kept as a no-op: tags are never pooled, so nothing needs resetting.
   */
  @Override // super's method is empty.
  public void reuseTag(ITag iTag)
  {
    // do nothing
  }
}
