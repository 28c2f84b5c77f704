/*
 * Registers the alias named by a HostAlias element's idt_alias_hostname attribute with the
 * HostContextCore taken from the init context, and removes it again on destroy. An alias is
 * refused when it equals the host's own name or is already registered.
 */
package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.host.HostContextCore;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.IStrAttrActionListener;
import jp.nihonsoft.util.config.ConfigException;

public class HostAliasCarton  extends AChildlessCartonBase{
	private  AttrContext	initAttrContext					= null;
	private String  hierarchy_priority_str =""  ;  // one level below the parent's hierarchy priority
	private  HostContextCore hostContextCore =null;	
	IStrAttrActionListener iStrAttrActionListener = null;
	
	private  boolean 	fg_class_inited				= false;

	public HostAliasCarton() {
	}

	public void init( AttrContext initContext ) {
		synchronized ( this ) {
			if ( !fg_class_inited ) {
				initAttrContext  = initContext;
				iStrAttrActionListener = (IStrAttrActionListener) initContext
				.getAttr( "iStrAttrActionListener" );				
				// The parent priority must parse as an int; for example, "3" becomes "4".
				hierarchy_priority_str=(Integer.parseInt( (String)initContext.getAttr("parent_hierarchy_priority") ) + 1 ) +"" ;
				this.hostContextCore  = (HostContextCore)initContext.getAttr("hostContextCore");

				
				idt_attr_name = "idt_alias_hostname";
				element_name = "HostAlias"; 
				this.hotAttrContainer = new HotAttrContainer();
				this.hotAttrContainer.addNewAttr( "idt_alias_hostname", "DEFAULT", strValChecker );   //被らない名前、アクセスするときに使うんやぞ
								
				this.hotConfigObjContainer = new HotConfigObjContainer();

				fg_class_inited = true;
			} // if ( !fg_class_inited )
		} // synchronized
	}  // initialize
	
	protected void processAfterUpdateChildNodes( ) throws ConfigException {
 
		// Registration happens only when the alias attribute reports a change.
		if( this.hotAttrContainer.hasAttrChange( "idt_alias_hostname" ) ) {
			String alias_hostname = this.hotAttrContainer.getAttrValue( "idt_alias_hostname" );
			
			// String.equals compares exactly, so a name differing only in letter case does not
			// match here.
			if(alias_hostname.equals(this.hostContextCore.getHostname() )){
				throw new ConfigException( "alias_hostname is the same as hostContext.getHostname(): " + alias_hostname );				
			}
			else	if(hostContextCore.hasHostAlias(alias_hostname)){
				throw new ConfigException( "alias_hostname is already taken: " + alias_hostname);								
			}
			else hostContextCore.addHostAlias(alias_hostname);		

		}
	}
	
	protected void processDestroy( )  {
		// Removes by the attribute's current value, which is the last one registered.
		hostContextCore.removeHostAlias(this.hotAttrContainer.getAttrValue( "idt_alias_hostname" ));			
	}




	
	 
}
