/*
 * Holds one name-value pair from an InitStrAttr element and reports it to the
 * IStrAttrActionListener taken from the init context. When FwdMapperCarton creates it, that
 * listener is the FwdMapperCarton itself. A change reports the pair through attrChanged, and
 * destroy reports removal of the name.
 */
package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.IStrAttrActionListener;
import jp.nihonsoft.util.config.ConfigException;

public class InitStrAttrCarton   extends  AChildlessCartonBase{
	private  AttrContext	initAttrContext					= null;
	private String  hierarchy_priority_str =""  ;  // one level below the parent's hierarchy priority
	IStrAttrActionListener iStrAttrActionListener = null;
	
	private  boolean 	fg_class_inited				= false;

	public InitStrAttrCarton() {
	}

	public void init( AttrContext initContext ) {
		synchronized ( this ) {
			if ( !fg_class_inited ) {
				initAttrContext  = initContext;
				iStrAttrActionListener = (IStrAttrActionListener) initContext
				.getAttr( "iStrAttrActionListener" );				
				// The parent priority must parse as an int; for example, "2" gives "3".
				hierarchy_priority_str=(Integer.parseInt( (String)initContext.getAttr("parent_hierarchy_priority") ) + 1 ) +"" ;

				idt_attr_name = "idt_name";
				element_name = "InitStrAttr"; 
				this.hotAttrContainer = new HotAttrContainer();
				this.hotAttrContainer.addNewAttr( "idt_name", "DEFAULT", strValChecker );   //被らない名前、アクセスするときに使うんやぞ
				this.hotAttrContainer.addNewAttr( "value", "", strValChecker );
								
				this.hotConfigObjContainer = new HotConfigObjContainer();

				fg_class_inited = true;
			} // if ( !fg_class_inited )
		} // synchronized
	}  // initialize
	
	protected void processAfterUpdateChildNodes( ) throws ConfigException {
		
 
		// Both attributes are read after the change, so renaming sends the new name with the
		// current value.
		if( this.hotAttrContainer.hasAttrChange( "value" ) ||this.hotAttrContainer.hasAttrChange( "idt_name" )) {
			this.iStrAttrActionListener.attrChanged(this.hotAttrContainer.getAttrValue("idt_name"),this.hotAttrContainer.getAttrValue("value") );
		}
		

	}
	
	protected void processDestroy( ) {
		// Reports only the name; the listener drops the pair stored under it.
		this.iStrAttrActionListener.attrRemoved(this.hotAttrContainer.getAttrValue( "idt_name"));	
	}

}
