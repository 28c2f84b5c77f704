/*
 * Keeps a LoadingInfoImpl describing one JsFilter element in step with its configuration and
 * reports each new version to the IJsFilterInfoActionListener taken from the init context.
 * processBeforeUpdateChildNodes rebuilds the info when a priority or jsfilter_* attribute changes.
 * InitStrAttr children made by createNewHotConfigObj write their values into the current info
 * through attrChanged and attrRemoved. processAfterUpdateChildNodes then sends an add or an update
 * when the dirty flag is set. old_loadingInfoImpl holds the previous info until
 * processCommitConfig drops it or processRollbackConfig swaps it back in and tells the listener.
 */
package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.config.IHotConfigurableObj;
import com.nornevik.maplecat.config.LoadingInfoImpl;
import com.nornevik.maplecat.jsfilter.IJsFilterInfoActionListener;
import com.nornevik.maplecat.priority.FilePriorityCard;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.IStrAttrActionListener;
import jp.nihonsoft.util.config.ConfigException;

import org.w3c.dom.Node;

public class JsFilterCarton extends ACartonBase implements IStrAttrActionListener {
	/**
	 * Kept so that each InitStrAttr child gets a copy of it with its own parent priority and
	 * listener, leaving this context unchanged.
	 */
	private AttrContext initAttrContext = null;
	/**
	 * One more than the parent's level, as a decimal string; it is both this info's hierarchy
	 * priority and the parent level handed to children.
	 */
	private String hierarchy_priority_str = "";
	/**
	 * Makes init take effect once; later calls return without touching any field.
	 */
	private boolean fg_class_inited = false;
	
	private IJsFilterInfoActionListener iJsFilterInfoActionListener = null; 
	
	private LoadingInfoImpl loadingInfoImpl = null;
	private LoadingInfoImpl old_loadingInfoImpl = null;
	private FilePriorityCard filePriorityCard = null;
	
	/**
	 * Dirty flag: set by a rebuild or by a child attribute change, read and cleared by
	 * processAfterUpdateChildNodes, and also cleared by rollback.
	 */
	private boolean fg_loading_init_attr_context_update = false;
	
	@Override
	public void init(AttrContext initContext) {
		// Locks on this instance so two concurrent init calls cannot both pass the fg_class_inited
		// check.
		synchronized (this) {
			if (!fg_class_inited) {
				initAttrContext = initContext;
				// A parent of "2" gives "3"; a missing or non-numeric value makes Integer.parseInt
				// throw NumberFormatException, and init then leaves fg_class_inited false.
				hierarchy_priority_str = (
						String.valueOf(
								Integer.parseInt((String)initContext.getAttr("parent_hierarchy_priority")) + 1));
				iJsFilterInfoActionListener = 
						(IJsFilterInfoActionListener)initContext.getAttr("iJsFilterInfoActionListener");
				
				filePriorityCard = 
						(FilePriorityCard)initContext.getAttr("file_priority_card");
				
				super.idt_attr_name = "idt_name"; 
				super.element_name = "JsFilter";
				
				// Declares each attribute with its default; priorities are checked as integers and
				// fg_delegate as a boolean.
				super.hotAttrContainer = new HotAttrContainer();
				super.hotAttrContainer.addNewAttr("idt_name", "DEFAULT", strValChecker);
				super.hotAttrContainer.addNewAttr("jsfilter_prefix", "", strValChecker); 
				super.hotAttrContainer.addNewAttr("jsfilter_package", "", strValChecker);
				super.hotAttrContainer.addNewAttr("jsfilter_name", "", strValChecker); 
				super.hotAttrContainer.addNewAttr("priority", "0", intValChecker);
				super.hotAttrContainer.addNewAttr("sib_priority", "0", intValChecker);
				super.hotAttrContainer.addNewAttr("fg_delegate", "false", boolValChecker);
				
				super.hotConfigObjContainer = new HotConfigObjContainer();
				
				fg_class_inited = true;
			}
		}
	}

	@Override
	protected IHotConfigurableObj createNewHotConfigObj(Node newNode)
			throws ConfigException {
		String new_node_name = newNode.getNodeName();
		IHotConfigurableObj ret_hotConfigurable = null;
		
		// text and comment nodes produce no child object
		if (!new_node_name.equals("#text") && !new_node_name.equals("#comment")) {
			if (new_node_name.equals("InitStrAttr")) {
				// The copy gets this carton's level and this object as listener, so the child's
				// values land in loadingInfoImpl through attrChanged.
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr(
						"parent_hierarchy_priority", this.hierarchy_priority_str);
				temp_initAttrContext.setAttr("iStrAttrActionListener", this);
				
				ret_hotConfigurable = new InitStrAttrCarton();
				ret_hotConfigurable.init(temp_initAttrContext);
				
				// The child is begun and configured from its node here, before it is returned to
				// the caller.
				ret_hotConfigurable.beginConfig();
				ret_hotConfigurable.updateConfig(newNode);
			} else {
				// Any element other than InitStrAttr aborts the update with ConfigException.
				throw new ConfigException("Unexpected Node: " + newNode.getNodeName());
			}
		}
		
		return ret_hotConfigurable; 
	}
	
	@Override
	protected void processBeforeUpdateChildNodes() throws ConfigException {
		// A new info object is built on the first pass and when a jsfilter_* attribute or a
		// priority changes.
		if ( loadingInfoImpl == null ||
				this.hotAttrContainer.hasAttrChange("priority") ||
				this.hotAttrContainer.hasAttrChange("sib_priority") ||
				this.hotAttrContainer.hasAttrChange("fg_delegate") ||
				this.hotAttrContainer.hasAttrChange("jsfilter_prefix") ||
				this.hotAttrContainer.hasAttrChange("jsfilter_package") ||
				this.hotAttrContainer.hasAttrChange("jsfilter_name")) {
			String temp_idt_name, 
					jsfilter_prefix, jsfilter_package, jsfilter_name;
			

			String temp_delegate_priority_str, 
					temp_usr_specified_priority_str, 
					temp_sib_priority_str;
			
			jsfilter_prefix = this.hotAttrContainer.getAttrValue("jsfilter_prefix");
			jsfilter_package = this.hotAttrContainer.getAttrValue("jsfilter_package");
			jsfilter_name = this.hotAttrContainer.getAttrValue("jsfilter_name");
			
			temp_idt_name = this.hotAttrContainer.getAttrValue("idt_name");
			// Delegate priority is "1" only when fg_delegate is exactly "true"; any other text
			// gives "0".
			temp_delegate_priority_str = "0";
			temp_usr_specified_priority_str = 
					this.hotAttrContainer.getAttrValue("priority"); 
			temp_sib_priority_str = this.hotAttrContainer.getAttrValue("sib_priority");
			
			if (this.hotAttrContainer.getAttrValue("fg_delegate").equals("true")) {
				temp_delegate_priority_str = "1";
			}
			
			// The previous info, null on the first pass, is kept for the add-or-update choice and
			// for rollback.
			old_loadingInfoImpl = loadingInfoImpl;
			loadingInfoImpl = new LoadingInfoImpl(temp_idt_name, filePriorityCard, 
					temp_delegate_priority_str, temp_usr_specified_priority_str, 
					hierarchy_priority_str, temp_sib_priority_str);
			
			// InitStrAttr children report only the values that change, so the others are carried
			// over from the previous object.
			loadingInfoImpl.setAttrsFrom(old_loadingInfoImpl);
			loadingInfoImpl.setAttr("jsfilter_prefix", jsfilter_prefix);
			loadingInfoImpl.setAttr("jsfilter_package", jsfilter_package);
			loadingInfoImpl.setAttr("jsfilter_name", jsfilter_name);
			
			// Forces processAfterUpdateChildNodes to report the new object even if no child
			// changes anything.
			this.fg_loading_init_attr_context_update = true;
		} else {
			// Without a rebuild the old and current references are the same object, so a later
			// report after a child change passes it as both old and new.
			old_loadingInfoImpl = loadingInfoImpl;
		}
	}
	
	@Override
	protected void processAfterUpdateChildNodes() throws ConfigException {
		if (this.fg_loading_init_attr_context_update) {
			// A null old info means nothing was registered yet, so add is used instead of update.
			if (old_loadingInfoImpl != null) {
				this.iJsFilterInfoActionListener.updateJsFilterInfo(
						old_loadingInfoImpl, loadingInfoImpl);
			} else {
				this.iJsFilterInfoActionListener.addJsFilterInfo(loadingInfoImpl);
			}
			
			fg_loading_init_attr_context_update = false;
		} 
	}
	
	@Override
	protected void processDestroy() {
		// Removes whatever info is current; if none was ever built the listener receives null.
		this.iJsFilterInfoActionListener.removeJsFilterInfo(loadingInfoImpl);
	}
	
	@Override
	protected void processCommitConfig() {
		// Clearing the old info makes a following rollback send nothing to the listener.
		old_loadingInfoImpl = null;
	}
	
	@Override
	protected void processRollbackConfig() {
		if (old_loadingInfoImpl != null) {
			// The listener is told to replace the new info with the old one before the fields are
			// swapped back.
			this.iJsFilterInfoActionListener.updateJsFilterInfo(
					loadingInfoImpl, old_loadingInfoImpl);
			loadingInfoImpl = old_loadingInfoImpl;
			old_loadingInfoImpl = null;
		}
		
		if (this.fg_loading_init_attr_context_update) {
			fg_loading_init_attr_context_update = false;
		} 
	}
	
	@Override
	public void attrChanged(String key, String value) {
		if (!fg_loading_init_attr_context_update) {
			fg_loading_init_attr_context_update = true; 
		}
		// Needs loadingInfoImpl to exist already; a call before the first rebuild would throw
		// NullPointerException.
		loadingInfoImpl.setAttr(key, value);
	}
	
	@Override
	public void attrRemoved(String key) {
		// Removal does not set the dirty flag, so on its own it triggers no report to the
		// listener.
		loadingInfoImpl.removeAttr(key);
	}
}
