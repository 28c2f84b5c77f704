/*
 * Configures one Weppli element: each child element is turned into the matching carton, with the
 * WeppliContextCore registered as that carton's listener. init, which must come first, reads the
 * core and the parent's priority from the attribute context. createNewHotConfigObj then gives each
 * child a copied context that holds the core under the listener key or keys that child type reads,
 * plus a priority one level deeper. InitStrAttr children report back to this carton instead, and
 * it forwards each attribute change or removal to the core's init attributes.
 */
package com.nornevik.maplecat.weppli.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.config.IHotConfigurableObj;
import com.nornevik.maplecat.config.carton.ContentTypeMapCarton;
import com.nornevik.maplecat.config.carton.FilterCarton;
import com.nornevik.maplecat.config.carton.FilterMapCarton;
import com.nornevik.maplecat.config.carton.FwdMapperCarton;
import com.nornevik.maplecat.config.carton.InitStrAttrCarton;
import com.nornevik.maplecat.config.carton.JsFilterCarton;
import com.nornevik.maplecat.config.carton.JsFilterMapCarton;
import com.nornevik.maplecat.config.carton.JsFilterMapperCarton;
import com.nornevik.maplecat.config.carton.JsletMapperCarton;
import com.nornevik.maplecat.config.carton.NCronCarton;
import com.nornevik.maplecat.config.carton.PageletCarton;
import com.nornevik.maplecat.config.carton.PageletMapCarton;
import com.nornevik.maplecat.config.carton.TagManagerCarton;
import com.nornevik.maplecat.config.carton.WebletCarton;
import com.nornevik.maplecat.config.carton.WebletMapCarton;
import com.nornevik.maplecat.logger.AppLogger;
import com.nornevik.maplecat.weppli.WeppliContextCore;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.IStrAttrActionListener;
import jp.nihonsoft.util.config.ConfigException;

import org.w3c.dom.Node;

/**
 * Weppli Carton.<br/>
 * <br/>
 * This carton is specialized in Weppli (config: Weppli) nodes.
 */
public class WeppliCarton extends AWeppliCarton implements IStrAttrActionListener {
	/**
	 * Context given to init; every child context begins as a copy of it.
	 */
	private AttrContext initAttrContext = null;
	/**
	 * This carton's level, parent priority plus one, passed to every child as its
	 * parent_hierarchy_priority.
	 */
	private String hierarchy_priority_str = "";
	/**
	 * Core that the children are wired to and that receives init attributes; null until init has
	 * run.
	 */
	private WeppliContextCore weppliContextCore = null;
	/**
	 * Guards init so that only the first call sets the fields.
	 */
	private boolean fg_class_inited = false;

	public WeppliCarton() {
	}

	public void init(AttrContext p_initAttrContext) {
		synchronized (this) {
			if (!fg_class_inited) {
				initAttrContext = p_initAttrContext;
				// Traced from RootCarton: the root is initialised with "0" and so holds "1", this
				// carton receives "1" and holds "2", and each of its children receives "2".
				hierarchy_priority_str = String
						.valueOf(Integer
								.parseInt((String) p_initAttrContext.getAttr("parent_hierarchy_priority")) + 1);
				// Both the child wiring in createNewHotConfigObj and the two listener methods use
				// this core.
				weppliContextCore = (WeppliContextCore) p_initAttrContext.getAttr("weppliContextCore");
				// These fields belong to ACartonBase and are set once, together with fresh
				// attribute and child-object containers.
				super.element_name = "Weppli";
				super.hotAttrContainer = new HotAttrContainer();
				super.hotConfigObjContainer = new HotConfigObjContainer();
				fg_class_inited = true;
			}
		}
	}

	public WeppliContextCore getWeppliContextCore() {
		return weppliContextCore;
	}

	/**
	 * Both update hooks only log, and any exception from the logger is rethrown as a
	 * ConfigException so configuration stops.
	 */
	protected void processBeforeUpdateChildNodes() throws ConfigException {
		try {
			AppLogger.out.printlnDebug("Updating WeppliCarton...");
		} catch (Exception e) {
			throw new ConfigException(e);
		}
	}

	protected void processAfterUpdateChildNodes() throws ConfigException {
		try {
			AppLogger.out.printlnDebug("End WeppliCarton update.");
		} catch (Exception e) {
			// The message names this Weppli by its idt_web_context_path attribute so the failing
			// one can be found.
			throw new ConfigException(
					"Creation of WeppliCarton - " + hotAttrContainer.getAttrValue("idt_web_context_path") + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Dispatches on the element name. Each branch copies the init context, sets the listener
	 * entries, and in most branches removes hostContextCore from the copy. The child is begun and
	 * updated here but, unlike in RootCarton, not committed.
	 */
	protected IHotConfigurableObj createNewHotConfigObj(Node newNode) throws ConfigException {
		String new_node_name = newNode.getNodeName();
		IHotConfigurableObj ret_hotConfigurable = null;
		if (!new_node_name.equals("#text") && !new_node_name.equals("#comment")) {
			// The core is registered as the filter-info listener before init, so the FilterCarton
			// sees it from the start.
			if (new_node_name.equals("Filter")) {
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("iFilterInfoActionListener", weppliContextCore);
				temp_initAttrContext.removeAttr("hostContextCore");
				temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				ret_hotConfigurable = new FilterCarton();
				ret_hotConfigurable.init(temp_initAttrContext);
				ret_hotConfigurable.beginConfig();
				ret_hotConfigurable.updateConfig(newNode);
			} else if (new_node_name.equals("FilterMap")) {
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("iFilterMapInfoActionListener", weppliContextCore);
				temp_initAttrContext.removeAttr("hostContextCore");
				temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				ret_hotConfigurable = new FilterMapCarton();
				ret_hotConfigurable.init(temp_initAttrContext);
				ret_hotConfigurable.beginConfig();
				ret_hotConfigurable.updateConfig(newNode);
			} else if (new_node_name.equals("JsFilterMapper")) {
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("iJsFilterInfoActionListener", weppliContextCore);
				temp_initAttrContext.setAttr("iJsFilterMapInfoActionListener", weppliContextCore);
				temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				ret_hotConfigurable = new JsFilterMapperCarton();
				ret_hotConfigurable.init(temp_initAttrContext);
				ret_hotConfigurable.beginConfig();
				ret_hotConfigurable.updateConfig(newNode);
			} else if (new_node_name.equals("JsFilter")) {
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("iJsFilterInfoActionListener", weppliContextCore);
				temp_initAttrContext.removeAttr("hostContextCore");
				temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				ret_hotConfigurable = new JsFilterCarton();
				ret_hotConfigurable.init(temp_initAttrContext);
				ret_hotConfigurable.beginConfig();
				ret_hotConfigurable.updateConfig(newNode);
			} else if (new_node_name.equals("JsFilterMap")) {
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("iJsFilterMapInfoActionListener", weppliContextCore);
				temp_initAttrContext.removeAttr("hostContextCore");
				temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				ret_hotConfigurable = new JsFilterMapCarton();
				ret_hotConfigurable.init(temp_initAttrContext);
				ret_hotConfigurable.beginConfig();
				ret_hotConfigurable.updateConfig(newNode);
			} else if (new_node_name.equals("ContentTypeMap")) {
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("iContentTypeMapInfoActionListener", weppliContextCore);
				temp_initAttrContext.removeAttr("hostContextCore");
				temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				ret_hotConfigurable = new ContentTypeMapCarton();
				ret_hotConfigurable.init(temp_initAttrContext);
				ret_hotConfigurable.beginConfig();
				ret_hotConfigurable.updateConfig(newNode);
			} else if (new_node_name.equals("Weblet")) {
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("iWebletInfoActionListener", weppliContextCore);
				temp_initAttrContext.removeAttr("hostContextCore");
				temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				ret_hotConfigurable = new WebletCarton();
				ret_hotConfigurable.init(temp_initAttrContext);
				ret_hotConfigurable.beginConfig();
				ret_hotConfigurable.updateConfig(newNode);
			} else if (new_node_name.equals("WebletMap")) {
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("iWebletMapInfoActionListener", weppliContextCore);
				temp_initAttrContext.removeAttr("hostContextCore");
				temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				ret_hotConfigurable = new WebletMapCarton();
				ret_hotConfigurable.init(temp_initAttrContext);
				ret_hotConfigurable.beginConfig();
				ret_hotConfigurable.updateConfig(newNode);
			} else if (new_node_name.equals("JsletMapper")) {
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("iJsletInfoActionListener", weppliContextCore);
				temp_initAttrContext.setAttr("iJsletMapInfoActionListener", weppliContextCore);
				temp_initAttrContext.removeAttr("hostContextCore");
				temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				ret_hotConfigurable = new JsletMapperCarton();
				ret_hotConfigurable.init(temp_initAttrContext);
				ret_hotConfigurable.beginConfig();
				ret_hotConfigurable.updateConfig(newNode);
			} else if (new_node_name.equals("FwdMapper")) {
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("iWebletInfoActionListener", weppliContextCore);
				temp_initAttrContext.setAttr("iWebletMapInfoActionListener", weppliContextCore);
				temp_initAttrContext.removeAttr("hostContextCore");
				temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				ret_hotConfigurable = new FwdMapperCarton();
				ret_hotConfigurable.init(temp_initAttrContext);
				ret_hotConfigurable.beginConfig();
				ret_hotConfigurable.updateConfig(newNode);
			} else if (new_node_name.equals("Pagelet")) {
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("iPageletInfoActionListener", weppliContextCore);
				temp_initAttrContext.removeAttr("hostContextCore");
				temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				ret_hotConfigurable = new PageletCarton();
				ret_hotConfigurable.init(temp_initAttrContext);
				ret_hotConfigurable.beginConfig();
				ret_hotConfigurable.updateConfig(newNode);
			} else if (new_node_name.equals("PageletMap")) {
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("iPageletMapInfoActionListener", weppliContextCore);
				temp_initAttrContext.removeAttr("hostContextCore");
				temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				ret_hotConfigurable = new PageletMapCarton();
				ret_hotConfigurable.init(temp_initAttrContext);
				ret_hotConfigurable.beginConfig();
				ret_hotConfigurable.updateConfig(newNode);
			} else if (new_node_name.equals("NCron")) {
				// NCron receives the core itself under weppliContextCore rather than under a
				// listener key, and the entry is set again explicitly on the copy.
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("weppliContextCore", weppliContextCore);
				temp_initAttrContext.removeAttr("hostContextCore");
				temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				ret_hotConfigurable = new NCronCarton();
				ret_hotConfigurable.init(temp_initAttrContext);
				ret_hotConfigurable.beginConfig();
				ret_hotConfigurable.updateConfig(newNode);
			} else if (new_node_name.equals("TagManager")) {
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("iTagManagerInfoActionListener", weppliContextCore);
				temp_initAttrContext.removeAttr("hostContextCore");
				temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				ret_hotConfigurable = new TagManagerCarton();
				ret_hotConfigurable.init(temp_initAttrContext);
				ret_hotConfigurable.beginConfig();
				ret_hotConfigurable.updateConfig(newNode);
			} else if (new_node_name.equals("InitStrAttr")) {
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				// This carton, not the core, is the listener here, so InitStrAttr updates arrive
				// through attrChanged and attrRemoved; hostContextCore is also left in place.
				temp_initAttrContext.setAttr("iStrAttrActionListener", this);
				ret_hotConfigurable = new InitStrAttrCarton();
				ret_hotConfigurable.init(temp_initAttrContext);
				ret_hotConfigurable.beginConfig();
				ret_hotConfigurable.updateConfig(newNode);
			} else {
				// Any other element name aborts configuration of this Weppli.
				throw new ConfigException("Unexpected Node: " + newNode.getNodeName());
			}
		}

		// Null for text and comment nodes, so they add no child carton.
		return ret_hotConfigurable;
	}

	protected void processDestroy() {
	}

	//
	// ################## Implementation of Interface IStrAttrActionListener ##################
	//
	public void attrChanged(String key, String value) {
		// Each init string attribute that an InitStrAttr child sets or changes is copied straight
		// into the core's init attributes.
		weppliContextCore.setInitAttr(key, value);
	}

	/**
	 * A removal in an InitStrAttr child removes the same key from the core.
	 */
	public void attrRemoved(String key) {
		weppliContextCore.removeInitAttr(key);
	}
}
