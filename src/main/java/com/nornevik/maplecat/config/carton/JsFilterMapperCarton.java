/*
 * Handles a JsFilterMapper element, which both registers a mapping (LoadingMapInfoImpl) and
 * defines a filter (LoadingInfoImpl), linked by the full path JsFilterUtils builds from
 * jsfilter_prefix, jsfilter_package and jsfilter_name. processBeforeUpdateChildNodes rebuilds and
 * reports the mapping at once when its attributes change, and rebuilds the filter info without
 * reporting it. InitStrAttr children made by createNewHotConfigObj write into the filter info
 * through attrChanged and attrRemoved. processAfterUpdateChildNodes reports the filter info when
 * the dirty flag is set. Both old_ fields hold the replaced objects until commit clears them or
 * rollback restores them, mapping first and filter second.
 */
package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.config.IHotConfigurableObj;
import com.nornevik.maplecat.config.LoadingInfoImpl;
import com.nornevik.maplecat.config.LoadingMapInfoImpl;
import com.nornevik.maplecat.jsfilter.IJsFilterInfoActionListener;
import com.nornevik.maplecat.jsfilter.IJsFilterMapInfoActionListener;
import com.nornevik.maplecat.jsfilter.JsFilterUtils;
import com.nornevik.maplecat.priority.FilePriorityCard;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.IStrAttrActionListener;
import jp.nihonsoft.util.config.ConfigException;

import org.w3c.dom.Node;

public class JsFilterMapperCarton extends ACartonBase implements IStrAttrActionListener {
	private AttrContext initAttrContext = null;
	/**
	 * One more than the parent's level as a decimal string; used as hierarchy priority for both
	 * infos and passed on to children.
	 */
	private String hierarchy_priority_str = "";
	/**
	 * Makes init one-shot under the lock below.
	 */
	private boolean fg_class_inited = false;
	
	private IJsFilterMapInfoActionListener iJsFilterMapInfoActionListener = null;
	private IJsFilterInfoActionListener iJsFilterInfoActionListener = null;
	
	private LoadingMapInfoImpl loadingMapInfoImpl = null;
	/**
	 * The previous mapping, non-null only between a rebuild and the following commit or rollback.
	 */
	private LoadingMapInfoImpl old_loadingMapInfoImpl = null;
	private LoadingInfoImpl loadingInfoImpl = null;
	/**
	 * Set at the start of every pass, so once a filter info exists, rollback re-reports it even if
	 * nothing was rebuilt.
	 */
	private LoadingInfoImpl old_loadingInfoImpl = null;
	private FilePriorityCard filePriorityCard = null;
	
	/**
	 * Dirty flag for the filter info only: set by its rebuild or a child attribute change, cleared
	 * after reporting or on rollback.
	 */
	private boolean fg_loading_init_attr_context_update = false;
	
	@Override
	public void init(AttrContext initContext) {
		synchronized (this) {
			if (!fg_class_inited) {
				initAttrContext = initContext;
				// A parent of "1" gives "2"; a missing or non-numeric value throws
				// NumberFormatException and leaves the carton uninitialised.
				hierarchy_priority_str = (
						String.valueOf(
								Integer.parseInt((String)initContext.getAttr("parent_hierarchy_priority")) + 1));
				// Two listeners are held: one for mappings and one for filter infos.
				iJsFilterMapInfoActionListener = 
						(IJsFilterMapInfoActionListener)initContext.getAttr("iJsFilterMapInfoActionListener");
				iJsFilterInfoActionListener = 
						(IJsFilterInfoActionListener)initContext.getAttr("iJsFilterInfoActionListener");
						
				filePriorityCard = 
						(FilePriorityCard)initContext.getAttr("file_priority_card");
				
				super.idt_attr_name = "idt_name";
				super.element_name = "JsFilterMapper";
				
				// map_pattern defaults to "*" and the jsfilter_* parts to the empty string;
				// priorities are checked as integers and the two flags as booleans.
				super.hotAttrContainer = new HotAttrContainer();
				super.hotAttrContainer.addNewAttr("idt_name", "DEFAULT", strValChecker);
				super.hotAttrContainer.addNewAttr("map_pattern", "*", strValChecker);
				super.hotAttrContainer.addNewAttr("jsfilter_prefix", "", strValChecker);
				super.hotAttrContainer.addNewAttr("jsfilter_package", "", strValChecker);
				super.hotAttrContainer.addNewAttr("jsfilter_name", "", strValChecker);					
				super.hotAttrContainer.addNewAttr("priority", "0", intValChecker);
				super.hotAttrContainer.addNewAttr("sib_priority", "0", intValChecker);
				super.hotAttrContainer.addNewAttr("fg_delegate", "false", boolValChecker);
				super.hotAttrContainer.addNewAttr("fg_hanging_token_part_of_path_info", "false", boolValChecker);
				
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
				// The child gets a copy carrying this carton's level and this object as listener,
				// so its values go into loadingInfoImpl through attrChanged.
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr(
						"parent_hierarchy_priority", this.hierarchy_priority_str);
				temp_initAttrContext.setAttr("iStrAttrActionListener", this);
				
				ret_hotConfigurable = new InitStrAttrCarton();
				ret_hotConfigurable.init(temp_initAttrContext);
				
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
		// Each pass starts from the filter info that is registered at its start.
		old_loadingInfoImpl = loadingInfoImpl;
		
		// The mapping is rebuilt on the first pass, or when map_pattern, a priority, the
		// hanging-token flag or a jsfilter_* attribute changes. Its load name is the full path that
		// the filter info below uses as its identifier.
		if (loadingMapInfoImpl == null ||
				hotAttrContainer.hasAttrChange("map_pattern") ||
				hotAttrContainer.hasAttrChange("priority") ||
				hotAttrContainer.hasAttrChange("sib_priority") ||
				hotAttrContainer.hasAttrChange("fg_delegate") ||
				hotAttrContainer.hasAttrChange("fg_hanging_token_part_of_path_info") ||
				hotAttrContainer.hasAttrChange("jsfilter_prefix") ||
				hotAttrContainer.hasAttrChange("jsfilter_package") ||
				hotAttrContainer.hasAttrChange("jsfilter_name")) {
			String temp_idt_name, temp_map_pattern,
					temp_idt_load_name, 
					jsfilter_prefix, jsfilter_package, jsfilter_name;
			
			String temp_delegate_priority_str, 
					temp_usr_specified_priority_str, 
					temp_sib_priority_str;
			
			boolean temp_fg_hanging_token_part_of_path_info = false;
			
			jsfilter_prefix = hotAttrContainer.getAttrValue("jsfilter_prefix");
			jsfilter_package = hotAttrContainer.getAttrValue("jsfilter_package");
			jsfilter_name = hotAttrContainer.getAttrValue("jsfilter_name");
			
			temp_idt_name = hotAttrContainer.getAttrValue("idt_name");
			// Because both rebuild conditions test the three jsfilter_* attributes, a change to
			// any of them rebuilds the mapping and the filter info in the same pass, so the two
			// paths stay equal.
			temp_idt_load_name = 
					JsFilterUtils.getJsFilterFullPath(
							jsfilter_prefix, jsfilter_package, jsfilter_name);
			temp_map_pattern = hotAttrContainer.getAttrValue("map_pattern");
			
			temp_delegate_priority_str = "0";
			temp_usr_specified_priority_str = 
					hotAttrContainer.getAttrValue("priority"); 
			temp_sib_priority_str = hotAttrContainer.getAttrValue("sib_priority");
			
			// Delegate priority is "1" only for the exact string "true", otherwise "0"; the
			// hanging-token flag is read the same way.
			if (hotAttrContainer.getAttrValue("fg_delegate").equals("true")) {
				temp_delegate_priority_str = "1";
			}
			
			if (hotAttrContainer.getAttrValue("fg_hanging_token_part_of_path_info").equals("true")) {
				temp_fg_hanging_token_part_of_path_info = true;
			}
			
			old_loadingMapInfoImpl = loadingMapInfoImpl;
			loadingMapInfoImpl = new LoadingMapInfoImpl(temp_idt_name, 
					temp_idt_load_name, temp_map_pattern,
					filePriorityCard, temp_delegate_priority_str, 
					temp_usr_specified_priority_str, hierarchy_priority_str, 
					temp_sib_priority_str, temp_fg_hanging_token_part_of_path_info);
			
			// Unlike the filter info, the mapping is reported here, before the children are
			// updated; a null old mapping means the first pass, so add is used.
			if (old_loadingMapInfoImpl != null) {
				this.iJsFilterMapInfoActionListener.updateJsFilterMapInfo(old_loadingMapInfoImpl, 
															   loadingMapInfoImpl);
			} else {
				this.iJsFilterMapInfoActionListener.addJsFilterMapInfo(loadingMapInfoImpl);
			}
		}
		
		// The filter info ignores map_pattern and the hanging-token flag, so a change to only
		// those rebuilds the mapping alone.
		if (loadingInfoImpl == null ||
				hotAttrContainer.hasAttrChange("priority") ||
				hotAttrContainer.hasAttrChange("sib_priority") ||
				hotAttrContainer.hasAttrChange("fg_delegate") ||
				hotAttrContainer.hasAttrChange("jsfilter_prefix") ||
				hotAttrContainer.hasAttrChange("jsfilter_package") ||
				hotAttrContainer.hasAttrChange("jsfilter_name")) {
			String temp_idt_name,
					jsfilter_prefix, jsfilter_package, jsfilter_name;

			String temp_delegate_priority_str, 
					temp_usr_specified_priority_str, 
					temp_sib_priority_str;
			
			jsfilter_prefix = hotAttrContainer.getAttrValue("jsfilter_prefix");
			jsfilter_package = hotAttrContainer.getAttrValue("jsfilter_package");
			jsfilter_name = hotAttrContainer.getAttrValue("jsfilter_name");
			
			// the filter is identified by its full path rather than idt_name
			temp_idt_name = JsFilterUtils.getJsFilterFullPath(
					jsfilter_prefix, jsfilter_package, jsfilter_name);
					
			temp_delegate_priority_str = "0";
			temp_usr_specified_priority_str = 
					hotAttrContainer.getAttrValue("priority"); 
			temp_sib_priority_str = hotAttrContainer.getAttrValue("sib_priority");
			
			if (hotAttrContainer.getAttrValue("fg_delegate").equals("true")) {
				temp_delegate_priority_str = "1";
			}
			
			// Same value as set at the top of the method, since loadingInfoImpl has not changed in
			// between.
			old_loadingInfoImpl = loadingInfoImpl;
			loadingInfoImpl = new LoadingInfoImpl(temp_idt_name, filePriorityCard, 
					temp_delegate_priority_str, temp_usr_specified_priority_str, 
					hierarchy_priority_str, temp_sib_priority_str);
			
			// InitStrAttr children report only the values that change, so the others are carried
			// over from the previous info.
			loadingInfoImpl.setAttrsFrom(old_loadingInfoImpl);
			loadingInfoImpl.setAttr("jsfilter_prefix", jsfilter_prefix);
			loadingInfoImpl.setAttr("jsfilter_package", jsfilter_package);
			loadingInfoImpl.setAttr("jsfilter_name", jsfilter_name);
			loadingInfoImpl.setAttr(
					"fg_remove_namespace_from_req_params", 
					hotAttrContainer.getAttrValue("fg_remove_namespace_from_req_params"));
			
			// Makes processAfterUpdateChildNodes report the rebuilt info even if no child changes
			// anything.
			this.fg_loading_init_attr_context_update = true;
		}
	}
	
	@Override
	protected void processAfterUpdateChildNodes() throws ConfigException {
		if (this.fg_loading_init_attr_context_update) {
			// The old info is null only on the first build, when add is used; with no rebuild, old
			// and current are the same object and are passed as both arguments.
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
		// Removes the mapping, then the filter info; either may be null if it was never built.
		iJsFilterMapInfoActionListener.removeJsFilterMapInfo(loadingMapInfoImpl);
		iJsFilterInfoActionListener.removeJsFilterInfo(loadingInfoImpl);
	}
	
	@Override
	protected void processCommitConfig() {
		old_loadingMapInfoImpl = null;
		// Dropping both old references makes a later rollback leave the listeners untouched.
		old_loadingInfoImpl = null;
	}
	
	@Override
	protected void processRollbackConfig() {
		if (old_loadingMapInfoImpl != null) {
			// Each listener is told to replace the new object with the old one before the field is
			// restored.
			this.iJsFilterMapInfoActionListener.updateJsFilterMapInfo(
					loadingMapInfoImpl, old_loadingMapInfoImpl);
			loadingMapInfoImpl = old_loadingMapInfoImpl;
			old_loadingMapInfoImpl = null;
		}
		
		// After the first build this branch runs even without a rebuild, because the pass start
		// sets old_loadingInfoImpl, and it then reports the same object as both arguments.
		if (old_loadingInfoImpl != null) {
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
		this.loadingInfoImpl.setAttr(key, value);
	}
	
	@Override
	public void attrRemoved(String key) {
		// Removal leaves the dirty flag as it is, so on its own it causes no report.
		this.loadingInfoImpl.removeAttr(key);
	}
}
