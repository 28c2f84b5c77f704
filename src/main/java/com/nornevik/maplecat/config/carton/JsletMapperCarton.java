package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.config.IHotConfigurableObj;
import com.nornevik.maplecat.config.LoadingInfoImpl;
import com.nornevik.maplecat.config.LoadingMapInfoImpl;
import com.nornevik.maplecat.javascriptlet.IJsletInfoActionListener;
import com.nornevik.maplecat.javascriptlet.IJsletMapInfoActionListener;
import com.nornevik.maplecat.javascriptlet.JsletUtils;
import com.nornevik.maplecat.priority.FilePriorityCard;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.IStrAttrActionListener;
import jp.nihonsoft.util.config.ConfigException;

import org.w3c.dom.Node;

/**
 * Carton for a JsletMapper element. It keeps two entries registered with two listeners: a
 * LoadingMapInfoImpl built from map_pattern and the priorities, and a LoadingInfoImpl built from
 * the jslet path plus the InitStrAttr values. Each entry is replaced only when the attributes it
 * is rebuilt from change.
 */
public class JsletMapperCarton 
						extends
								ACartonBase
						implements 
								IStrAttrActionListener 
{
	private AttrContext initAttrContext = null;
	private String hierarchy_priority_str = "";
	private boolean fg_class_inited = false;
	private IJsletMapInfoActionListener iJsletMapInfoActionListener = null;
	private IJsletInfoActionListener iJsletInfoActionListener = null;
	
	private LoadingMapInfoImpl loadingMapInfoImpl = null;
	private LoadingMapInfoImpl old_loadingMapInfoImpl = null;
	
	private LoadingInfoImpl loadingInfoImpl = null;
	private LoadingInfoImpl old_loadingInfoImpl = null;

	private FilePriorityCard filePriorityCard = null;
	
	// Set when loadingInfoImpl has to be added or updated at the listener
	// once the child nodes (init-str-attrs) have been processed.
	private boolean fg_loading_init_attr_context_update = false;
	
	public JsletMapperCarton()
	{
	}

	@Override
	public void init(AttrContext p_initAttrContext)
	{
		synchronized (this) 
		{
			// init runs only once. Later calls keep the first context and the first listeners.
			if(fg_class_inited==false)
			{
				this.initAttrContext = p_initAttrContext;
				// This level is one deeper than its parent. For example, a
				// parent_hierarchy_priority of "2" gives "3". A missing or non-numeric value makes
				// Integer.parseInt throw NumberFormatException.
				this.hierarchy_priority_str = 
					new StringBuilder
							(
								String.valueOf(Integer.parseInt((String) p_initAttrContext.getAttr("parent_hierarchy_priority"))+1)
							).toString();
				
				// Both listeners must be supplied in the context, because every notify path calls
				// them directly.
				this.iJsletMapInfoActionListener = (IJsletMapInfoActionListener) p_initAttrContext.getAttr("iJsletMapInfoActionListener");
				this.iJsletInfoActionListener = (IJsletInfoActionListener) p_initAttrContext.getAttr("iJsletInfoActionListener");
				
				this.filePriorityCard = (FilePriorityCard) p_initAttrContext.getAttr("file_priority_card");
				
				this.idt_attr_name = "idt_name";
				this.element_name = "JsletMapper";

				this.hotAttrContainer = new HotAttrContainer();
				this.hotAttrContainer.addNewAttr("idt_name","DEFAULT",this.strValChecker);
				this.hotAttrContainer.addNewAttr("map_pattern", "*", this.strValChecker);
				this.hotAttrContainer.addNewAttr("jslet_prefix", "", this.strValChecker);
				this.hotAttrContainer.addNewAttr("jslet_package", "", this.strValChecker);
				this.hotAttrContainer.addNewAttr("jslet_name", "", this.strValChecker);
				this.hotAttrContainer.addNewAttr("priority","0",this.intValChecker);
				this.hotAttrContainer.addNewAttr("sib_priority","0",this.intValChecker);
				this.hotAttrContainer.addNewAttr("fg_delegate","false",this.boolValChecker);
				this.hotAttrContainer.addNewAttr("fg_hanging_token_part_of_path_info","false",this.boolValChecker);
				
				this.hotConfigObjContainer = new HotConfigObjContainer();
				
				fg_class_inited = true;
			}
		} // end of synchronized
	} // end of init
	
	@Override
	protected IHotConfigurableObj createNewHotConfigObj(Node newNode)
			throws ConfigException
	{
		String new_node_name = newNode.getNodeName();
		IHotConfigurableObj ret_hotConfigurable = null;
		// Whitespace and XML comments between child elements produce no child object.
		if(new_node_name.equals("#text") || new_node_name.equals("#comment"))
		{
			// do nothing
		}
		else if(new_node_name.equals("InitStrAttr"))
		{
			// Each InitStrAttr child reports back to this carton through iStrAttrActionListener
			// and sits one hierarchy level below it.
			AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			temp_initAttrContext.setAttr("iStrAttrActionListener",this);
			ret_hotConfigurable = new InitStrAttrCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else
		{
			// Any other child element rejects the whole configuration.
			throw new ConfigException("Unexpected Node: "+newNode.getNodeName());
		}

		return ret_hotConfigurable;
	}

	@Override
	protected void processBeforeUpdateChildNodes() throws ConfigException
	{
		// The map entry is rebuilt on the first pass and when any attribute it is built from
		// changes; its load name is the jslet path.
		if	
		(
			(this.loadingMapInfoImpl==null)
			||
			(this.hotAttrContainer.hasAttrChange("map_pattern"))
			||
			(this.hotAttrContainer.hasAttrChange("priority"))
			||
			(this.hotAttrContainer.hasAttrChange("sib_priority"))
			||
			(this.hotAttrContainer.hasAttrChange("fg_delegate"))
			||
			(this.hotAttrContainer.hasAttrChange("fg_hanging_token_part_of_path_info"))
			||
			(this.hotAttrContainer.hasAttrChange("jslet_prefix"))
			||
			(this.hotAttrContainer.hasAttrChange("jslet_package"))
			||
			(this.hotAttrContainer.hasAttrChange("jslet_name"))
		)
		{
			// If this is the first time to check for the loadingMapInfoImpl, or the map pattern,
			// the priorities or the jslet path has been changed, 
			// we have to re-create loadingMapInfoImpl and notify the listener about it.
			
			String jslet_prefix = this.hotAttrContainer.getAttrValue("jslet_prefix");
			String jslet_package = this.hotAttrContainer.getAttrValue("jslet_package");
			String jslet_name = this.hotAttrContainer.getAttrValue("jslet_name");
			String temp_idt_name = this.hotAttrContainer.getAttrValue("idt_name");
			
			String temp_idt_load_name = JsletUtils.getJsletFullPath(jslet_prefix,jslet_package,jslet_name);
			
			String temp_map_pattern = this.hotAttrContainer.getAttrValue("map_pattern");

			String temp_delegate_priority_str = "0",temp_usr_specified_priority_str = null, temp_sib_priority_str = null;
			
			temp_usr_specified_priority_str = this.hotAttrContainer.getAttrValue("priority");
			temp_sib_priority_str = this.hotAttrContainer.getAttrValue("sib_priority");
			boolean temp_fg_hanging_token_part_of_path_info = false;
			// fg_delegate "true" becomes a delegate priority of "1"; any other value gives "0".
			if(this.hotAttrContainer.getAttrValue("fg_delegate").equals("true"))
			{
				temp_delegate_priority_str = "1";
			}
			
			if(this.hotAttrContainer.getAttrValue("fg_hanging_token_part_of_path_info").equals("true"))
			{
				temp_fg_hanging_token_part_of_path_info = true;
			}
			
			// The previous instance is kept so the listener can swap it for the new one, and so
			// processRollbackConfig can swap it back.
			this.old_loadingMapInfoImpl = this.loadingMapInfoImpl;
			
			this.loadingMapInfoImpl = new LoadingMapInfoImpl
						(
								temp_idt_name,temp_idt_load_name,
								temp_map_pattern, 
								this.filePriorityCard, temp_delegate_priority_str,
								temp_usr_specified_priority_str, 
								this.hierarchy_priority_str,temp_sib_priority_str,
								temp_fg_hanging_token_part_of_path_info
							);
			
			// old is null only on the first pass, so the entry is added once and updated
			// afterwards.
			if(this.old_loadingMapInfoImpl!=null)
			{
				this.iJsletMapInfoActionListener.updateJsletMapInfo(this.old_loadingMapInfoImpl, this.loadingMapInfoImpl);
			}
			else
			{
				this.iJsletMapInfoActionListener.addJsletMapInfo(this.loadingMapInfoImpl);
			}
		}
		
		if	
		(
				(this.loadingInfoImpl==null)
				||
				(this.hotAttrContainer.hasAttrChange("priority"))
				||
				(this.hotAttrContainer.hasAttrChange("sib_priority"))
				||
				(this.hotAttrContainer.hasAttrChange("fg_delegate"))
				||
				(this.hotAttrContainer.hasAttrChange("jslet_prefix"))
				||
				(this.hotAttrContainer.hasAttrChange("jslet_package"))
				||
				(this.hotAttrContainer.hasAttrChange("jslet_name"))
		)
		{
			// If this is the first time to check for the loadingInfoImpl, or the priorities or
			// "jslet_prefix" or "jslet_package" or "jslet_name" has been changed, 
			// we have to re-create loadingInfoImpl and update the listener about it.
			
			String jslet_prefix = this.hotAttrContainer.getAttrValue("jslet_prefix");
			String jslet_package = this.hotAttrContainer.getAttrValue("jslet_package");
			String jslet_name = this.hotAttrContainer.getAttrValue("jslet_name");
			// Unlike the map entry, which uses the idt_name attribute, this entry is identified by
			// the full jslet path.
			String temp_idt_name = JsletUtils.getJsletFullPath(jslet_prefix,jslet_package,jslet_name);
			
			String temp_delegate_priority_str = "0",temp_usr_specified_priority_str = null, temp_sib_priority_str = null;
			
			temp_usr_specified_priority_str = this.hotAttrContainer.getAttrValue("priority");
			temp_sib_priority_str = this.hotAttrContainer.getAttrValue("sib_priority");
			if(this.hotAttrContainer.getAttrValue("fg_delegate").equals("true"))
			{
				temp_delegate_priority_str = "1";
			}
			
			this.old_loadingInfoImpl = this.loadingInfoImpl;
			
			this.loadingInfoImpl = new LoadingInfoImpl
						(
								temp_idt_name,
								this.filePriorityCard, temp_delegate_priority_str,
								temp_usr_specified_priority_str, 
								this.hierarchy_priority_str,temp_sib_priority_str
							);
			// InitStrAttr children report only the values that change, so the others are carried
			// over from the previous instance.
			this.loadingInfoImpl.setAttrsFrom(this.old_loadingInfoImpl);
			this.loadingInfoImpl.setAttr("jslet_prefix", jslet_prefix);
			this.loadingInfoImpl.setAttr("jslet_package", jslet_package);
			this.loadingInfoImpl.setAttr("jslet_name", jslet_name);

			this.loadingInfoImpl.setAttr("fg_remove_namespace_from_req_params",this.hotAttrContainer.getAttrValue("fg_remove_namespace_from_req_params"));
			
			// loadingInfoImpl update should be done after the loading init attr context is updated
			// In processAfterUpdateChildNodes, the loadingInfoImpl will be added or updated.
			this.fg_loading_init_attr_context_update = true;
		}
		else
		{
			// The registered instance is its own previous one, so a value reported by a child
			// updates the entry instead of adding it again.
			this.old_loadingInfoImpl = this.loadingInfoImpl;
		}
	} // end of processBeforeUpdateChildNodes
	
	@Override
	protected void processAfterUpdateChildNodes() throws ConfigException
	{
		// The listener is told only now, after the children have run, so the entry it receives
		// already holds every InitStrAttr value set through attrChanged.
		if(this.fg_loading_init_attr_context_update == true)
		{
			// If the loadingInfoImpl is already updated then, we have to notify to the listener
			
			if(this.old_loadingInfoImpl!=null)
			{
				//normally this is the case except for the first time
				this.iJsletInfoActionListener.updateJsletInfo(this.old_loadingInfoImpl, this.loadingInfoImpl);
			}
			else
			{
				this.iJsletInfoActionListener.addJsletInfo(this.loadingInfoImpl);
			}

			// Cleared so the next pass notifies only if something sets the flag again.
			this.fg_loading_init_attr_context_update = false;
		}
	}

	@Override
	public void attrChanged(String key, String value)
	{
		// Mark the loading info as changed so the listener is notified in processAfterUpdateChildNodes.
		if(this.fg_loading_init_attr_context_update == false)
		{
			// A child's attribute change alone is enough to notify the listener, even when the
			// jslet path did not change.
			this.fg_loading_init_attr_context_update = true;
		}
		
		// loadingInfoImpl is never null here because processBeforeUpdateChildNodes creates it
		// before any InitStrAttr child can report a value.
		this.loadingInfoImpl.setAttr(key, value);

	}

	@Override
	public void attrRemoved(String key)
	{
		this.loadingInfoImpl.removeAttr(key);
	}

	@Override
	protected void processDestroy()
	{
		// On destroy, both current entries are withdrawn from their listeners.
		this.iJsletMapInfoActionListener.removeJsletMapInfo(this.loadingMapInfoImpl);
		this.iJsletInfoActionListener.removeJsletInfo(this.loadingInfoImpl);

	}

	@Override
	protected void processCommitConfig()
	{
		this.old_loadingMapInfoImpl = null;
		this.old_loadingInfoImpl = null;
	}

	@Override
	protected void processRollbackConfig()
	{
		// Rollback asks the listeners to put the previous instance back. old is then cleared, so a
		// second rollback does nothing. On the first pass old is null, and entries that were just
		// added stay registered.
		if(this.old_loadingMapInfoImpl!=null)
		{
			this.iJsletMapInfoActionListener.updateJsletMapInfo(this.loadingMapInfoImpl, this.old_loadingMapInfoImpl);
			this.loadingMapInfoImpl = this.old_loadingMapInfoImpl;
			this.old_loadingMapInfoImpl = null;
		}
		if(this.old_loadingInfoImpl!=null)
		{
			this.iJsletInfoActionListener.updateJsletInfo(this.loadingInfoImpl, this.old_loadingInfoImpl);
			this.loadingInfoImpl = this.old_loadingInfoImpl;
			this.old_loadingInfoImpl = null;
		}
		
		// Drops a pending notification so processAfterUpdateChildNodes does not push rolled-back
		// values.
		if(this.fg_loading_init_attr_context_update == true)
		{
			this.fg_loading_init_attr_context_update = false;
		}
	}
}
