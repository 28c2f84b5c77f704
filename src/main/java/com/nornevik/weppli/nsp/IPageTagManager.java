/*
 * Hands out tags by tag and library name, and takes tags back for reuse.
 */
package com.nornevik.weppli.nsp;

import com.nornevik.weppli.nsp.ntag.ITag;

public interface IPageTagManager
{
	public ITag getTag(String tag_name, String tag_lib_name)	;
	public void reuseTag(String tag_name, ITag itag);
}
