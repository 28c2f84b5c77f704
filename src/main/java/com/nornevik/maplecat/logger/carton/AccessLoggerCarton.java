/*
 * Builds a filter info and a filter map info from the hot attributes and hands them to the host
 * through the two listeners, following the change, commit and rollback cycle.
 * processAfterUpdateChildNodes builds a new pair on the first pass or when an attribute changed,
 * keeping the previous pair in the old_ fields; processCommitConfig drops that pair, while
 * processRollbackConfig puts it back through the same update calls. init reads everything it needs
 * from the init context on its first call only, and the hierarchy priority is one deeper than the
 * parent's.
 */
package com.nornevik.maplecat.logger.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.config.LoadingInfoImpl;
import com.nornevik.maplecat.config.LoadingMapInfoImpl;
import com.nornevik.maplecat.config.carton.AChildlessCartonBase;
import com.nornevik.maplecat.filter.IFilterInfoActionListener;
import com.nornevik.maplecat.filter.IFilterMapInfoActionListener;
import com.nornevik.maplecat.logger.AccessLogFilter;
import com.nornevik.maplecat.priority.FilePriorityCard;

import java.io.File;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.config.ConfigException;

/**
 * Carton for one AccessLogger element of a Host. It registers an AccessLogFilter (filter name
 * "AccessLogger.<idt_name>") and a filter map for map_pattern with the host, writing to
 * file_directory/filename+filename_suffix (a relative directory is under APP_HOME). Both infos are
 * added once, replaced on change, restored on rollback and removed on destroy.
 */
public class AccessLoggerCarton extends AChildlessCartonBase {
	private AttrContext initAttrContext = null;
	private String hierarchy_priority_str = "";
	private boolean fg_class_inited = false;

	private IFilterInfoActionListener iFilterInfoActionListener = null;
	private IFilterMapInfoActionListener iFilterMapInfoActionListener = null;
	private FilePriorityCard filePriorityCard = null;

	private LoadingInfoImpl loadingInfoImpl = null;
	private LoadingInfoImpl old_loadingInfoImpl = null;
	private LoadingMapInfoImpl loadingMapInfoImpl = null;
	private LoadingMapInfoImpl old_loadingMapInfoImpl = null;

	public AccessLoggerCarton() {
	}

	public void init(AttrContext initContext) {
		synchronized (this) {
			if (!fg_class_inited) {
				initAttrContext = initContext;
				// parent_hierarchy_priority must be a decimal string; e.g. "2" gives "3". A
				// missing or non-numeric value makes parseInt throw here.
				hierarchy_priority_str = (Integer.parseInt((String)initContext.getAttr("parent_hierarchy_priority")) + 1) + "";
				iFilterInfoActionListener = (IFilterInfoActionListener)initContext.getAttr("iFilterInfoActionListener");
				iFilterMapInfoActionListener = (IFilterMapInfoActionListener)initContext.getAttr("iFilterMapInfoActionListener");
				filePriorityCard = (FilePriorityCard)initContext.getAttr("file_priority_card");

				// These inherited fields are set before the attribute container is built.
				idt_attr_name = "idt_name";
				element_name = "AccessLogger";

				this.hotAttrContainer = new HotAttrContainer();
				// With all defaults the filter writes logs/access.log under app_home and is mapped
				// with the pattern "*".
				this.hotAttrContainer.addNewAttr("idt_name", "DEFAULT", strValChecker);
				this.hotAttrContainer.addNewAttr("filename", "access", strValChecker);
				this.hotAttrContainer.addNewAttr("filename_suffix", ".log", strValChecker);
				this.hotAttrContainer.addNewAttr("file_directory", "logs/", strValChecker);
				this.hotAttrContainer.addNewAttr("map_pattern", "*", strValChecker);

				this.hotConfigObjContainer = new HotConfigObjContainer();

				fg_class_inited = true;
			}
		}
	}

	protected void processAfterUpdateChildNodes() throws ConfigException {
		// loadingInfoImpl is null only before the first build, so the first pass always registers;
		// later passes rebuild only when an attribute changed.
		if (loadingInfoImpl == null || this.hotAttrContainer.hasChange()) {
			String filter_name = "AccessLogger." + this.hotAttrContainer.getAttrValue("idt_name");
			File logDir = new File(this.hotAttrContainer.getAttrValue("file_directory"));
			if (!logDir.isAbsolute()) {
				// A relative file_directory is resolved against the app_home init attribute; e.g.
				// "logs/" with app_home /srv/mc gives /srv/mc/logs/access.log.
				logDir = new File(initAttrContext.getAttrAsStr("app_home"), this.hotAttrContainer.getAttrValue("file_directory"));
			}
			File logFile = new File(logDir, this.hotAttrContainer.getAttrValue("filename") + this.hotAttrContainer.getAttrValue("filename_suffix"));

			// The current pair becomes the rollback target before the new pair replaces it.
			old_loadingInfoImpl = loadingInfoImpl;
			old_loadingMapInfoImpl = loadingMapInfoImpl;
			loadingInfoImpl = new LoadingInfoImpl(filter_name, filePriorityCard, "0", "0", hierarchy_priority_str, "0");
			loadingInfoImpl.setLoadClassName(AccessLogFilter.class.getName());
			// The absolute path becomes the file_path init attribute that AccessLogFilter opens in
			// initConfig.
			loadingInfoImpl.setAttr("file_path", logFile.getAbsolutePath());
			loadingMapInfoImpl = new LoadingMapInfoImpl(filter_name, filter_name, this.hotAttrContainer.getAttrValue("map_pattern"),
					filePriorityCard, "0", "0", hierarchy_priority_str, "0", false);

			// A previous pair means the filter is already registered, so it is replaced instead of
			// being added a second time.
			if (old_loadingInfoImpl != null) {
				iFilterInfoActionListener.updateFilterInfo(old_loadingInfoImpl, loadingInfoImpl);
				iFilterMapInfoActionListener.updateFilterMapInfo(old_loadingMapInfoImpl, loadingMapInfoImpl);
			} else {
				iFilterInfoActionListener.addFilterInfo(loadingInfoImpl);
				iFilterMapInfoActionListener.addFilterMapInfo(loadingMapInfoImpl);
			}
		}
	}

	protected void processCommitConfig() {
		old_loadingInfoImpl = null;
		old_loadingMapInfoImpl = null;
	}

	protected void processRollbackConfig() {
		// Only a change since the last commit can be undone; otherwise rollback does nothing. The
		// listeners swap new back to old first, then the fields are restored so a later destroy
		// removes the restored infos.
		if (old_loadingInfoImpl != null) {
			iFilterInfoActionListener.updateFilterInfo(loadingInfoImpl, old_loadingInfoImpl);
			iFilterMapInfoActionListener.updateFilterMapInfo(loadingMapInfoImpl, old_loadingMapInfoImpl);
			loadingInfoImpl = old_loadingInfoImpl;
			loadingMapInfoImpl = old_loadingMapInfoImpl;
			old_loadingInfoImpl = null;
			old_loadingMapInfoImpl = null;
		}
	}

	protected void processDestroy() {
		if (loadingInfoImpl != null) {
			// The map is removed before the filter it names.
			iFilterMapInfoActionListener.removeFilterMapInfo(loadingMapInfoImpl);
			iFilterInfoActionListener.removeFilterInfo(loadingInfoImpl);
		}
	}
}
