/*
 * Top carton for a parsed configuration document: it keeps no attributes of its own and accepts
 * only Host elements as children, each built as a HostCarton. init must run first, storing the
 * init context and the priority string one above the parent's. Text and comment nodes are skipped,
 * and any other element fails with ConfigException.
 */
package com.nornevik.maplecat.host.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.config.IHotConfigurableObj;
import com.nornevik.maplecat.config.carton.ACartonBase;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.config.ConfigException;

import org.w3c.dom.Node;

//---RootCarton------
public class RootCarton extends ACartonBase
{
	//=====object variables=======================
	private AttrContext initAttrContext = null;
	/**
	 * Parent priority plus one as a string, handed to each HostCarton as its
	 * parent_hierarchy_priority.
	 */
	private String hierarchy_priority_str = "";
	
	private boolean fg_class_inited = false;
	
    //=====object methods========================
	//-----constructor-----
    public RootCarton()
    {
        super();
    }
	
	//----init----
	public void init(AttrContext initContext)
	{
		synchronized(this)
		{
			if(fg_class_inited == false)
			{
				initAttrContext = initContext;
				
				int parent_hierarchy_priority = Integer.parseInt((String)(initContext.getAttr("parent_hierarchy_priority")));
				hierarchy_priority_str = new Integer(parent_hierarchy_priority+1).toString();

				// "#document" is the DOM node name of a Document node, so this carton takes the
				// whole parsed document as its element.
				element_name = "#document";
				hotAttrContainer = new HotAttrContainer();
				hotConfigObjContainer = new HotConfigObjContainer();
		
				fg_class_inited = true;
			}
		}
	}
	
	//----processBeforeUpdateChildNodes----
	protected void processBeforeUpdateChildNodes() throws ConfigException
	{
		//do Nothing
	}
	
	//----processAfterUpdateChildNodes----
	protected void processAfterUpdateChildNodes() throws ConfigException
	{
		//do Nothing
	}
    
	//----createNewHotConfigObj----
    // do something to create new object carton then return it.
	protected IHotConfigurableObj createNewHotConfigObj(Node newNode)
		throws ConfigException
    {
		String new_node_name = newNode.getNodeName();
        IHotConfigurableObj ret_hotConfigurable = null;
		
		if(new_node_name.equals("#text")
			|| new_node_name.equals("#comment"))
		{
			// ignore comment and white space text node
		}
		else if(new_node_name.equals("Host"))
        {
			// Each Host gets its own copy of the init context carrying only the adjusted priority
			// on top of the shared attributes.
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr("parent_hierarchy_priority", hierarchy_priority_str);

			ret_hotConfigurable = new HostCarton();
			ret_hotConfigurable.init(temp_initAttrContext);
			
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig(newNode);
			// Unlike the children of HostConfigWeppliCarton, each Host is committed right after
			// its update, as soon as it is built.
			ret_hotConfigurable.commitConfig();
        }
		else
		{
			throw new ConfigException("Unexpected Node: "+newNode.getNodeName());
		}

		return ret_hotConfigurable;
	}
	
	//----processDestroy----
	protected void processDestroy()
	{
		//do nothing
	}
}
