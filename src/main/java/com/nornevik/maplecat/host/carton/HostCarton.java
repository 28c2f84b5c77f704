/*
 * Configures one Host element: init takes the parent's attribute context once, and
 * createNewHotConfigObj then turns each child XML node into a configured child carton. Every child
 * gets its own copy of that context, with the hierarchy priority raised by one and the host
 * context core (or this carton) stored under the listener key that child type is given. Each child
 * goes through init, beginConfig and updateConfig in that order before it is returned. Init string
 * attributes reported back through attrChanged and attrRemoved are passed on to the host context
 * core.
 */
package com.nornevik.maplecat.host.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.config.IHotConfigurableObj;
import com.nornevik.maplecat.config.carton.ContentTypeMapCarton;
import com.nornevik.maplecat.config.carton.FilterCarton;
import com.nornevik.maplecat.config.carton.FilterMapCarton;
import com.nornevik.maplecat.config.carton.InitStrAttrCarton;
import com.nornevik.maplecat.config.carton.JsFilterCarton;
import com.nornevik.maplecat.config.carton.JsFilterMapCarton;
import com.nornevik.maplecat.config.carton.JsFilterMapperCarton;
import com.nornevik.maplecat.config.carton.TagManagerCarton;
import com.nornevik.maplecat.host.HostContextCore;
import com.nornevik.maplecat.logger.AppLogger;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.IStrAttrActionListener;
import jp.nihonsoft.util.config.ConfigException;

import org.w3c.dom.Node;

public class HostCarton extends AHostCarton implements IStrAttrActionListener {
	/**
	 * Kept so each child node can start from a copy of it; it is null until init runs, so children
	 * can only be created after init.
	 */
	private AttrContext initAttrContext = null;
	/**
	 * This carton's priority as a decimal string, handed to every child as its
	 * parent_hierarchy_priority.
	 */
	private String hierarchy_priority_str = "";
	
	private HostContextCore hostContextCore = null;
	
	/**
	 * Makes init take effect once: only the first call, made under this object's lock, sets the
	 * fields, and later calls leave them unchanged.
	 */
	private boolean fg_class_inited = false;

	public HostCarton() {
	}

	@Override
	public void init(AttrContext p_initAttrContext) {
		// should avoid duplicate execution of this method
		synchronized(this) {
			if(!fg_class_inited) {
				initAttrContext = p_initAttrContext;

		    	// One level below the parent: a parent_hierarchy_priority of "2" gives "3". A
		    	// missing or non-numeric value makes parseInt throw NumberFormatException.
		    	hierarchy_priority_str = 
		    			(Integer.parseInt((String)p_initAttrContext.getAttr("parent_hierarchy_priority")) + 1)
		    			+ "";
		    	// Passed to most children as their listener, and returned by getHostContextCore,
		    	// which getContext uses.
		    	hostContextCore = (HostContextCore)p_initAttrContext.getAttr("hostContextCore");
		    	super.element_name = "Host";
		    	super.hotAttrContainer = new HotAttrContainer();
		    	super.hotConfigObjContainer = new HotConfigObjContainer();
				
				fg_class_inited = true;
			}
		}
	}

	@Override
	public HostContextCore getHostContextCore() {
		// Null until init has run.
		return hostContextCore;
	}
	
	@Override
	protected void processBeforeUpdateChildNodes() throws ConfigException {
		try {
			// Any failure while logging is rethrown as ConfigException, the only checked exception
			// this hook declares.
			AppLogger.out.printlnDebug("Updating HostCarton...");
		} catch(Exception e) {
			throw new ConfigException(e);			
		}
	}
	
	@Override
	protected void processAfterUpdateChildNodes() throws ConfigException {
    	try {
    		AppLogger.out.printlnDebug("End HostCarton update.");
			} catch (Exception e) {
				// The message names the failing host by its idt_host_name attribute.
				throw new ConfigException("Creation of HostCarton - "
						+hotAttrContainer.getAttrValue("idt_host_name") +" failed: "
						+e.getMessage(), e);
			}
	}
	
	@Override
	protected IHotConfigurableObj createNewHotConfigObj(Node newNode) throws ConfigException {
		String new_node_name = newNode.getNodeName();
		IHotConfigurableObj ret_hotConfigurable = null;
		
		// Text and comment nodes fall through with the result still null, so no child object is
		// returned for them.
		if (new_node_name.equals("#text") || new_node_name.equals("#comment")) {
			//ignore
			
		} else if (new_node_name.equals("Weppli")) {
			// A copy, so the keys set below reach only this child and never the host's own context
			// or its sibling children.
			AttrContext temp_initAttrContext = initAttrContext.createCopy();

			temp_initAttrContext.setAttr("hostCarton", this);
			// The child's copy drops motorContextCore, as in every branch except JsFilterMapper
			// and InitStrAttr.
			temp_initAttrContext.removeAttr("motorContextCore");			
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
			
    		// The child is given its context through init before beginConfig and updateConfig run
    		// on the node.
    		ret_hotConfigurable = new HostConfigWeppliCarton();
    		ret_hotConfigurable.init(temp_initAttrContext);
    		ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		} else if (new_node_name.equals("Filter")) {
			AttrContext temp_initAttrContext = initAttrContext.createCopy();

			temp_initAttrContext.setAttr("iFilterInfoActionListener", hostContextCore);
			temp_initAttrContext.removeAttr("motorContextCore");			
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
			
    		ret_hotConfigurable = new FilterCarton();
    		ret_hotConfigurable.init(temp_initAttrContext);
    		ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		} else if (new_node_name.equals("FilterMap")) {
			AttrContext temp_initAttrContext = initAttrContext.createCopy();

			temp_initAttrContext.setAttr("iFilterMapInfoActionListener", hostContextCore);
			temp_initAttrContext.removeAttr("motorContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
			
    		ret_hotConfigurable = new FilterMapCarton();
    		ret_hotConfigurable.init(temp_initAttrContext);
    		ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		} else if (new_node_name.equals("JsFilterMapper")) {
			AttrContext temp_initAttrContext = initAttrContext.createCopy();

			// JsFilterMapper gets the host context core as both its filter and filter map
			// listener, and keeps motorContextCore in its context.
			temp_initAttrContext.setAttr("iJsFilterInfoActionListener", hostContextCore);
			temp_initAttrContext.setAttr("iJsFilterMapInfoActionListener", hostContextCore);
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
			
    		ret_hotConfigurable = new JsFilterMapperCarton();
    		ret_hotConfigurable.init(temp_initAttrContext);
    		ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		} else if (new_node_name.equals("JsFilter")) {
    		AttrContext temp_initAttrContext = initAttrContext.createCopy();

    		temp_initAttrContext.setAttr("iJsFilterInfoActionListener", hostContextCore);
			temp_initAttrContext.removeAttr("motorContextCore");			
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
			
    		ret_hotConfigurable = new JsFilterCarton();
    		ret_hotConfigurable.init(temp_initAttrContext);
    		ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		} else if (new_node_name.equals("JsFilterMap")) {
			AttrContext temp_initAttrContext = initAttrContext.createCopy();

			temp_initAttrContext.setAttr("iJsFilterMapInfoActionListener", hostContextCore);
			temp_initAttrContext.removeAttr("motorContextCore");			
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
			
    		ret_hotConfigurable = new JsFilterMapCarton();
    		ret_hotConfigurable.init(temp_initAttrContext);
    		ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		} else if (new_node_name.equals("ContentTypeMap")) {
			AttrContext temp_initAttrContext = initAttrContext.createCopy();

			temp_initAttrContext.setAttr("iContentTypeMapInfoActionListener", hostContextCore);
			temp_initAttrContext.removeAttr("motorContextCore");			
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
			
    		ret_hotConfigurable = new ContentTypeMapCarton();
    		ret_hotConfigurable.init(temp_initAttrContext);
    		ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		} else if (new_node_name.equals("TagManager")) {
			AttrContext temp_initAttrContext = initAttrContext.createCopy();

			temp_initAttrContext.setAttr("iTagManagerInfoActionListener", hostContextCore);
			temp_initAttrContext.removeAttr("motorContextCore");			
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
			
    		ret_hotConfigurable = new TagManagerCarton();
    		ret_hotConfigurable.init(temp_initAttrContext);
    		ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		} else if (new_node_name.equals("InitStrAttr")) {
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
			// This carton is the listener here, so the child's attribute changes come back through
			// attrChanged and attrRemoved.
			temp_initAttrContext.setAttr("iStrAttrActionListener", this);
			
    		ret_hotConfigurable = new InitStrAttrCarton();
    		ret_hotConfigurable.init(temp_initAttrContext);
    		ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		} else {
			// Any other element name is rejected with a ConfigException naming that node.
			throw new ConfigException("Unexpected Node: " + newNode.getNodeName());
		}

		return ret_hotConfigurable;
	}	

	@Override
	protected void processDestroy() {
	}
	
	@Override
	public void attrChanged(String key, String value) {
		// Passes the key and value from an InitStrAttr child straight to the host context core,
		// which must have been set by init.
		hostContextCore.setInitAttr(key, value);
	}
	
	@Override
	public void attrRemoved(String key) {
		// Removal is forwarded the same way, by key only.
		hostContextCore.removeInitAttr(key);
	}	
}
