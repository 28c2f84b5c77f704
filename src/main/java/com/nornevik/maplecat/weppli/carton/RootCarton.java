/*
 * Handles the document root of a configuration tree: it accepts only a Weppli element as a child
 * and builds a WeppliCarton for it, skipping text and comment nodes. init must run before
 * createNewHotConfigObj, because it stores the attribute context that each child context is copied
 * from and computes the child's hierarchy priority as the parent's plus one. The before-update,
 * after-update and destroy hooks do nothing here.
 */
package com.nornevik.maplecat.weppli.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.config.IHotConfigurableObj;
import com.nornevik.maplecat.config.carton.ACartonBase;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.config.ConfigException;

import org.w3c.dom.Node;

/**
 * MCat Configuration Carton.<br>
 * <br>
 * This carton is specialized in document nodes.
 */
public class RootCarton extends ACartonBase {
	/**
	 * Context given to init; createNewHotConfigObj copies it for the Weppli child, so it must be
	 * set first.
	 */
	private AttrContext initAttrContext = null;
	/**
	 * This carton's own priority as a decimal string, handed to the child as its
	 * parent_hierarchy_priority.
	 */
	private String hierarchy_priority_str = "";
	private boolean fg_class_inited = false;

	public RootCarton() {
	}

	public void init(AttrContext p_initAttrContext) {
		synchronized (this) {
			// Only the first call takes effect, and holding the lock makes this check-and-set
			// atomic across threads.
			if (!fg_class_inited) {
				initAttrContext = p_initAttrContext;
				// Example: a parent priority of "0" gives "1"; a null or non-numeric value makes
				// parseInt throw NumberFormatException.
				hierarchy_priority_str = String
						.valueOf(Integer
								.parseInt((String) p_initAttrContext.getAttr("parent_hierarchy_priority")) + 1);
				// The DOM reports a document node's name as "#document".
				this.element_name = "#document";
				this.hotAttrContainer = new HotAttrContainer();
				this.hotConfigObjContainer = new HotConfigObjContainer();
				fg_class_inited = true;
			}
		}
	}

	protected void processBeforeUpdateChildNodes() throws ConfigException {
	}

	protected void processAfterUpdateChildNodes() throws ConfigException {
	}

	protected IHotConfigurableObj createNewHotConfigObj(Node newNode) throws ConfigException {
		String new_node_name = newNode.getNodeName();
		IHotConfigurableObj ret_hotConfigurable = null;

		if (!new_node_name.equals("#text") && !new_node_name.equals("#comment")) {
			if (new_node_name.equals("Weppli")) {
				// The child starts from a copy of the init context with this carton's priority,
				// then runs begin, update and commit before it is returned; unlike the children
				// that WeppliCarton builds, this one is committed here.
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				ret_hotConfigurable = new WeppliCarton();
				ret_hotConfigurable.init(temp_initAttrContext);
				ret_hotConfigurable.beginConfig();
				ret_hotConfigurable.updateConfig(newNode);
				ret_hotConfigurable.commitConfig();
			} else {
				// Any element other than Weppli at the root level aborts configuration.
				throw new ConfigException("Unexpected Node: " + newNode.getNodeName());
			}
		}

		// Null for text and comment nodes, so whitespace and comments produce no child.
		return ret_hotConfigurable;
	}

	protected void processDestroy() {
	}
}
