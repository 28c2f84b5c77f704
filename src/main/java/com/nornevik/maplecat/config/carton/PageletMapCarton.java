/*
 * Turns the attributes of one pagelet mapping element into a LoadingMapInfoImpl whose target is
 * pagelet_name, and reports it to the listener found in the init context. init runs first and
 * once, fixing the hierarchy priority, listener, file priority card and seven defaulted
 * attributes. After the children are updated, a missing or changed info is rebuilt and the
 * listener told. The replaced info waits in old_loadingMapInfoImpl, where commit discards it and
 * rollback restores it to both this object and the listener. Destroy removes the current info.
 */
package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.config.LoadingMapInfoImpl;
import com.nornevik.maplecat.pagelet.IPageletMapInfoActionListener;
import com.nornevik.maplecat.priority.FilePriorityCard;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.config.ConfigException;

/**
 * Binds one PageletMap element to a LoadingMapInfoImpl and keeps the IPageletMapInfoActionListener in
 * step with it: added once, then replaced on change, restored on rollback, removed on destroy.
 */
public class PageletMapCarton extends AChildlessCartonBase {
	private AttrContext initAttrContext = null;
	private String hierarchy_priority_str = "";  // one level below the parent's hierarchy priority
	/**
	 * Guards init so a second call, even with a different context, leaves the first setup in
	 * place.
	 */
	private boolean fg_class_inited = false;

	/**
	 * The info the listener currently holds for this element; null before the first update pass.
	 */
	private LoadingMapInfoImpl loadingMapInfoImpl = null;
	/**
	 * Holds the replaced info only until the transaction ends by commit or rollback.
	 */
	private LoadingMapInfoImpl old_loadingMapInfoImpl = null;
	private IPageletMapInfoActionListener iPageletMapInfoActionListener = null;
	private FilePriorityCard filePriorityCard = null;

	public PageletMapCarton() {
	}

	public void init(AttrContext initContext) {
		synchronized (this) {
			if (!fg_class_inited) {
				initAttrContext = initContext;
				// Example: parent_hierarchy_priority "1" makes this "2", placing the mapping one
				// level below its parent.
				hierarchy_priority_str = (Integer.parseInt((String)initContext.getAttr("parent_hierarchy_priority")) + 1) + "";
				this.iPageletMapInfoActionListener = (IPageletMapInfoActionListener)initContext.getAttr("iPageletMapInfoActionListener");
				this.filePriorityCard = (FilePriorityCard)initContext.getAttr("file_priority_card");

				idt_attr_name = "idt_name";
				element_name = "PageletMap";

				this.hotAttrContainer = new HotAttrContainer();
				this.hotAttrContainer.addNewAttr("idt_name", "DEFAULT", strValChecker);
				this.hotAttrContainer.addNewAttr("map_pattern", "*", strValChecker);
				this.hotAttrContainer.addNewAttr("pagelet_name", "", strValChecker);
				this.hotAttrContainer.addNewAttr("priority", "0", intValChecker);
				this.hotAttrContainer.addNewAttr("sib_priority", "0", intValChecker);
				this.hotAttrContainer.addNewAttr("fg_delegate", "false", boolValChecker);
				this.hotAttrContainer.addNewAttr("fg_hanging_token_part_of_path_info", "false", boolValChecker);

				this.hotConfigObjContainer = new HotConfigObjContainer();

				fg_class_inited = true;
			}
		}
	}

	protected void processAfterUpdateChildNodes() throws ConfigException {
		// Rebuilt on the first pass or when any attribute changed.
		if (this.loadingMapInfoImpl == null || this.hotAttrContainer.hasChange()) {
			String temp_delegate_priority_str = "0";
			// Only the exact lower-case "true" counts.
			if (this.hotAttrContainer.getAttrValue("fg_delegate").equals("true"))
				temp_delegate_priority_str = "1";
			// Example: "true" gives true; "yes" or "TRUE" gives false.
			boolean temp_fg_hanging_token_part_of_path_info =
					this.hotAttrContainer.getAttrValue("fg_hanging_token_part_of_path_info").equals("true");

			// The previous instance is kept so rollback can hand it back to the listener.
			old_loadingMapInfoImpl = loadingMapInfoImpl;
			loadingMapInfoImpl = new LoadingMapInfoImpl(this.hotAttrContainer.getAttrValue("idt_name"),
					this.hotAttrContainer.getAttrValue("pagelet_name"), this.hotAttrContainer.getAttrValue("map_pattern"),
					this.filePriorityCard, temp_delegate_priority_str, this.hotAttrContainer.getAttrValue("priority"),
					this.hierarchy_priority_str, this.hotAttrContainer.getAttrValue("sib_priority"),
					temp_fg_hanging_token_part_of_path_info);

			// Null on the first pass, so the listener gets an add; later passes hand it old then
			// new.
			if (old_loadingMapInfoImpl != null) {
				this.iPageletMapInfoActionListener.updatePageletMapInfo(old_loadingMapInfoImpl, loadingMapInfoImpl);
			} else {
				this.iPageletMapInfoActionListener.addPageletMapInfo(loadingMapInfoImpl);
			}
		}
	}

	protected void processCommitConfig() {
		// Commit keeps the new info; dropping the reference stops a later rollback from reverting
		// it.
		old_loadingMapInfoImpl = null;
	}

	protected void processRollbackConfig() {
		if (old_loadingMapInfoImpl != null) {
			// Arguments are reversed relative to the update pass: current first, restored second.
			this.iPageletMapInfoActionListener.updatePageletMapInfo(loadingMapInfoImpl, old_loadingMapInfoImpl);
			loadingMapInfoImpl = old_loadingMapInfoImpl;
			old_loadingMapInfoImpl = null;
		}
	}

	protected void processDestroy() {
		if (loadingMapInfoImpl != null) {
			// Skipped when no info was ever built, since the listener was never given one.
			iPageletMapInfoActionListener.removePageletMapInfo(loadingMapInfoImpl);
		}
	}
}
