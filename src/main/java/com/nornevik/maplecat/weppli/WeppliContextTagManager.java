package com.nornevik.maplecat.weppli;

import com.nornevik.maplecat.host.HostContextTagManager;
import com.nornevik.weppli.nsp.IPageTagManager;
import com.nornevik.weppli.nsp.ntag.ITag;
import com.nornevik.weppli.nsp.ntag.ITagManager;
import com.nornevik.weppli.nsp.ntag.TagRtException;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.StrAttrContext;

/**
 * Maps tag prefixes to manager class names for one weppli and caches one manager per prefix.
 * Classes load through the weppli's class loader; a prefix without a weppli entry is asked of the
 * host's tag manager. Generated pages use it as their IPageTagManager.
 */
public class WeppliContextTagManager implements IPageTagManager {
	StrAttrContext	ns_classnameAttrContext = null;
	AttrContext		ns_tagManagerAttrContext = null;
	WeppliContextCore weppliContextCore = null;
	HostContextTagManager parentTagManager = null;

	public WeppliContextTagManager(WeppliContextCore weppliContextCore, HostContextTagManager parentTagManager) {
		ns_classnameAttrContext = new StrAttrContext();
		ns_tagManagerAttrContext = new AttrContext();
		this.weppliContextCore = weppliContextCore;
		this.parentTagManager = parentTagManager;
	}

	public boolean hasTagManagerInfo(String prefix) {
		return ns_classnameAttrContext.hasAttr(prefix);
	}

	public void setTagManagerInfo(String prefix, String classname) {
		ns_classnameAttrContext.setAttr(prefix, classname);
	}

	/**
	 * Drops the class name and the manager cached for it.
	 */
	public void removeTagManagerInfo(String prefix) {
		ns_classnameAttrContext.removeAttr(prefix);
		ns_tagManagerAttrContext.removeAttr(prefix);
	}

	/**
	 * Returns the weppli's manager for the prefix, else the host's (which falls back to the
	 * motor's), else null. Load and creation failures become TagRtException.
	 */
	public ITagManager getTagManager(String prefix) {
		String				tag_manager_classname = null;
		ITagManager			iTagManager = (ITagManager)ns_tagManagerAttrContext.getAttr(prefix);
		try {
			if (iTagManager == null) {
				tag_manager_classname = ns_classnameAttrContext.getAttr(prefix);
				if (tag_manager_classname != null) {
					Class tag_managerClass = weppliContextCore.getClassLoader().loadClass(tag_manager_classname);
					iTagManager = (ITagManager)tag_managerClass.getDeclaredConstructor().newInstance();
					ns_tagManagerAttrContext.setAttr(prefix, iTagManager);
				}
				else {
					iTagManager = parentTagManager.getTagManager(prefix);
				}
			}
		} catch (ClassNotFoundException cnfe) {
			throw new TagRtException("TagManager Not Found: " + tag_manager_classname);
		} catch (ReflectiveOperationException roe) {
			throw new TagRtException("TagManager could not be created: " + tag_manager_classname);
		}
		return iTagManager;
	}

	/**
	 * Called from generated pages as pageTagManager.getTag(prefix, tag_name).
	 */
	public ITag getTag(String prefix, String tag_name) {
		return getRegisteredTagManager(prefix).getTag(prefix, tag_name);
	}

	public void reuseTag(String prefix, ITag iTag) {
		getRegisteredTagManager(prefix).reuseTag(iTag);
	}

	private ITagManager getRegisteredTagManager(String prefix) {
		ITagManager iTagManager = getTagManager(prefix);
		if (iTagManager == null) {
			throw new TagRtException("No TagManager for prefix: " + prefix);
		}
		return iTagManager;
	}
}
