/*
 * Registry of js filter loading infos that mirrors the jslet loader but produces JsFilter
 * instances. Infos are added under the name from getIdt_Name with a priority string. getJsFilter
 * looks one up by full path and wraps it in a LoadingInfoFilterConfigAdapter, while the
 * getDefaultJsFilter methods build a FilterConfigImpl straight from prefix, package and name. Each
 * getter creates a new JsFilter and calls its initConfig, which loads and evaluates the script at
 * once, so a missing or broken script surfaces as a ServerScriptRtException from the getter.
 * Registry changes, getJsFilter and the context accessors lock on the instance; the has, getAll
 * and emit queries do not.
 */
package com.nornevik.maplecat.jsfilter;

import com.nornevik.maplecat.config.ILoadingInfo;
import com.nornevik.maplecat.filter.FilterConfigImpl;
import com.nornevik.maplecat.filter.LoadingInfoFilterConfigAdapter;
import com.nornevik.maplecat.javascriptlet.JsletUtils;

import java.io.OutputStream;
import java.io.PrintStream;

import jp.nihonsoft.util.PriorityAndRegExPrecisionSortedParamContext;

public class JsFilterLoader {

    /**
     * Loading infos of the js filters, sorted by priority and regex precision
     **/
    protected PriorityAndRegExPrecisionSortedParamContext loadingInfoPriorityAndRegExPrecisionSortedParamContext = null;

    /**
     * Untyped context handed to each filter config; JsFilter.initConfig casts its config's context
     * to IJsScriptContext.
     */
    protected Object wrappingContext = null;

    /**
     * Creates a new instance of JsFilterLoader.
     **/
    public JsFilterLoader() {
        super();

        this.loadingInfoPriorityAndRegExPrecisionSortedParamContext = new PriorityAndRegExPrecisionSortedParamContext( false, true );
    }

    public Object getWrappingContext() {
        synchronized( this ) {
            return wrappingContext;
        }
    }

    public void setWrappingContext( Object wrappingContext ) {
        synchronized( this ) {
            this.wrappingContext = wrappingContext;
        }
    }

    public boolean hasJsFilterInfo( String info_name ) {
        return this.loadingInfoPriorityAndRegExPrecisionSortedParamContext.hasParam( info_name );
    }

    public JsFilter getDefaultJsFilter( String jsfilter_prefix, String jsfilter_package, String jsfilter_name ) {
        JsFilter jsFilter = new JsFilter();
        FilterConfigImpl filterConfigInfo = new FilterConfigImpl( jsfilter_name, wrappingContext );
        // These attribute names are the ones JsFilter.initConfig reads back to locate the script.
        filterConfigInfo.attrChanged( "jsfilter_prefix", jsfilter_prefix );
        filterConfigInfo.attrChanged( "jsfilter_package", jsfilter_package );
        filterConfigInfo.attrChanged( "jsfilter_name", jsfilter_name );
        jsFilter.initConfig( filterConfigInfo );
        return jsFilter;
    }

    public JsFilter getDefaultJsFilter( String jsfilter_full_path ) {
        JsFilter jsFilter = new JsFilter();
        // Splits with the jslet path rules, so tokens app, a, b, f give prefix app, package /a/b/
        // and name f.
        String[] jsfilter_param_arr = JsletUtils.getJsletInfoFromFullPath( jsfilter_full_path );
        String jsfilter_prefix = jsfilter_param_arr[0];
        String jsfilter_package = jsfilter_param_arr[1];
        String jsfilter_name = jsfilter_param_arr[2];
        FilterConfigImpl filterConfigInfo = new FilterConfigImpl( jsfilter_name, wrappingContext );
        filterConfigInfo.attrChanged( "jsfilter_prefix", jsfilter_prefix );
        filterConfigInfo.attrChanged( "jsfilter_package", jsfilter_package );
        filterConfigInfo.attrChanged( "jsfilter_name", jsfilter_name );
        jsFilter.initConfig( filterConfigInfo );
        return jsFilter;
    }


    public JsFilter getJsFilter( String jsfilter_full_path ) {
        synchronized( this ) {
            JsFilter ret_obj = null;
            // Null when nothing matches; otherwise the script is loaded and evaluated while the
            // loader's lock is held.
            Object temp_obj = loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParam( jsfilter_full_path );
            if ( temp_obj != null ) {
                ILoadingInfo iLoadingInfo = ( ILoadingInfo )temp_obj;
                ret_obj = new JsFilter();
                LoadingInfoFilterConfigAdapter loadingInfoFilterConfigAdapter = new LoadingInfoFilterConfigAdapter( iLoadingInfo, wrappingContext );
                ret_obj.initConfig( loadingInfoFilterConfigAdapter );
            }
            return ret_obj;
        }
    }

    public Object[] getAllJsFilterInfos() {
        return loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParamValues();
    }

    public Object[] getAllJsFilterInfosAsArr( Object[] type_arr ) {
        return loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParamValuesAsArr( type_arr );
    }

    public boolean hasJsFilterInfo( ILoadingInfo iLoadingInfo ) {
        // Matches by the info object rather than by name.
        return this.loadingInfoPriorityAndRegExPrecisionSortedParamContext.hasParamWithValue( iLoadingInfo );
    }

    public void addJsFilterInfo( ILoadingInfo iLoadingInfo, String priority_str ) {
        synchronized( this ) {
            // A null info fails here on getIdt_Name, while removeJsFilterInfo ignores null.
            this.loadingInfoPriorityAndRegExPrecisionSortedParamContext.addParam( iLoadingInfo.getIdt_Name(), iLoadingInfo, priority_str );
        }
    }

    public void removeJsFilterInfo( ILoadingInfo iLoadingInfo ) {
        synchronized( this ) {
            if ( iLoadingInfo == null ) {
                return;
            }
            String info_name = iLoadingInfo.getIdt_Name();
            this.loadingInfoPriorityAndRegExPrecisionSortedParamContext.removeParamWithKeyAndValue( info_name, iLoadingInfo );
        }
    }

    public void removeAllJsFilterInfos() {
        synchronized( this ) {
            this.loadingInfoPriorityAndRegExPrecisionSortedParamContext.removeAllParams();
        }
    }

    public void emit( OutputStream out ) {
        this.loadingInfoPriorityAndRegExPrecisionSortedParamContext.emit( out );
    }

    public void emit( PrintStream out ) {
        this.loadingInfoPriorityAndRegExPrecisionSortedParamContext.emit( out );
    }
}
