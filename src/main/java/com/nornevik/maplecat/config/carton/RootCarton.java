package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.config.IHotConfigurableObj;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.config.ConfigException;

import org.w3c.dom.Node;

/**
 * Carton for the motor.xml document node. Its only element child is Motor. The document is the
 * top of the hierarchy: without a parent_hierarchy_priority in the context its own level is "0".
 */
public class RootCarton extends ACartonBase {
	private AttrContext initAttrContext = null;
	private String hierarchy_priority_str = "0";
	private boolean fg_class_inited = false;

	public RootCarton() {
	}

	public void init(AttrContext p_initAttrContext) {
		synchronized (this) {
			if (!fg_class_inited) {
				initAttrContext = p_initAttrContext;
				String parent_hierarchy_priority_str = (String)p_initAttrContext.getAttr("parent_hierarchy_priority");
				if (parent_hierarchy_priority_str != null) {
					hierarchy_priority_str = String.valueOf(Integer.parseInt(parent_hierarchy_priority_str) + 1);
				}
				// Matches the DOM document node name, so this carton is updated with the whole
				// document.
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

	/**
	 * Text, comment, DOCTYPE and processing-instruction nodes produce null; among elements only
	 * Motor is accepted, and anything else throws.
	 */
	protected IHotConfigurableObj createNewHotConfigObj(Node newNode) throws ConfigException {
		IHotConfigurableObj ret_hotConfigurable = null;

		if (newNode.getNodeType() == Node.ELEMENT_NODE) {
			if (newNode.getNodeName().equals("Motor")) {
				AttrContext temp_initAttrContext = initAttrContext.createCopy();
				temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
				ret_hotConfigurable = new MotorCarton();
				ret_hotConfigurable.init(temp_initAttrContext);
				ret_hotConfigurable.beginConfig();
				ret_hotConfigurable.updateConfig(newNode);
			} else {
				throw new ConfigException("Unexpected Node: " + newNode.getNodeName());
			}
		}

		return ret_hotConfigurable;
	}

	protected void processDestroy() {
	}
}
