/*
 * Configures one Weppli element under a host: it keeps a WeppliContextCore in step with the
 * element's attributes and builds cartons for its child elements. init stores the shared init
 * context and registers each attribute with its default and checker. processBeforeUpdateChildNodes
 * finds or creates the core, copies every attribute into it, reloads or refreshes its repositories
 * and class loader, and puts it on the update queue. createNewHotConfigObj reads
 * weppliContextCore, which only processBeforeUpdateChildNodes sets, so that method must run first.
 * Child InitStrAttr cartons report back through attrChanged and attrRemoved, which forward to the
 * core's init attributes.
 */
package com.nornevik.maplecat.host.carton;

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
import com.nornevik.maplecat.host.HostContextCore;
import com.nornevik.maplecat.logger.AppLogger;
import com.nornevik.maplecat.weppli.WeppliContextCore;
import com.nornevik.maplecat.weppli.carton.AWeppliCarton;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.IStrAttrActionListener;
import jp.nihonsoft.util.UniqueObjQueue;
import jp.nihonsoft.util.config.ConfigException;

import org.w3c.dom.Node;

public class HostConfigWeppliCarton extends AWeppliCarton
	implements IStrAttrActionListener
{
	//=====object variables=======================
	private AttrContext initAttrContext = null;
	/**
	 * Parent priority plus one, as a decimal string (parent "2" gives "3"); every child carton
	 * receives it as its own parent_hierarchy_priority.
	 */
	private String hierarchy_priority_str = "";
	/**
	 * Null until the first processBeforeUpdateChildNodes; later updates reuse this core without
	 * looking it up again, so idt_web_context_path is mapped only on that first update.
	 */
	private WeppliContextCore weppliContextCore = null;
	/**
	 * Taken from the init context; processBeforeUpdateChildNodes puts the core here at the end of
	 * each update that throws nothing.
	 */
	private UniqueObjQueue updateWeppliContextConfigQueue = null;
	
	/**
	 * Supplies the HostContextCore that the core is looked up in or attached to.
	 */
	private IHostCarton iHostCarton = null;

	/**
	 * Set once under the lock on this, so any later init call is ignored and keeps the first
	 * context.
	 */
	private boolean fg_class_inited = false;
	
	//=====object methods========================
	//----init----
	public void init(AttrContext initContext)
	{
		// The lock makes the check and set of fg_class_inited atomic, so two concurrent init calls
		// cannot both run the setup.
		synchronized(this)
		{
			if(fg_class_inited == false)
			{
				initAttrContext = initContext;
				
				// parent_hierarchy_priority must be present as a decimal String; a missing or
				// non-numeric value throws NumberFormatException, and a non-String value throws
				// ClassCastException.
				int parent_hierarchy_priority = Integer.parseInt((String)(initContext.getAttr("parent_hierarchy_priority")));
				hierarchy_priority_str = new Integer(parent_hierarchy_priority+1).toString();

				iHostCarton = (IHostCarton)(initContext.getAttr("hostCarton"));
				
				updateWeppliContextConfigQueue = (UniqueObjQueue)(initContext.getAttr("updateWeppliContextConfigQueue"));
				
				idt_attr_name = "idt_web_context_path";
				element_name = "Weppli";
				// Each attribute is registered with its default and a checker; a flag absent from
				// the element stays "false", and the binf sub-paths default to the empty string.
				hotAttrContainer = new HotAttrContainer();
				hotAttrContainer.addNewAttr("idt_web_context_path", "/", strValChecker);
				hotAttrContainer.addNewAttr("base_path", "WWWROOT/", strValChecker);
				hotAttrContainer.addNewAttr("fg_allow_linking", "false", boolValChecker);
				hotAttrContainer.addNewAttr("fg_disallow_view_src", "false", boolValChecker);
				hotAttrContainer.addNewAttr("fg_allow_host_context_access", "false", boolValChecker);
				hotAttrContainer.addNewAttr("binf_path", "WEPPLI_BINF/", strValChecker);
				hotAttrContainer.addNewAttr("fg_allow_binf_conf", "false", boolValChecker);
				hotAttrContainer.addNewAttr("fg_allow_binf_class_loading", "false", boolValChecker);
				hotAttrContainer.addNewAttr("binf_context_conf_path", "", strValChecker);
				hotAttrContainer.addNewAttr("binf_context_jstag_path", "", strValChecker);
				hotAttrContainer.addNewAttr("binf_repository_class_path", "", strValChecker);
				hotAttrContainer.addNewAttr("binf_repository_lib_path", "", strValChecker);

				hotConfigObjContainer = new HotConfigObjContainer();
				
				fg_class_inited = true;
			}
		}
	}
	
	//----getWeppliContextCore----
	public WeppliContextCore getWeppliContextCore()
	{
		return weppliContextCore;
	}
	
	//----processBeforeUpdateChildNodes----
	protected void processBeforeUpdateChildNodes() throws ConfigException
	{
		try
		{
			AppLogger.out.printlnDebug("Updating HostConfigWeppliCarton...");
			
			String base_path  = hotAttrContainer.getAttrValue("base_path");
			String fg_allow_linking  = hotAttrContainer.getAttrValue("fg_allow_linking");
			String fg_disallow_view_src  = hotAttrContainer.getAttrValue("fg_disallow_view_src");
			String fg_allow_host_context_access  = hotAttrContainer.getAttrValue("fg_allow_host_context_access");
	
			// Records whether this call made a new core, which later forces a full reload instead
			// of a refresh.
			boolean fg_weppli_context_created = false;
			String binf_path  = hotAttrContainer.getAttrValue("binf_path");
			String binf_context_conf_path  = hotAttrContainer.getAttrValue("binf_context_conf_path");
			String binf_context_jstag_path  = hotAttrContainer.getAttrValue("binf_context_jstag_path");
			String binf_repository_class_path  = hotAttrContainer.getAttrValue("binf_repository_class_path");
			String binf_repository_lib_path  = hotAttrContainer.getAttrValue("binf_repository_lib_path");
			String fg_allow_binf_conf  = hotAttrContainer.getAttrValue("fg_allow_binf_conf");
			String fg_allow_binf_class_loading  = hotAttrContainer.getAttrValue("fg_allow_binf_class_loading");

			// The core is looked up or built only on the first update.
			if(weppliContextCore == null)
			{
				HostContextCore hostContextCore = iHostCarton.getHostContextCore();
				
				String idt_web_context_path = hotAttrContainer.getAttrValue("idt_web_context_path");
				
				//-----Map weppliContextCore to hostContextCore-----
				String weppli_context_uri_path_map = idt_web_context_path;
				
				if(weppli_context_uri_path_map.endsWith("*") == false)
				{
					if(weppli_context_uri_path_map.endsWith("/") == false)
						weppli_context_uri_path_map+="/";
					
					weppli_context_uri_path_map+="*";
				}
			
				// Reuses a core already registered under this pattern at the host; a null result
				// leads to building a fresh core below.
				weppliContextCore = hostContextCore.getWeppliContextCoreWithMapping(weppli_context_uri_path_map);
				
				if(weppliContextCore == null)
				{
					// The new core gets the host core and the raw idt_web_context_path, not the
					// wildcard pattern built above.
					AttrContext temp_initAttrContext = initAttrContext.createCopy();
					temp_initAttrContext.setAttr("hostContextCore", hostContextCore);	
					temp_initAttrContext.setAttr("web_context_path", idt_web_context_path);
						
					weppliContextCore = new WeppliContextCore();
					weppliContextCore.init(temp_initAttrContext);
					
					fg_weppli_context_created = true;
				}
			}

			// Everything from here on runs on every update, whether the core is new or reused.
			weppliContextCore.setBase_path(base_path);
			// Read before the setter overwrites it, so a change of the linking flag can be
			// detected below.
			boolean fg_prev_allow_linking = weppliContextCore.getAllow_linking();
			// Only the exact string "true" enables a flag; equals is case-sensitive, so "TRUE" or
			// "yes" disable it.
			if(fg_allow_linking.equals("true"))
				weppliContextCore.setAllow_linking(true);
			else
				weppliContextCore.setAllow_linking(false);

			if(fg_disallow_view_src.equals("true"))
				weppliContextCore.setDisallow_view_src(true);
			else
				weppliContextCore.setDisallow_view_src(false);
			
			if(fg_allow_host_context_access.equals("true"))
				weppliContextCore.setHostContextAccessAllowed(true);
			else
				weppliContextCore.setHostContextAccessAllowed(false);

			weppliContextCore.setBinf_path(binf_path);	
			weppliContextCore.setBinf_context_conf_path(binf_context_conf_path);
			weppliContextCore.setBinf_context_jstag_path(binf_context_jstag_path);
			weppliContextCore.setBinf_repository_class_path(binf_repository_class_path);
			weppliContextCore.setBinf_repository_lib_path(binf_repository_lib_path);

			if(fg_allow_binf_conf.equals("true"))
				weppliContextCore.setAllow_binf_conf(true);
			else
				weppliContextCore.setAllow_binf_conf(false);

			// Captured before the setter for the same change check as the linking flag.
			boolean fg_prev_allow_binf_class_loading = weppliContextCore.getAllow_binf_class_loading();
			if(fg_allow_binf_class_loading.equals("true"))
				weppliContextCore.setAllow_binf_class_loading(true);
			else
				weppliContextCore.setAllow_binf_class_loading(false);

			// Runs after all path setters above, so it sees this update's base and binf paths.
			weppliContextCore.rebuildContextPath();
			// A new core or a flipped linking or binf class-loading flag gets a full reload of
			// repositories and class loader. Any other update only refreshes them.
			if(fg_weppli_context_created || (fg_prev_allow_linking != weppliContextCore.getAllow_linking())
				|| (fg_prev_allow_binf_class_loading != weppliContextCore.getAllow_binf_class_loading()))
				weppliContextCore.reloadContextRepositoriesAndClassLoader();
			else
				weppliContextCore.refreshContextRepositoriesAndClassLoader();
			
			// Reached only if nothing above threw, so a failed update never queues the core.
			updateWeppliContextConfigQueue.put(weppliContextCore);
		}
		catch(Exception e)
		{
			// Any failure is wrapped as ConfigException; setters that ran before it have already
			// changed the core.
			throw new ConfigException(e);
		}
	}
	
	//----processAfterUpdateChildNodes----
	protected void processAfterUpdateChildNodes() throws ConfigException
	{
		try
		{
			AppLogger.out.printlnDebug("End HostConfigWeppliCarton update.");
		}
		catch(Exception e)
		{
			throw new ConfigException("Creation of HostConfigWeppliCarton - "+hotAttrContainer.getAttrValue("idt_weppli_name")
										+" failed: "+e.getMessage(), e);	
		}
	}
	
	//----createNewHotConfigObj----
    // do something to create new object carton then return it.
	protected IHotConfigurableObj createNewHotConfigObj(Node newNode)
		throws ConfigException
    {
		// Picks the child carton by element name; each branch copies the init context, adds the
		// core under that child's listener key, sets the priority string, then begins and updates
		// the child without committing it.
		String new_node_name = newNode.getNodeName();
        IHotConfigurableObj ret_hotConfigurable = null;
		
		// Whitespace text and comments yield null, so the caller receives null for these nodes.
		if(new_node_name.equals("#text")
			|| new_node_name.equals("#comment"))
		{
			// ignore comment and white space text node
		}
		else if(new_node_name.equals("Filter"))
        {
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iFilterInfoActionListener", weppliContextCore);
			// Most branches drop hostContextCore from the child's copy, leaving the core as the
			// child's route to its context.
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new FilterCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
        }
		else if(new_node_name.equals("FilterMap"))
		{
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iFilterMapInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new FilterMapCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("JsFilterMapper"))
		{
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			// One mapper carton receives the core under both the JsFilter and JsFilterMap listener
			// keys.
			temp_initAttrContext.setAttr("iJsFilterInfoActionListener", weppliContextCore);
			temp_initAttrContext.setAttr("iJsFilterMapInfoActionListener", weppliContextCore);
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new JsFilterMapperCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("JsFilter"))
		{
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iJsFilterInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new JsFilterCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("JsFilterMap"))
		{
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iJsFilterMapInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new JsFilterMapCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("ContentTypeMap"))
		{
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iContentTypeMapInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new ContentTypeMapCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("Weblet"))
        {
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iWebletInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new WebletCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
        }
		else if(new_node_name.equals("WebletMap"))
		{
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iWebletMapInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new WebletMapCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("JsletMapper"))
		{
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			// Registered as both the Jslet info and Jslet map listener, so the mapper can report
			// both kinds to the one core.
			temp_initAttrContext.setAttr("iJsletInfoActionListener", weppliContextCore);
			temp_initAttrContext.setAttr("iJsletMapInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new JsletMapperCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("FwdMapper"))
		{
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			// Registered as both the Weblet info and Weblet map listener on the core.
			temp_initAttrContext.setAttr("iWebletInfoActionListener", weppliContextCore);
			temp_initAttrContext.setAttr("iWebletMapInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new FwdMapperCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("Pagelet"))
		{
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iPageletInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new PageletCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("PageletMap"))
		{
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iPageletMapInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new PageletMapCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("NCron"))
		{
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			// NCron receives the core itself under "weppliContextCore" rather than under a
			// listener key.
			temp_initAttrContext.setAttr("weppliContextCore", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new NCronCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("TagManager"))
		{
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iTagManagerInfoActionListener", weppliContextCore);
			temp_initAttrContext.removeAttr("hostContextCore");
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new TagManagerCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("InitStrAttr"))
		{
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);
			// This carton is the listener, so its string attributes reach the core through
			// attrChanged and attrRemoved.
			temp_initAttrContext.setAttr("iStrAttrActionListener", this);

			ret_hotConfigurable = new InitStrAttrCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
        }
		else
		{
			// Any other element name rejects the whole child with a ConfigException that names the
			// node.
			throw new ConfigException("Unexpected Node: "+newNode.getNodeName());
		}

		return ret_hotConfigurable;
	}
	
	//----processDestroy----
	protected void processDestroy()
	{
		// Destroys the core that processBeforeUpdateChildNodes found or created.
		weppliContextCore.destroy();
	}
	
	//-----attrChanged---
	public void attrChanged(String key, String value)
	{
		 // Forwards a changed InitStrAttr entry to the core; needs the core set by a prior update.
		 weppliContextCore.setInitAttr(key, value);
	}
	
	//-----attrRemoved---
	public void attrRemoved(String key)
	{
		// Forwards the removal of an InitStrAttr entry to the core's init attributes.
		weppliContextCore.removeInitAttr(key);
	}
}
