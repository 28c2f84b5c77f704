/*
 * Configures a forwarding mapping from a FwdMapper element and keeps two listeners in step with
 * it. One is a weblet-map listener given a map info from map_pattern to target_uri_path. The other
 * is a weblet listener given a weblet info whose class is fixed to fwd_mapper_weblet_class_name.
 * InitStrAttr children are created as InitStrAttrCarton objects that call attrChanged and
 * attrRemoved on this carton, which places their name-value pairs in the current weblet info.
 * processBeforeUpdateChildNodes rebuilds either info when its attributes change and reports the
 * map info immediately. processAfterUpdateChildNodes reports the weblet info when
 * fg_loading_init_attr_context_update is set. Commit drops the previous infos, rollback restores
 * them, and destroy removes both.
 */
package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.config.IHotConfigurableObj;
import com.nornevik.maplecat.config.LoadingInfoImpl;
import com.nornevik.maplecat.config.LoadingMapInfoImpl;
import com.nornevik.maplecat.priority.FilePriorityCard;
import com.nornevik.maplecat.weblet.IWebletInfoActionListener;
import com.nornevik.maplecat.weblet.IWebletMapInfoActionListener;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.IStrAttrActionListener;
import jp.nihonsoft.util.config.ConfigException;

import org.w3c.dom.Node;

public class FwdMapperCarton   extends ACartonBase  implements IStrAttrActionListener {
	private  AttrContext	initAttrContext					= null;
	private String  hierarchy_priority_str =""  ;  // one level below the parent's hierarchy priority
	private  boolean 	fg_class_inited				= false;
	private  IWebletMapInfoActionListener iWebletMapInfoActionListener =null;
	private  IWebletInfoActionListener iWebletInfoActionListener =null;
	
	/**
	 * Map info currently registered with the weblet-map listener; its previous value is kept in
	 * old_loadingMapInfoImpl until commit or rollback.
	 */
	private  LoadingMapInfoImpl loadingMapInfoImpl =null;
	private  LoadingMapInfoImpl old_loadingMapInfoImpl =null;
	
	/**
	 * Weblet info currently registered; attrChanged edits it in place.
	 */
	private  LoadingInfoImpl loadingInfoImpl =null;
	private  LoadingInfoImpl	old_loadingInfoImpl =null;
	
	
	private FilePriorityCard filePriorityCard =null;	
	
	/**
	 * Set when the weblet info was rebuilt or a child reported a value, meaning it must be
	 * reported in the next processAfterUpdateChildNodes. It is cleared there or on rollback.
	 */
	private boolean fg_loading_init_attr_context_update=false;
	
	/**
	 * Class name that processBeforeUpdateChildNodes stamps onto every weblet info it builds.
	 */
	private String fwd_mapper_weblet_class_name="com.nornevik.maplecat.weblet.implicit.FwdWeblet";
	
	
	public FwdMapperCarton() {
	}
	
	public void init( AttrContext initContext ) {
		synchronized ( this ) {
			if ( !fg_class_inited ) {
				
				initAttrContext  = initContext;				
				// Example: a parent_hierarchy_priority of "1" gives "2". A missing or non-numeric
				// value throws a NumberFormatException.
				hierarchy_priority_str=  ( Integer.parseInt( (String)initContext.getAttr("parent_hierarchy_priority") ) + 1 ) +"" ;
				this.iWebletMapInfoActionListener =(IWebletMapInfoActionListener)initContext.getAttr("iWebletMapInfoActionListener");
				this.iWebletInfoActionListener =(IWebletInfoActionListener)initContext.getAttr("iWebletInfoActionListener");				
				this.filePriorityCard =(FilePriorityCard)  initContext.getAttr("file_priority_card"); 	

				
				super.idt_attr_name = "idt_name";
				super.element_name = "FwdMapper"; 
				
				super.hotAttrContainer = new HotAttrContainer();
				super.hotAttrContainer.addNewAttr( "idt_name", "DEFAULT", strValChecker );  //  Unique Name
				super.hotAttrContainer.addNewAttr( "map_pattern", "*", strValChecker );  //  pattern to be maped( URL pattern or Filter Chain name)
				super.hotAttrContainer.addNewAttr( "target_uri_path", "", strValChecker );
				super.hotAttrContainer.addNewAttr( "priority", "0", intValChecker );
				super.hotAttrContainer.addNewAttr( "sib_priority", "0", intValChecker );
				super.hotAttrContainer.addNewAttr( "fg_delegate", "false", boolValChecker );
				super.hotAttrContainer.addNewAttr( "fg_hanging_token_part_of_path_info", "false", boolValChecker );

				super.hotConfigObjContainer = new HotConfigObjContainer();				  

				fg_class_inited = true;
			} // if ( !fg_class_inited )
		} // synchronized
		
	}  // initialize
	
	public void attrChanged( String key, String value ) {
		// Marks the weblet info for reporting in processAfterUpdateChildNodes.
		if ( !fg_loading_init_attr_context_update) {
			fg_loading_init_attr_context_update = true;
		}
		// loadingInfoImpl must already be set by processBeforeUpdateChildNodes, otherwise this
		// throws a NullPointerException.
		loadingInfoImpl.setAttr( key, value);
	}
	
	/**
	 * The update flag is not set here, so a removal on its own is not reported to the weblet
	 * listener.
	 */
	public void attrRemoved( String key) {
		loadingInfoImpl.removeAttr(key);
	}
	
	
	/**
	 * Returns null for DOM text and comment nodes, returns a configured InitStrAttrCarton for an
	 * InitStrAttr element, and rejects any other element with a ConfigException.
	 */
	protected   IHotConfigurableObj createNewHotConfigObj( Node newNode ) throws ConfigException
	{			
		String new_node_name = newNode.getNodeName();
		IHotConfigurableObj  ret_hotConfigurable=null;

		
		if ( new_node_name.equals( "#text" ) || new_node_name.equals( "#comment" ) ) ; // Do nothing
		else if ( new_node_name.equals( "InitStrAttr" ) ) {				
			// The child gets its own context from createCopy, with this carton's hierarchy
			// priority as its parent priority and this carton as its listener.
			AttrContext temp_initAttrContext = initAttrContext.createCopy();
			temp_initAttrContext.setAttr( "parent_hierarchy_priority", hierarchy_priority_str );
			temp_initAttrContext.setAttr( "iStrAttrActionListener", this );
			ret_hotConfigurable = new InitStrAttrCarton();
			ret_hotConfigurable.init( temp_initAttrContext );
			// beginConfig runs before updateConfig. The child may therefore call attrChanged
			// during this call, which needs loadingInfoImpl to be non-null.
			ret_hotConfigurable.beginConfig();
			ret_hotConfigurable.updateConfig( newNode );		
		} 		
		else {
			throw new ConfigException( "Unexpected Node: " + newNode.getNodeName() );  
		}
		return ret_hotConfigurable;
	}
	
			

	/**
	 * Builds the two infos separately, because the map info depends on map_pattern and
	 * fg_hanging_token_part_of_path_info while the weblet info does not.
	 */
	protected void processBeforeUpdateChildNodes( ) throws ConfigException {
		if( this.loadingMapInfoImpl==null|| 
				this.hotAttrContainer.hasAttrChange( "map_pattern" )||
				this.hotAttrContainer.hasAttrChange( "target_uri_path" )||
				this.hotAttrContainer.hasAttrChange( "priority" ) ||
				this.hotAttrContainer.hasAttrChange( "sib_priority" ) ||
				this.hotAttrContainer.hasAttrChange( "fg_delegate" ) ||
				this.hotAttrContainer.hasAttrChange( "fg_hanging_token_part_of_path_info" ))  
		{

			String temp_idt_name = this.hotAttrContainer.getAttrValue( "idt_name" );
			// target_uri_path is the load name of the map info and also, further down, the
			// identity name of the weblet info, which ties the mapping to the weblet it forwards
			// to.
			String temp_idt_load_name= this.hotAttrContainer.getAttrValue( "target_uri_path" );
			
			String temp_map_pattern = this.hotAttrContainer.getAttrValue( "map_pattern" );		
			String temp_delegate_priority_str ="0";
			String temp_usr_specified_priority_str = this.hotAttrContainer.getAttrValue( "priority" ); 
			String temp_sib_priority_str =  this.hotAttrContainer.getAttrValue( "sib_priority" ); 
			boolean temp_fg_hanging_token_part_of_path_info=false;
						
			if( this.hotAttrContainer.getAttrValue( "fg_delegate" ).equals( "true" )) 
				temp_delegate_priority_str ="1";
			
			if( this.hotAttrContainer.getAttrValue( "fg_hanging_token_part_of_path_info" ).equals( "true" )) 
				temp_fg_hanging_token_part_of_path_info=true;
		

			// Kept for rollback; it is null only before the first build, which decides between add
			// and update below.
			old_loadingMapInfoImpl = loadingMapInfoImpl;

			loadingMapInfoImpl=new LoadingMapInfoImpl(temp_idt_name,temp_idt_load_name,temp_map_pattern ,this.filePriorityCard , temp_delegate_priority_str,temp_usr_specified_priority_str, this.hierarchy_priority_str ,	temp_sib_priority_str, temp_fg_hanging_token_part_of_path_info );

			if(old_loadingMapInfoImpl!=null){
				this.iWebletMapInfoActionListener.updateWebletMapInfo(old_loadingMapInfoImpl, loadingMapInfoImpl);
			}
			else{
				this.iWebletMapInfoActionListener.addWebletMapInfo(loadingMapInfoImpl );				
			}
		}		

		// The weblet info is rebuilt on the first pass and when target_uri_path or a priority
		// changes.
		if( this.loadingInfoImpl==null||
				this.hotAttrContainer.hasAttrChange( "target_uri_path" )||
				this.hotAttrContainer.hasAttrChange( "priority" ) ||
				this.hotAttrContainer.hasAttrChange( "sib_priority" ) ||
				this.hotAttrContainer.hasAttrChange( "fg_delegate" )){
		
			String temp_idt_name = this.hotAttrContainer.getAttrValue( "target_uri_path" );
	
			
			String temp_delegate_priority_str ="0";
			String temp_usr_specified_priority_str = this.hotAttrContainer.getAttrValue( "priority" ); 
			String temp_sib_priority_str =  this.hotAttrContainer.getAttrValue( "sib_priority" ); 

			if( this.hotAttrContainer.getAttrValue( "fg_delegate" ).equals( "true" )) 
				temp_delegate_priority_str ="1";
						
			// Kept so that processAfterUpdateChildNodes can report an update and so that rollback
			// can restore it.
			old_loadingInfoImpl = this.loadingInfoImpl;
			 
			this.loadingInfoImpl=new LoadingInfoImpl(temp_idt_name,  this.filePriorityCard , temp_delegate_priority_str,temp_usr_specified_priority_str, 	hierarchy_priority_str,	temp_sib_priority_str  );

			 
			 //  the weblet class is fixed here instead of being read from the configuration
			this.loadingInfoImpl.setLoadClassName(fwd_mapper_weblet_class_name);
			// InitStrAttr children report only the values that change, so the others are carried
			// over from the previous info.
			this.loadingInfoImpl.setAttrsFrom(old_loadingInfoImpl);
			
			// Add Params from the following Items 
			this.loadingInfoImpl.setAttr( "target_uri_path" ,   this.hotAttrContainer.getAttrValue( "target_uri_path" )  );
			this.loadingInfoImpl.setAttr( "fg_remove_namespace_from_req_params" ,   this.hotAttrContainer.getAttrValue( "fg_remove_namespace_from_req_params" )    );
					
			// Forces the rebuilt info to be reported even when no child changes a value.
			this.fg_loading_init_attr_context_update=true;
			
		}
		else{
			// A value reported by a child then updates the registered info instead of adding it again.
			old_loadingInfoImpl = this.loadingInfoImpl;
		}
}
	
	
	
	protected void processAfterUpdateChildNodes( ) throws ConfigException {		
//WebletInfo	
		if( this.fg_loading_init_attr_context_update)
		{	
			// In the unchanged case, old_loadingInfoImpl is the same object as loadingInfoImpl, so
			// the update passes one object as both the old and the new info.
			if(old_loadingInfoImpl!=null){
				this.iWebletInfoActionListener.updateWebletInfo(old_loadingInfoImpl, loadingInfoImpl);
			}
			else{
				this.iWebletInfoActionListener.addWebletInfo(loadingInfoImpl );				
			}
			this.fg_loading_init_attr_context_update=false;		
		}//		if( this.fg_loading_init_attr_context_update)
		
	}
	
	protected void processDestroy( ){
		// Either field is null if destroy comes before any update pass.
		this.iWebletMapInfoActionListener.removeWebletMapInfo(loadingMapInfoImpl);
		this.iWebletInfoActionListener.removeWebletInfo( loadingInfoImpl );	
	}
	
	protected void processCommitConfig( ){
		// After commit, neither change can be rolled back.
		this.old_loadingMapInfoImpl=null;
		this.old_loadingInfoImpl=null;
	}
	
	protected void processRollbackConfig( ){
		if(this.old_loadingMapInfoImpl!=null ){
			// Restores the previous map info, reporting the swap in the reverse direction from the
			// earlier update.
			this.iWebletMapInfoActionListener.updateWebletMapInfo(loadingMapInfoImpl, old_loadingMapInfoImpl);
			this.loadingMapInfoImpl=old_loadingMapInfoImpl;
			this.old_loadingMapInfoImpl=null;  //仕事終わったので替わりに予備のold_...Impl をnullクリア
		}//if(old_loadingMapInfoImpl!=null)

		// When the weblet info was not rebuilt, old and current are the same object, so values
		// already set through attrChanged remain in it after rollback.
		if(old_loadingInfoImpl!=null){		
			this.iWebletInfoActionListener.updateWebletInfo(loadingInfoImpl, old_loadingInfoImpl);	
			this.loadingInfoImpl=old_loadingInfoImpl;
			this.old_loadingInfoImpl =null; 
		}
		
		// Prevents a rolled-back pass from being reported in a later processAfterUpdateChildNodes.
		if( this.fg_loading_init_attr_context_update) 	this.fg_loading_init_attr_context_update=false;		
		
	}//processRollbackConfig( ){
	
}
