/*
 * Turns the attributes of a FilterMap configuration element into a LoadingMapInfoImpl and keeps a
 * filter-map listener in step with it across configuration passes. init reads the listener, the
 * file priority card and the parent hierarchy priority from the context, and declares the
 * attributes with their defaults. processAfterUpdateChildNodes builds a fresh info when needed and
 * reports it as an add or an update. Commit forgets the previous info, rollback reinstates it and
 * reports the swap, and destroy removes the current info.
 */
package com.nornevik.maplecat.config.carton;

import com.nornevik.maplecat.config.HotAttrContainer;
import com.nornevik.maplecat.config.HotConfigObjContainer;
import com.nornevik.maplecat.config.LoadingMapInfoImpl;
import com.nornevik.maplecat.filter.IFilterMapInfoActionListener;
import com.nornevik.maplecat.priority.FilePriorityCard;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.config.ConfigException;

public class FilterMapCarton   extends AChildlessCartonBase {
	private  AttrContext	initAttrContext					= null;
	private String  hierarchy_priority_str =""  ;  // one level below the parent's hierarchy priority

	/**
	 * Makes init run its body once; later calls with another context are ignored.
	 */
	private  boolean 	fg_class_inited				= false;
	
	/**
	 * Info currently registered with the listener; it stays null until the first update pass.
	 */
	private  LoadingMapInfoImpl loadingMapInfoImpl =null;
	/**
	 * Info that was replaced in the current pass; kept only until the next commit or rollback.
	 */
	private  LoadingMapInfoImpl old_loadingMapInfoImpl =null;
	private  IFilterMapInfoActionListener iFilterMapInfoActionListener =null;
	private FilePriorityCard filePriorityCard =null;	
	
	public FilterMapCarton() {
	}

	public void init( AttrContext initContext ) {
		synchronized ( this ) {
			if ( !fg_class_inited ) {
				
				initAttrContext  = initContext;
				// Example: a parent_hierarchy_priority of "2" gives "3". A missing or non-numeric
				// value makes Integer.parseInt throw a NumberFormatException.
				hierarchy_priority_str=  ( Integer.parseInt( (String)initContext.getAttr("parent_hierarchy_priority") ) + 1 ) +"" ;
				this.iFilterMapInfoActionListener =(IFilterMapInfoActionListener)initContext.getAttr("iFilterMapInfoActionListener");
				this.filePriorityCard =(FilePriorityCard)  initContext.getAttr("file_priority_card"); 	

				
				// These fields and the value checkers are inherited from AChildlessCartonBase and
				// tell it which attribute identifies this element and which element name it
				// handles.
				idt_attr_name = "idt_name";
				element_name = "FilterMap"; 
				
				this.hotAttrContainer = new HotAttrContainer();
				this.hotAttrContainer.addNewAttr( "idt_name", "DEFAULT", strValChecker );  //  Unique Name
				this.hotAttrContainer.addNewAttr( "map_pattern", "*", strValChecker );  //  pattern to be maped( URL pattern or Filter Chain name)
				this.hotAttrContainer.addNewAttr( "filter_name", "", strValChecker );
				this.hotAttrContainer.addNewAttr( "priority", "0", intValChecker );
				this.hotAttrContainer.addNewAttr( "sib_priority", "0", intValChecker );
				this.hotAttrContainer.addNewAttr( "fg_delegate", "false", boolValChecker );
				this.hotAttrContainer.addNewAttr( "fg_hanging_token_part_of_path_info", "false", boolValChecker );
				
				this.hotConfigObjContainer = new HotConfigObjContainer();				  

				fg_class_inited = true;
			} 
		}		
	}  // initialize

	protected void processAfterUpdateChildNodes( ) throws ConfigException {
		// Rebuilt on the first pass or when map_pattern, filter_name, a priority or
		// fg_hanging_token_part_of_path_info change.
		if( this.loadingMapInfoImpl==null|| 
				this.hotAttrContainer.hasAttrChange( "map_pattern" )||
				this.hotAttrContainer.hasAttrChange( "filter_name" ) ||
				this.hotAttrContainer.hasAttrChange( "priority" ) ||
				this.hotAttrContainer.hasAttrChange( "sib_priority" ) ||
				this.hotAttrContainer.hasAttrChange( "fg_delegate" ) ||
				this.hotAttrContainer.hasAttrChange( "fg_hanging_token_part_of_path_info" )) 
		{
			// Only update when necessary
			
			String temp_idt_name = this.hotAttrContainer.getAttrValue( "idt_name" );
			String temp_idt_load_name= this.hotAttrContainer.getAttrValue( "filter_name" );
			
			String temp_map_pattern = this.hotAttrContainer.getAttrValue( "map_pattern" );		
			String temp_delegate_priority_str ="0";
			String temp_usr_specified_priority_str = this.hotAttrContainer.getAttrValue( "priority" ); 
			String temp_sib_priority_str =  this.hotAttrContainer.getAttrValue( "sib_priority" ); 
			boolean temp_fg_hanging_token_part_of_path_info=false;
						
			// The comparison is exact, so only the string "true" raises the delegate priority from
			// "0" to "1".
			if( this.hotAttrContainer.getAttrValue( "fg_delegate" ).equals( "true" )) 
				temp_delegate_priority_str ="1";
			
			if( this.hotAttrContainer.getAttrValue( "fg_hanging_token_part_of_path_info" ).equals( "true" )) 
				temp_fg_hanging_token_part_of_path_info=true;
		

			// The old info is kept so that a rollback can restore it.
			old_loadingMapInfoImpl = loadingMapInfoImpl;

			// A new object is built instead of editing the current one, so the listener receives
			// both the replaced and the replacing info.
			loadingMapInfoImpl=new LoadingMapInfoImpl(temp_idt_name,temp_idt_load_name,temp_map_pattern ,this.filePriorityCard , temp_delegate_priority_str,temp_usr_specified_priority_str, this.hierarchy_priority_str ,	temp_sib_priority_str, temp_fg_hanging_token_part_of_path_info );

			
			// old_loadingMapInfoImpl is null only when no info existed before, which makes this an
			// add instead of an update.
			if(old_loadingMapInfoImpl!=null){
				this.iFilterMapInfoActionListener.updateFilterMapInfo(old_loadingMapInfoImpl, loadingMapInfoImpl);
			}
			else{
				this.iFilterMapInfoActionListener.addFilterMapInfo(loadingMapInfoImpl );				
			}
		}
	}
	
	protected void processCommitConfig( ){
		// Once committed, the change can no longer be undone by processRollbackConfig.
		old_loadingMapInfoImpl=null;
	}
	
	protected void processRollbackConfig( ){
		if(old_loadingMapInfoImpl!=null){
			// The arguments are in the reverse order from the update in
			// processAfterUpdateChildNodes, so the listener sees the new info replaced by the old
			// one. When no old info is kept, rollback leaves the listener and the fields
			// unchanged.
			this.iFilterMapInfoActionListener.updateFilterMapInfo(loadingMapInfoImpl, old_loadingMapInfoImpl);
			loadingMapInfoImpl=old_loadingMapInfoImpl;
			old_loadingMapInfoImpl=null;  //仕事終わったので替わりに予備のold_...Impl をnullクリア

		}		
	}
	
	protected void processDestroy()  {
		// Removes whichever info is current; the field is still null if no update pass has run.
		iFilterMapInfoActionListener.removeFilterMapInfo(  loadingMapInfoImpl );		
	}
	

	
	
}
