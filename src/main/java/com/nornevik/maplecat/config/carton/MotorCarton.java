/*
 * Configures the Motor element by reading its hot attributes, pushing the linking and view-source
 * flags into one MotorContextCore taken from the MotorManager, and building a child configuration
 * object for each recognized child element. init must run first, because it sets up the attribute
 * container, the manager and the hierarchy priority. processBeforeUpdateChildNodes fetches the
 * context core on its first run and keeps it for later passes. Most child types are handed that
 * core as their listener. InitStrAttr children report back through attrChanged and attrRemoved,
 * which write straight into the core's init attributes.
 */
package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.config.IHotConfigurableObj;
import com.nornevik.maplecat.core.Motor;
import com.nornevik.maplecat.core.MotorContextCore;
import com.nornevik.maplecat.core.MotorManager;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.IStrAttrActionListener;
import jp.nihonsoft.util.config.ConfigException;

import org.w3c.dom.Node;

public class MotorCarton 
					extends
							ACartonBase
					implements IStrAttrActionListener
{
	/**
	 * Base context for every child: each child gets createCopy() of it with its own keys added,
	 * and the stored context itself is not modified here.
	 */
	private AttrContext initAttrContext = null;
	/**
	 * Parent priority plus one, kept as a string and passed to every child as its
	 * parent_hierarchy_priority.
	 */
	private String hierarchy_priority_str = "";
	private MotorManager motorManager = null;
	private MotorContextCore motorContextCore = null;
	/**
	 * Guards init so that only the first call sets the fields; later calls on the same instance
	 * are ignored.
	 */
	private boolean fg_class_inited = false;
	
	public MotorCarton()
	{
	}

	@Override
	public void init(AttrContext p_initAttrContext)
	{
		// The lock together with the flag makes concurrent or repeated init calls set up the
		// fields at most once.
		synchronized (this) 
		{
			if(fg_class_inited==false)
			{
				this.initAttrContext = p_initAttrContext;
				// The parent value must be a String holding an integer; a missing or non-numeric
				// value makes Integer.parseInt throw NumberFormatException. For example, "2"
				// becomes "3". Wrapping the result in a StringBuilder does not change it.
				this.hierarchy_priority_str = 
					new StringBuilder
							(
								String.valueOf(Integer.parseInt((String) p_initAttrContext.getAttr("parent_hierarchy_priority"))+1)
							).toString();
				this.element_name = "Motor";

				this.hotAttrContainer = new HotAttrContainer();
				// Each attribute is registered with its default and a checker for its type; the
				// boolean flags default to "false".
				this.hotAttrContainer.addNewAttr("notify_email","", this.strValChecker);
				this.hotAttrContainer.addNewAttr("notify_email_server","", this.strValChecker);
				this.hotAttrContainer.addNewAttr("fg_do_gc_daily", "false", this.boolValChecker);
				this.hotAttrContainer.addNewAttr("gc_execution_time", "06:00:00", this.strValChecker);
				this.hotAttrContainer.addNewAttr("fg_allow_linking", "false", this.boolValChecker);
				this.hotAttrContainer.addNewAttr("fg_disallow_view_src", "false", this.boolValChecker);
				
				this.hotConfigObjContainer = new HotConfigObjContainer();
				// The manager is looked up with the privilege_key_obj from the init context, and
				// the context core is obtained from it later.
				this.motorManager = Motor.getMotorManager(p_initAttrContext.getAttr("privilege_key_obj"));
				
				fg_class_inited = true;
			}
		} // end of synchronized
	}
	
	/**
	 * Returns null until processBeforeUpdateChildNodes has run once; after that it returns the
	 * same instance across passes.
	 */
	public MotorContextCore getMotorContextCore()
	{
		return motorContextCore;
	}
	
	@Override
	protected void processBeforeUpdateChildNodes() throws ConfigException
	{
		this.hotAttrContainer.getAttrValue("notify_email");
		this.hotAttrContainer.getAttrValue("notify_email_server");
		this.hotAttrContainer.getAttrValue("fg_do_gc_daily");
		this.hotAttrContainer.getAttrValue("gc_execution_time");
		String fg_allow_linking = this.hotAttrContainer.getAttrValue("fg_allow_linking");
		String fg_disallow_view_src = this.hotAttrContainer.getAttrValue("fg_disallow_view_src");
		boolean fg_motor_context_created = false;
		
		// Only one MotorContextCore is used across reconfigurations;
		// the settings are applied to it immediately in this method.
		if(this.motorContextCore==null)
		{
			this.motorContextCore = this.motorManager.getMotorContextCore();
			fg_motor_context_created = true;
		}
		// The old linking flag is read before it is overwritten, so the branch below can tell
		// whether linking changed.
		boolean fg_prev_allow_linking = this.motorContextCore.getAllow_linking();
		// Only the exact string "true" enables linking; any other value disables it.
		if(fg_allow_linking.equals("true"))
		{
			this.motorContextCore.setAllow_linking(true);
		}
		else
		{
			this.motorContextCore.setAllow_linking(false);
		}
		
		// Same rule as above: only "true" turns on disallow_view_src.
		if(fg_disallow_view_src.equals("true"))
		{
			this.motorContextCore.setDisallow_view_src(true);
		}
		else
		{
			this.motorContextCore.setDisallow_view_src(false);
		}
		
		// The context path is rebuilt after both flags are set, so the rebuild sees the new
		// values.
		this.motorContextCore.rebuildContextPath();
		// The lighter refresh runs only on a later pass where linking did not change. The first
		// pass, or any pass where linking flipped, does a full reload. Example: pass 1 reloads;
		// pass 2 with linking still false refreshes; pass 3 with linking set to true reloads.
		if(fg_motor_context_created == false && fg_prev_allow_linking == this.motorContextCore.getAllow_linking()) 
		{
			this.motorContextCore.refreshContextRepositoriesAndClassLoader();
		}
		else
		{
			this.motorContextCore.reloadContextRepositoriesAndClassLoader();
		}
	}

	/**
	 * No work is needed after the children, because all settings were already applied before them.
	 */
	@Override
	protected void processAfterUpdateChildNodes() throws ConfigException
	{

	}
	
	/**
	 * Text and comment nodes return null. Each recognized element name gets a new carton that is
	 * initialized with a copy of the context, begun, and then loaded from the node. Any other name
	 * throws ConfigException.
	 */
	@Override
	protected IHotConfigurableObj createNewHotConfigObj(Node newNode)
			throws ConfigException
	{
		String new_node_name = newNode.getNodeName();
		IHotConfigurableObj ret_hotConfigurable = null;
		if(new_node_name.equals("#text") || new_node_name.equals("#comment"))
		{
			// do nothing
		}
		else if(new_node_name.equals("Host"))
		{
			AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
			// Host children receive this carton itself, so they can reach the shared context core
			// through getMotorContextCore.
			temp_initAttrContext.setAttr("motorCarton", this);
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			ret_hotConfigurable = new MotorConfigHostCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("MotorLogger"))
		{
			AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			ret_hotConfigurable = new MotorLoggerCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("WebConnector"))
		{
			AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			ret_hotConfigurable = new WebConnectorCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("SslConnector"))
		{
			AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			ret_hotConfigurable = new SslConnectorCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("NjpConnector"))
		{
			AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			ret_hotConfigurable = new NjpConnectorCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("Filter"))
		{
			AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
			// The listener passed here is the current motorContextCore, which stays null until
			// processBeforeUpdateChildNodes has set it; the same holds for every branch that
			// passes the core.
			temp_initAttrContext.setAttr("iFilterInfoActionListener",this.motorContextCore);
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			ret_hotConfigurable = new FilterCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("FilterMap"))
		{
			AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iFilterMapInfoActionListener",this.motorContextCore);
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			ret_hotConfigurable = new FilterMapCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("JsFilterMapper"))
		{
			AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iJsFilterInfoActionListener",this.motorContextCore);
			// JsFilterMapper registers both its info and its map entries with the same context
			// core.
			temp_initAttrContext.setAttr("iJsFilterMapInfoActionListener",this.motorContextCore);
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			ret_hotConfigurable = new JsFilterMapperCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("JsFilter"))
		{
			AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iJsFilterInfoActionListener",this.motorContextCore);
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			ret_hotConfigurable = new JsFilterCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("JsFilterMap"))
		{
			AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iJsFilterMapInfoActionListener",this.motorContextCore);
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			ret_hotConfigurable = new JsFilterMapCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("EndPointFilter"))
		{
			AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iEndPointFilterInfoActionListener",this.motorContextCore);
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			ret_hotConfigurable = new EndPointFilterCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("EndPointFilterMap"))
		{
			AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iEndPointFilterMapInfoActionListener",this.motorContextCore);
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			ret_hotConfigurable = new EndPointFilterMapCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("ContentTypeMap"))
		{
			AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iContentTypeMapInfoActionListener",this.motorContextCore);
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			ret_hotConfigurable = new ContentTypeMapCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("TagManager"))
		{
			AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
			temp_initAttrContext.setAttr("iTagManagerInfoActionListener",this.motorContextCore);
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			ret_hotConfigurable = new TagManagerCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else if(new_node_name.equals("InitStrAttr"))
		{
			AttrContext temp_initAttrContext = this.initAttrContext.createCopy();
			temp_initAttrContext.setAttr("parent_hierarchy_priority",this.hierarchy_priority_str);
			// InitStrAttr children report to this carton, and attrChanged and attrRemoved forward
			// their values to the context core.
			temp_initAttrContext.setAttr("iStrAttrActionListener",this);
			ret_hotConfigurable = new InitStrAttrCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
		}
		else
		{
			// An unrecognized element aborts the configuration pass with the node name in the
			// message.
			throw new ConfigException("Unexpected Node: "+newNode.getNodeName());
		}

		return ret_hotConfigurable;
	}

	@Override
	protected void processDestroy()
	{
		// motorContext core still remains, it will be re-used. 
	}

	@Override
	public void attrChanged(String key, String value)
	{
		// Values go straight into the core's init attributes, so motorContextCore must already be
		// non-null when a child reports a change.
		this.motorContextCore.setInitAttr(key, value);
	}

	@Override
	public void attrRemoved(String key)
	{
		// Removal is forwarded to the core in the same way, which also needs motorContextCore to
		// be set.
		this.motorContextCore.removeInitAttr(key);
	}

	
}
