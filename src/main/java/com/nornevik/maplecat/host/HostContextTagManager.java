package com.nornevik.maplecat.host;

import com.nornevik.maplecat.core.MotorContextTagManager;
import com.nornevik.weppli.nsp.ntag.ITagManager;
import com.nornevik.weppli.nsp.ntag.TagRtException;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.StrAttrContext;

/**
 * Maps tag prefixes to manager class names for one host and caches one manager per prefix.
 * Classes load through the host's class loader; a prefix without a host entry is asked of the
 * motor's tag manager.
 */
public class HostContextTagManager {
	StrAttrContext	ns_classnameAttrContext = null;
	AttrContext		ns_tagManagerAttrContext = null;
	HostContextCore hostContextCore = null;
	MotorContextTagManager parentTagManager = null;

	public HostContextTagManager(HostContextCore hostContextCore, MotorContextTagManager parentTagManager) {
		ns_classnameAttrContext = new StrAttrContext();
		ns_tagManagerAttrContext = new AttrContext();
		this.hostContextCore = hostContextCore;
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
	 * Returns the host's manager for the prefix, else the motor's, else null. Load and creation
	 * failures become TagRtException.
	 */
	public ITagManager getTagManager(String prefix) {
		String				tag_manager_classname = null;
		ITagManager			iTagManager = (ITagManager)ns_tagManagerAttrContext.getAttr(prefix);
		try {
			if (iTagManager == null) {
				tag_manager_classname = ns_classnameAttrContext.getAttr(prefix);
				if (tag_manager_classname != null) {
					Class tag_managerClass = hostContextCore.getClassLoader().loadClass(tag_manager_classname);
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
}
