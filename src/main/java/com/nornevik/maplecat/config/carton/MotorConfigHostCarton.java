/*
 * Binds one Host element of the configuration tree to a HostContextCore, creating that core on the
 * first update and copying every host attribute onto it on each update. init stores the shared
 * objects from the parent's init context and registers the host attributes with their defaults.
 * processBeforeUpdateChildNodes applies the attribute values, then either fully reloads or
 * refreshes the core's repositories and class loader, and queues the core. createNewHotConfigObj
 * builds one child carton per child element, each with a copied context pointing at this host's
 * core and a priority one level deeper. InitStrAttr children report attribute changes back through
 * attrChanged and attrRemoved, which forward them to the core.
 */
package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.config.IHotConfigurableObj;
import com.nornevik.maplecat.core.MotorContextCore;
import com.nornevik.maplecat.host.HostContextCore;
import com.nornevik.maplecat.host.carton.AHostCarton;
import com.nornevik.maplecat.logger.AppLogger;
import com.nornevik.maplecat.logger.carton.AccessLoggerCarton;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.IStrAttrActionListener;
import jp.nihonsoft.util.UniqueObjQueue;
import jp.nihonsoft.util.config.ConfigException;

import org.w3c.dom.Node;

/**
 * Acts as the listener for InitStrAttr children, so their init attributes end up on the host core
 * rather than on this carton.
 */
public class MotorConfigHostCarton extends AHostCarton implements IStrAttrActionListener {
	
	/**
	 * Template context from the parent; every child and the host core get a copy of it, so
	 * additions made for one child never leak into the others.
	 */
	private AttrContext initAttrContext = null;
	/**
	 * Parent priority plus one, kept as a string for the children's contexts; a parent value of
	 * "2" gives "3".
	 */
	private String hierarchy_priority_str = "";
	/**
	 * Null until the first processBeforeUpdateChildNodes run; children that receive it as a
	 * listener need that run to have happened first.
	 */
	private HostContextCore hostContextCore = null;
	/**
	 * Receives the host core after each update so other code can apply the new configuration.
	 */
	private UniqueObjQueue updateHostContextConfigQueue = null;
	private MotorCarton motorCarton = null;
	
	/**
	 * Guards init so only the first call takes effect; later calls keep the first context.
	 */
	private boolean fg_class_inited = false;
	
	
	@Override
	public void init(AttrContext p_initAttrContext) {
		synchronized(this){
			if (fg_class_inited == false) {
				this.initAttrContext = p_initAttrContext;
				this.motorCarton = (MotorCarton)p_initAttrContext.getAttr("motorCarton");
				this.updateHostContextConfigQueue = (UniqueObjQueue)p_initAttrContext.getAttr("updateHostContextConfigQueue");
				// parent_hierarchy_priority must be a decimal integer string; a missing or
				// non-numeric value makes parseInt throw NumberFormatException and leaves the
				// carton uninitialised.
				int parent_intPriority = Integer.parseInt((String)p_initAttrContext.getAttr("parent_hierarchy_priority"));
				this.hierarchy_priority_str = (new StringBuilder()).append(parent_intPriority + 1).toString();
				
				
				// idt_hostname is the attribute that identifies this host among its siblings, and
				// element_name ties the carton to Host elements.
				this.idt_attr_name = "idt_hostname";
				this.element_name = "Host";
				
				hotAttrContainer = new HotAttrContainer();
				
				// Each attribute gets a default and a checker; boolean flags are stored as the
				// strings "true"/"false" and compared as strings later.
				hotAttrContainer.addNewAttr("idt_hostname","DEFAULT_HOST",strValChecker);
				hotAttrContainer.addNewAttr("base_path","DEFAULT/",strValChecker);
				hotAttrContainer.addNewAttr("fg_allow_linking","false",boolValChecker);
				hotAttrContainer.addNewAttr("fg_disallow_view_src","false",boolValChecker);
				hotAttrContainer.addNewAttr("fg_allow_motor_context_access","false",boolValChecker);
				
				
				hotAttrContainer.addNewAttr("binf_path", "HOST_BINF/", strValChecker);
				hotAttrContainer.addNewAttr("fg_allow_binf_conf","false",boolValChecker);
				hotAttrContainer.addNewAttr("fg_allow_binf_class_loading","false",boolValChecker);
				// These four paths default to the empty string when the element omits them.
				hotAttrContainer.addNewAttr("binf_context_conf_path","",strValChecker); 
				hotAttrContainer.addNewAttr("binf_context_jstag_path","",strValChecker);
				hotAttrContainer.addNewAttr("binf_repository_class_path","",strValChecker);
				hotAttrContainer.addNewAttr("binf_repository_lib_path","",strValChecker);
				
				
				this.hotConfigObjContainer = new HotConfigObjContainer();
				


				fg_class_inited = true;
			}
		}
	}
	
	@Override
	public HostContextCore getHostContextCore(){
		return this.hostContextCore;
	}
	

	
	@Override
	protected void processBeforeUpdateChildNodes() throws ConfigException {
		try{
			
			AppLogger.out.printlnDebug("Updating MotorConfigHostCarton...");
			
			
			String base_path = hotAttrContainer.getAttrValue("base_path");
			String fg_allow_linking = hotAttrContainer.getAttrValue("fg_allow_linking");
			String fg_disallow_view_src = hotAttrContainer.getAttrValue("fg_disallow_view_src");
			String fg_allow_motor_context_access = hotAttrContainer.getAttrValue("fg_allow_motor_context_access");
			
			
			
			// Previous flag values are read before the setters run, so the reload decision below
			// can detect a change.
			boolean fg_prev_allow_linking = false;
			boolean fg_prev_allow_binf_class_loading;
			boolean fg_host_context_created = false;
			
			String binf_path = hotAttrContainer.getAttrValue("binf_path");
			
			String binf_context_conf_path = hotAttrContainer.getAttrValue("binf_context_conf_path");
			String binf_context_jstag_path = hotAttrContainer.getAttrValue("binf_context_jstag_path");
			String binf_repository_class_path = hotAttrContainer.getAttrValue("binf_repository_class_path");
			String binf_repository_lib_path = hotAttrContainer.getAttrValue("binf_repository_lib_path");
	
			String fg_allow_binf_conf =  hotAttrContainer.getAttrValue("fg_allow_binf_conf");
			String fg_allow_binf_class_loading = hotAttrContainer.getAttrValue("fg_allow_binf_class_loading");
			
			
			// Only the first update creates the core, and the hostname is set only then; a later
			// change to idt_hostname does not reach the existing core.
			if (this.hostContextCore == null){
				MotorContextCore motorContextCore = this.motorCarton.getMotorContextCore();
				
				String idt_hostname = hotAttrContainer.getAttrValue("idt_hostname");
				// A copy, so adding motorContextCore and hostname does not alter the template that
				// children are later built from.
				AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
				temp_initAttrContext.setAttr("motorContextCore", motorContextCore);
				temp_initAttrContext.setAttr("hostname", idt_hostname);
				this.hostContextCore = new HostContextCore();
				hostContextCore.init(temp_initAttrContext);
				fg_host_context_created = true;
			}
			
			

			this.hostContextCore.setBase_path(base_path);
			

			AppLogger.out.printlnDebug("fg_allow_linking: " + fg_allow_linking);
			fg_prev_allow_linking = hostContextCore.getAllow_linking();
			// Only the exact lowercase string "true" enables a flag; any other value, such as
			// "TRUE", sets it to false.
			if (fg_allow_linking.equals("true")) {
				this.hostContextCore.setAllow_linking(true);
			}else{
				this.hostContextCore.setAllow_linking(false);
			}
			
			if (fg_disallow_view_src.equals("true")) {
				this.hostContextCore.setDisallow_view_src(true);
			}else{
				this.hostContextCore.setDisallow_view_src(false);
			}
			
			
			AppLogger.out.printlnDebug("getAllow_linking(): " + this.hostContextCore.getAllow_linking());
			
			
			if (fg_allow_motor_context_access.equals("true")) {
				this.hostContextCore.setMotorContextAccessAllowed(true);
			}else{
				this.hostContextCore.setMotorContextAccessAllowed(false);
			}
			
			
			this.hostContextCore.setBinf_path(binf_path);
			this.hostContextCore.setBinf_context_conf_path(binf_context_conf_path);
			this.hostContextCore.setBinf_context_jstag_path(binf_context_jstag_path);
			this.hostContextCore.setBinf_repository_class_path(binf_repository_class_path);
			this.hostContextCore.setBinf_repository_lib_path(binf_repository_lib_path);

			
			if (fg_allow_binf_conf.equals("true")) {
				this.hostContextCore.setAllow_binf_conf(true);
			}else{
				this.hostContextCore.setAllow_binf_conf(false);
			}
			
			// Captured before the setter for the same reason as fg_prev_allow_linking.
			fg_prev_allow_binf_class_loading = hostContextCore.getAllow_binf_class_loading();
			if (fg_allow_binf_class_loading.equals("true")) {
				this.hostContextCore.setAllow_binf_class_loading(true);
			}else{
				this.hostContextCore.setAllow_binf_class_loading(false);
			}
			

			
			// Runs after base_path and all binf paths are set, so the rebuilt context path
			// reflects this update's values.
			this.hostContextCore.rebuildContextPath();
			
			// Example: a brand-new core, or fg_allow_linking going from false to true, takes the
			// full reload; an update that only changes base_path takes the refresh branch.
			if ((fg_host_context_created == true) || 
					fg_prev_allow_linking != hostContextCore.getAllow_linking() || 
					fg_prev_allow_binf_class_loading != hostContextCore.getAllow_binf_class_loading()) {
				// new context or changed linking/class loading flags: full reload
				this.hostContextCore.reloadContextRepositoriesAndClassLoader();
			}else{
				this.hostContextCore.refreshContextRepositoriesAndClassLoader();
			}
			
			// Queued only after the reload or refresh, so consumers see a fully updated core.
			this.updateHostContextConfigQueue.put(this.hostContextCore);
			
		}catch(Exception e){
			// Any failure, including a setter or the reload throwing, is wrapped so the caller
			// sees a single ConfigException type.
			throw new ConfigException(e);
		}
	}

	@Override
	protected void processAfterUpdateChildNodes() throws ConfigException {
		try{
			AppLogger.out.printlnDebug("End MotorConfigHostCarton update.");
			
		}catch(Exception e){
			throw new ConfigException(e);
		}
	}

	@Override
	protected IHotConfigurableObj createNewHotConfigObj(Node newNode)
			throws ConfigException {
		// Stays null for text and comment nodes, so whitespace and XML comments under Host produce
		// no child object.
		IHotConfigurableObj ret_hotConfigurable = null;
		String new_node_name = newNode.getNodeName();
		if(new_node_name.equals("#text")
			||new_node_name.equals("#comment")
			){
			// text and comment nodes produce no config object
		}else if(new_node_name.equals("Weppli")){
			
			// Every branch follows the same steps: copy the template, add this host's listener and
			// the deeper priority, then init, beginConfig and updateConfig the new carton in that
			// order.
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			// Weppli children get this carton itself rather than the core, so they can reach the
			// core through getHostContextCore.
			temp_initAttrContext.setAttr("hostCarton", this);
			temp_initAttrContext.removeAttr("motorContextCore");		
			temp_initAttrContext.setAttr("parent_hierarchy_priority", this.hierarchy_priority_str);
			
			ret_hotConfigurable = new MotorConfigWeppliCarton();
			ret_hotConfigurable.init(temp_initAttrContext);

			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);

		}else if(new_node_name.equals("Filter")){
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			// The host core is the listener that receives filter definitions from the child
			// carton.
			temp_initAttrContext.setAttr("iFilterInfoActionListener", this.hostContextCore);
			temp_initAttrContext.removeAttr("motorContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", this.hierarchy_priority_str);
			
			ret_hotConfigurable = new FilterCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}else if(new_node_name.equals("FilterMap")){
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iFilterMapInfoActionListener", this.hostContextCore);
			temp_initAttrContext.removeAttr("motorContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", this.hierarchy_priority_str);
			
			ret_hotConfigurable = new FilterMapCarton();
			ret_hotConfigurable.init(temp_initAttrContext);					
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);	
		}else if(new_node_name.equals("JsFilterMapper")){
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iJsFilterInfoActionListener", this.hostContextCore);
			// A JsFilterMapper registers both JS filters and their mappings, so the core is passed
			// under both listener keys.
			temp_initAttrContext.setAttr("iJsFilterMapInfoActionListener", this.hostContextCore);
			temp_initAttrContext.setAttr("parent_hierarchy_priority", this.hierarchy_priority_str);
			
			ret_hotConfigurable = new JsFilterMapperCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
			
		}else if(new_node_name.equals("JsFilter")){
			
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iJsFilterInfoActionListener", this.hostContextCore);
			temp_initAttrContext.removeAttr("motorContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", this.hierarchy_priority_str);
			
			ret_hotConfigurable = new JsFilterCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);

		}else if(new_node_name.equals("JsFilterMap")){
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iJsFilterMapInfoActionListener", this.hostContextCore);
			temp_initAttrContext.removeAttr("motorContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", this.hierarchy_priority_str);
			
			ret_hotConfigurable = new JsFilterMapCarton();
			ret_hotConfigurable.init(temp_initAttrContext);					
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);	
			
		}else if(new_node_name.equals("ContentTypeMap")){
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iContentTypeMapInfoActionListener", this.hostContextCore);
			temp_initAttrContext.removeAttr("motorContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", this.hierarchy_priority_str);
			
			ret_hotConfigurable = new ContentTypeMapCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
			
		
		}else if(new_node_name.equals("TagManager")){
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iTagManagerInfoActionListener", this.hostContextCore);
			temp_initAttrContext.removeAttr("motorContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", this.hierarchy_priority_str);
			
			ret_hotConfigurable = new TagManagerCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		
		}else if(new_node_name.equals("HostAlias")){
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			// HostAlias receives the core directly instead of as a listener interface.
			temp_initAttrContext.setAttr("hostContextCore", this.hostContextCore);
			temp_initAttrContext.removeAttr("motorContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", this.hierarchy_priority_str);
			
			ret_hotConfigurable = new HostAliasCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);


		}else if(new_node_name.equals("AccessLogger")){
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			// AccessLogger registers through the same filter and filter-map listeners as Filter
			// and FilterMap children.
			temp_initAttrContext.setAttr("iFilterInfoActionListener", this.hostContextCore);
			temp_initAttrContext.setAttr("iFilterMapInfoActionListener", this.hostContextCore);
			temp_initAttrContext.removeAttr("motorContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", this.hierarchy_priority_str);
			
			ret_hotConfigurable = new AccessLoggerCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);	
		}else if(new_node_name.equals("InitStrAttr")){
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("parent_hierarchy_priority", this.hierarchy_priority_str);
			// Registering this carton routes the child's attribute callbacks through attrChanged
			// and attrRemoved to the core.
			temp_initAttrContext.setAttr("iStrAttrActionListener", this);
			ret_hotConfigurable = new InitStrAttrCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}else{
			
			// Any element name not listed above fails the whole Host update instead of being
			// skipped.
			throw new ConfigException("Unexpected Node: " + newNode.getNodeName());
		}
		return ret_hotConfigurable;
	}

	@Override
	protected void processDestroy() {
		// Expects at least one update to have created the core; before that hostContextCore is
		// still null.
		this.hostContextCore.destroy();
	}

	@Override
	public void attrChanged(String key, String value) {
		// Called by InitStrAttr children; the core must already exist, which holds once
		// processBeforeUpdateChildNodes has run.
		this.hostContextCore.setInitAttr(key, value);
	}

	@Override
	public void attrRemoved(String key) {
		// Removal is forwarded in the same way, so a deleted InitStrAttr entry disappears from the
		// core's init attributes.
		this.hostContextCore.removeInitAttr(key);
	}

}
