/*
 * Keeps a LoadingMapInfoImpl built from a JsFilterMap element's map_pattern, filter_name,
 * priorities and flags in step with the configuration, and reports it to the
 * IJsFilterMapInfoActionListener from the init context. The element takes no child objects, so
 * processAfterUpdateChildNodes both rebuilds the info, on the first pass or after a relevant
 * attribute change, and sends the add or update at once. old_loadingMapInfoImpl keeps the replaced
 * info until processCommitConfig clears it or processRollbackConfig restores it and reports the
 * swap back.
 */
package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.config.LoadingMapInfoImpl;
import com.nornevik.maplecat.jsfilter.IJsFilterMapInfoActionListener;
import com.nornevik.maplecat.priority.FilePriorityCard;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.config.ConfigException;

public class JsFilterMapCarton extends AChildlessCartonBase {
	private AttrContext initAttrContext = null;
	/**
	 * One more than the parent's level as a decimal string, passed to the map info as its
	 * hierarchy priority.
	 */
	private String hierarchy_priority_str = "";
	/**
	 * Makes init one-shot: later calls leave every field as the first call set it.
	 */
	private boolean fg_class_inited = false;
	
	private LoadingMapInfoImpl loadingMapInfoImpl = null;
	private LoadingMapInfoImpl old_loadingMapInfoImpl = null;
	
	private IJsFilterMapInfoActionListener iJsFilterMapInfoActionListener = null;
	private FilePriorityCard filePriorityCard = null;
	
	@Override
	public void init(AttrContext initContext) {
		synchronized (this) {
			if (!fg_class_inited) {
				initAttrContext = initContext;
				// A parent of "0" gives "1"; a missing or non-numeric value throws
				// NumberFormatException before the carton is marked as initialised.
				hierarchy_priority_str = 
						(String.valueOf(
								Integer.parseInt((String)initContext.getAttr("parent_hierarchy_priority")) + 1)); 
				iJsFilterMapInfoActionListener = 
						(IJsFilterMapInfoActionListener)initContext.getAttr("iJsFilterMapInfoActionListener");
				
				filePriorityCard = 
						(FilePriorityCard)initContext.getAttr("file_priority_card");
				
				super.idt_attr_name = "idt_name";
				super.element_name = "JsFilterMap";
				
				super.hotAttrContainer = new HotAttrContainer();
				super.hotAttrContainer.addNewAttr("idt_name", "DEFAULT", strValChecker);
				// map_pattern defaults to "*" and filter_name to the empty string.
				super.hotAttrContainer.addNewAttr("map_pattern", "*", strValChecker);
				super.hotAttrContainer.addNewAttr("filter_name", "", strValChecker);	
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
	protected void processAfterUpdateChildNodes() throws ConfigException {
		// Rebuilt on the first pass, or when map_pattern, filter_name, a priority or
		// fg_hanging_token_part_of_path_info changes.
		if (loadingMapInfoImpl == null ||
				hotAttrContainer.hasAttrChange("map_pattern") ||
				hotAttrContainer.hasAttrChange("filter_name") ||
				hotAttrContainer.hasAttrChange("priority") ||
				hotAttrContainer.hasAttrChange("sib_priority") ||
				hotAttrContainer.hasAttrChange("fg_delegate") ||
				hotAttrContainer.hasAttrChange("fg_hanging_token_part_of_path_info")) {
			String temp_idt_name, temp_map_pattern, 
					temp_idt_load_name;

			String temp_delegate_priority_str, 
					temp_usr_specified_priority_str, 
					temp_sib_priority_str;
			
			// Only the exact string "true" sets these flags; fg_delegate becomes delegate priority
			// "1", otherwise "0".
			boolean temp_fg_hanging_token_part_of_path_info = false;
			
			temp_idt_name = hotAttrContainer.getAttrValue("idt_name");
			temp_idt_load_name = hotAttrContainer.getAttrValue("filter_name");
			temp_map_pattern = hotAttrContainer.getAttrValue("map_pattern");
			
			temp_delegate_priority_str = "0";
			temp_usr_specified_priority_str = 
					hotAttrContainer.getAttrValue("priority"); 
			temp_sib_priority_str = hotAttrContainer.getAttrValue("sib_priority");
			
			if (hotAttrContainer.getAttrValue("fg_delegate").equals("true")) {
				temp_delegate_priority_str = "1";
			}
			
			if (hotAttrContainer.getAttrValue("fg_hanging_token_part_of_path_info").equals("true")) {
				temp_fg_hanging_token_part_of_path_info = true;
			}
			
			// Null on the first pass, which selects add below; otherwise it is kept for update and
			// for rollback.
			old_loadingMapInfoImpl = loadingMapInfoImpl;
			loadingMapInfoImpl = new LoadingMapInfoImpl(temp_idt_name, 
					temp_idt_load_name, temp_map_pattern,
					filePriorityCard, temp_delegate_priority_str, 
					temp_usr_specified_priority_str, hierarchy_priority_str, 
					temp_sib_priority_str, temp_fg_hanging_token_part_of_path_info);
			
			if (old_loadingMapInfoImpl != null) {
				iJsFilterMapInfoActionListener.updateJsFilterMapInfo(
						old_loadingMapInfoImpl, loadingMapInfoImpl);
			} else {
				iJsFilterMapInfoActionListener.addJsFilterMapInfo(loadingMapInfoImpl);
			}
		}
	}
	
	@Override
	protected void processCommitConfig() {
		// Without the old info, a later rollback sends nothing to the listener.
		old_loadingMapInfoImpl = null;
	}
	
	@Override
	protected void processRollbackConfig() {
		if (old_loadingMapInfoImpl != null) {
			// Tells the listener to swap the new info for the old one before the fields are
			// restored.
			iJsFilterMapInfoActionListener.updateJsFilterMapInfo(
					loadingMapInfoImpl, old_loadingMapInfoImpl);
			loadingMapInfoImpl = old_loadingMapInfoImpl;
			old_loadingMapInfoImpl = null;
		}
	}
	
	@Override
	protected void processDestroy() {
		// If no info was ever built, the listener is passed null.
		iJsFilterMapInfoActionListener.removeJsFilterMapInfo(loadingMapInfoImpl);
	}

}
