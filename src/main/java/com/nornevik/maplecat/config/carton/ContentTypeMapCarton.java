/*
 * A carton for one ContentTypeMap element. init() sets up its six attributes once. After each
 * update, processAfterUpdateChildNodes turns the attribute values into a fresh
 * ContentTypeMapInfoImpl and reports it to the listener. The previous info waits in
 * old_contentTypeMapInfoImpl until the transaction ends: commit forgets it, and rollback swaps it
 * back in with the listener. Any child element is refused by the childless base, so only attribute
 * changes can cause a rebuild.
 */
package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.page.IContentTypeMapInfoActionListener;
import com.nornevik.maplecat.priority.FilePriorityCard;

import java.util.Vector;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.config.ConfigException;

/**
 * Binds one ContentTypeMap element (ext_types, a comma list such as "*.html,*.htm", and
 * content_type) to a ContentTypeMapInfoImpl and keeps the IContentTypeMapInfoActionListener in
 * step with it: added once, then replaced on change, restored on rollback, removed on destroy.
 */
public class ContentTypeMapCarton extends AChildlessCartonBase {
	private AttrContext initAttrContext = null;
	private String hierarchy_priority_str = "";  // one level below the parent's hierarchy priority
	private boolean fg_class_inited = false;

	private ContentTypeMapInfoImpl contentTypeMapInfoImpl = null;
	private ContentTypeMapInfoImpl old_contentTypeMapInfoImpl = null;
	private IContentTypeMapInfoActionListener iContentTypeMapInfoActionListener = null;
	private FilePriorityCard filePriorityCard = null;

	public ContentTypeMapCarton() {
	}

	public void init(AttrContext initContext) {
		synchronized (this) {
			// A second call to init is ignored, so the attribute container and the listener stay
			// the ones from the first context.
			if (!fg_class_inited) {
				initAttrContext = initContext;
				// parent_hierarchy_priority must be a decimal int string, so "2" gives "3". A
				// missing or non-numeric value throws NumberFormatException.
				hierarchy_priority_str = (Integer.parseInt((String)initContext.getAttr("parent_hierarchy_priority")) + 1) + "";
				this.iContentTypeMapInfoActionListener = (IContentTypeMapInfoActionListener)initContext.getAttr("iContentTypeMapInfoActionListener");
				this.filePriorityCard = (FilePriorityCard)initContext.getAttr("file_priority_card");

				idt_attr_name = "idt_name";
				element_name = "ContentTypeMap";

				this.hotAttrContainer = new HotAttrContainer();
				// idt_attr_name names this attribute, and a parent container uses its value to
				// tell sibling ContentTypeMap nodes apart.
				this.hotAttrContainer.addNewAttr("idt_name", "DEFAULT", strValChecker);
				this.hotAttrContainer.addNewAttr("ext_types", "", strValChecker);
				this.hotAttrContainer.addNewAttr("content_type", "", strValChecker);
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
		if (this.contentTypeMapInfoImpl == null || this.hotAttrContainer.hasChange()) {
			String temp_delegate_priority_str = "0";
			// Only the exact lower-case "true" counts.
			if (this.hotAttrContainer.getAttrValue("fg_delegate").equals("true"))
				temp_delegate_priority_str = "1";

			// Blank entries of the comma list are skipped.
			Vector<String> ext_type_vector = new Vector<String>();
			// For example, "*.html, ,*.htm" splits into three parts and the blank middle one is
			// dropped, giving two patterns. An empty ext_types gives no patterns at all.
			String[] ext_type_part_arr = this.hotAttrContainer.getAttrValue("ext_types").split(",");
			for (int i = 0; i < ext_type_part_arr.length; i++) {
				if (ext_type_part_arr[i].trim().length() > 0) {
					ext_type_vector.add(ext_type_part_arr[i].trim());
				}
			}

			// The previous instance is kept so rollback can hand it back to the listener.
			old_contentTypeMapInfoImpl = contentTypeMapInfoImpl;
			// The priority attribute fills the user-specified slot and fg_delegate fills the
			// delegate slot. So fg_delegate "true" with priority "5" gives delegate "1" and user
			// "5".
			contentTypeMapInfoImpl = new ContentTypeMapInfoImpl(ext_type_vector.toArray(new String[0]),
					this.hotAttrContainer.getAttrValue("content_type"), this.filePriorityCard,
					temp_delegate_priority_str, this.hotAttrContainer.getAttrValue("priority"),
					this.hierarchy_priority_str, this.hotAttrContainer.getAttrValue("sib_priority"));

			if (old_contentTypeMapInfoImpl != null) {
				this.iContentTypeMapInfoActionListener.updateContentTypeMapInfo(old_contentTypeMapInfoImpl, contentTypeMapInfoImpl);
			} else {
				this.iContentTypeMapInfoActionListener.addContentTypeMapInfo(contentTypeMapInfoImpl);
			}
		}
	}

	protected void processCommitConfig() {
		// After a commit the new info stands, and a later rollback finds null here and leaves the
		// listener alone.
		old_contentTypeMapInfoImpl = null;
	}

	protected void processRollbackConfig() {
		if (old_contentTypeMapInfoImpl != null) {
			// The arguments are reversed compared with the earlier update: the current info goes
			// out and the previous one comes back in.
			this.iContentTypeMapInfoActionListener.updateContentTypeMapInfo(contentTypeMapInfoImpl, old_contentTypeMapInfoImpl);
			contentTypeMapInfoImpl = old_contentTypeMapInfoImpl;
			old_contentTypeMapInfoImpl = null;
		}
	}

	protected void processDestroy() {
		// This is null only when no pass ever built an info, in which case the listener was never
		// told of one.
		if (contentTypeMapInfoImpl != null) {
			iContentTypeMapInfoActionListener.removeContentTypeMapInfo(contentTypeMapInfoImpl);
		}
	}
}
