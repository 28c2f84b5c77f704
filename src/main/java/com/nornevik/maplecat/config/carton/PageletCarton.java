/*
 * Holds the single LoadingInfoImpl that represents this Pagelet element to the listener, across
 * configuration transactions. init reads the listener, the file priority card and the parent level
 * from the context once. Each update pass that rebuilds creates a fresh info from the attributes
 * and reports it, parking the replaced one in old_loadingInfoImpl. Commit forgets that replaced
 * info, rollback hands it back to the listener, and destroy withdraws whichever info is current.
 */
package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.config.LoadingInfoImpl;
import com.nornevik.maplecat.pagelet.IPageletInfoActionListener;
import com.nornevik.maplecat.priority.FilePriorityCard;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.config.ConfigException;

/**
 * Binds one Pagelet element to a LoadingInfoImpl and keeps the IPageletInfoActionListener in step with
 * it: added once, then replaced on change, restored on rollback, removed on destroy. The pagelet_uri_path is kept as
 * the info attribute of the same name.
 */
public class PageletCarton extends AChildlessCartonBase {
	private AttrContext initAttrContext = null;
	private String hierarchy_priority_str = "";  // one level below the parent's hierarchy priority
	private boolean fg_class_inited = false;

	/**
	 * The info the listener currently holds; null until the first update pass, which is why that
	 * pass reports an add instead of an update.
	 */
	private LoadingInfoImpl loadingInfoImpl = null;
	/**
	 * The info replaced by this transaction's rebuild, kept so rollback can report it back; null
	 * when nothing was rebuilt or after commit.
	 */
	private LoadingInfoImpl old_loadingInfoImpl = null;
	private IPageletInfoActionListener iPageletInfoActionListener = null;
	private FilePriorityCard filePriorityCard = null;

	public PageletCarton() {
	}

	public void init(AttrContext initContext) {
		synchronized (this) {
			// The guard makes later init calls no-ops, so the first context stays in use.
			if (!fg_class_inited) {
				initAttrContext = initContext;
				// A parent level of "2" gives "3"; a missing or non-numeric parent level makes
				// parseInt throw.
				hierarchy_priority_str = (Integer.parseInt((String)initContext.getAttr("parent_hierarchy_priority")) + 1) + "";
				this.iPageletInfoActionListener = (IPageletInfoActionListener)initContext.getAttr("iPageletInfoActionListener");
				this.filePriorityCard = (FilePriorityCard)initContext.getAttr("file_priority_card");

				idt_attr_name = "idt_name";
				element_name = "Pagelet";

				this.hotAttrContainer = new HotAttrContainer();
				this.hotAttrContainer.addNewAttr("idt_name", "DEFAULT", strValChecker);
				this.hotAttrContainer.addNewAttr("pagelet_uri_path", "", strValChecker);
				this.hotAttrContainer.addNewAttr("priority", "0", intValChecker);
				this.hotAttrContainer.addNewAttr("sib_priority", "0", intValChecker);
				this.hotAttrContainer.addNewAttr("fg_delegate", "false", boolValChecker);

				this.hotConfigObjContainer = new HotConfigObjContainer();

				fg_class_inited = true;
			}
		}
	}

	protected void processAfterUpdateChildNodes() throws ConfigException {
		// Rebuilt on the first pass or when any attribute changed.
		if (this.loadingInfoImpl == null || this.hotAttrContainer.hasChange()) {
			// Handed to LoadingInfoImpl as the delegate priority: "0" by default, "1" when
			// delegation is on.
			String temp_delegate_priority_str = "0";
			// Only the exact lower-case "true" counts.
			if (this.hotAttrContainer.getAttrValue("fg_delegate").equals("true"))
				temp_delegate_priority_str = "1";

			old_loadingInfoImpl = loadingInfoImpl;
			loadingInfoImpl = new LoadingInfoImpl(this.hotAttrContainer.getAttrValue("idt_name"),
					this.filePriorityCard, temp_delegate_priority_str, this.hotAttrContainer.getAttrValue("priority"),
					this.hierarchy_priority_str, this.hotAttrContainer.getAttrValue("sib_priority"));
			loadingInfoImpl.setAttr("pagelet_uri_path", this.hotAttrContainer.getAttrValue("pagelet_uri_path"));

			// A previous info means the listener already holds one and must swap it; otherwise
			// this is the first report.
			if (old_loadingInfoImpl != null) {
				this.iPageletInfoActionListener.updatePageletInfo(old_loadingInfoImpl, loadingInfoImpl);
			} else {
				this.iPageletInfoActionListener.addPageletInfo(loadingInfoImpl);
			}
		}
	}

	protected void processCommitConfig() {
		// With the replaced info dropped, a later rollback has nothing to undo for this
		// transaction.
		old_loadingInfoImpl = null;
	}

	protected void processRollbackConfig() {
		// Null when this transaction rebuilt nothing, so the running info stays.
		if (old_loadingInfoImpl != null) {
			this.iPageletInfoActionListener.updatePageletInfo(loadingInfoImpl, old_loadingInfoImpl);
			loadingInfoImpl = old_loadingInfoImpl;
			old_loadingInfoImpl = null;
		}
	}

	protected void processDestroy() {
		// No info was ever reported if no update pass ran.
		if (loadingInfoImpl != null) {
			iPageletInfoActionListener.removePageletInfo(loadingInfoImpl);
		}
	}
}
