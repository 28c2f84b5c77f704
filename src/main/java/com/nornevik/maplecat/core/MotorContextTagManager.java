/*
 * Resolves a tag prefix to an ITagManager instance. A prefix is first registered with a class
 * name. On first use, getTagManager loads that class through MotorContextCore's class loader,
 * creates it with its no-argument constructor and caches the instance under the prefix.
 */
package com.nornevik.maplecat.core;

import com.nornevik.weppli.nsp.ntag.ITagManager;
import com.nornevik.weppli.nsp.ntag.TagRtException;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.StrAttrContext;

public class MotorContextTagManager {
	StrAttrContext	ns_classnameAttrContext = null;
	AttrContext		ns_tagManagerAttrContext = null;
	MotorContextCore motorContextCore = null;

	public MotorContextTagManager(MotorContextCore motorContextCore) {
		ns_classnameAttrContext = new StrAttrContext();
		ns_tagManagerAttrContext = new AttrContext();
		this.motorContextCore = motorContextCore;
	}

	public boolean hasTagManagerInfo(String prefix) {
		return ns_classnameAttrContext.hasAttr(prefix);
	}

	public String getTagManagerClassNameForPrefix(String prefix) {
		return ns_classnameAttrContext.getAttr(prefix);
	}

	public void setTagManagerInfo(String prefix, String classname) {
		ns_classnameAttrContext.setAttr(prefix, classname);
	}

	/**
	 * Only the class-name mapping is dropped; a cached instance for the prefix stays and is still
	 * returned until clearTagManagerCache runs. setTagManagerInfo likewise leaves an already
	 * cached instance in place.
	 */
	public void removeTagManagerInfo(String prefix) {
		ns_classnameAttrContext.removeAttr(prefix);
	}

	public void clearTagManagerCache() {
		ns_tagManagerAttrContext.removeAllAttrs();
	}

	/**
	 * Returns null when the prefix has neither a cached instance nor a registered class name.
	 * Checked reflection failures become TagRtException naming the class. A class that does not
	 * implement ITagManager fails with an unwrapped ClassCastException.
	 */
	public ITagManager getTagManager(String prefix) {
		String				tag_manager_classname = null;
		ITagManager			iTagManager = (ITagManager)ns_tagManagerAttrContext.getAttr(prefix);
		try {
			if (iTagManager == null) {
				tag_manager_classname = getTagManagerClassNameForPrefix(prefix);
				if (tag_manager_classname != null) {
					ClassLoader classLoader = motorContextCore.getClassLoader();
					Class tag_managerClass = classLoader.loadClass(tag_manager_classname);
					if(tag_managerClass != null) {
						iTagManager = (ITagManager)tag_managerClass.newInstance();
					}
					if(iTagManager != null){
						ns_tagManagerAttrContext.setAttr(prefix, iTagManager);
					}
				}
			}
		} catch (ClassNotFoundException cnfe) {
			throw new TagRtException("TagManager Not Found: " + tag_manager_classname);
		} catch (InstantiationException ie) {
			throw new TagRtException("TagManager could not be created: " + tag_manager_classname);
		} catch (IllegalAccessException iae) {
			throw new TagRtException("TagManager access denied: " + tag_manager_classname);
		}
		return iTagManager;
	}
}
