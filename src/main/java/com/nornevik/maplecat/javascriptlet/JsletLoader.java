/*
 * Holds a registry of jslet loading infos and turns them into JavaScriptlet instances. Infos go in
 * through addJsletInfo under the name from getIdt_Name, together with a priority string. They come
 * out through getJslet, which looks up a full path and wraps the matching info with the current
 * wrapping context. The getDefaultJslet methods skip the registry and build a config straight from
 * prefix, package and name. Each getter builds a new JavaScriptlet per call, so setWrappingContext
 * has to run first or the configs get a null context. Registry changes, getJslet and the context
 * accessors lock on the instance, while the has, getAll and emit queries and getDefaultJslet do
 * not.
 */
package com.nornevik.maplecat.javascriptlet;

import com.nornevik.maplecat.config.ILoadingInfo;
import com.nornevik.maplecat.weblet.LoadingInfoWebletConfigAdapter;
import com.nornevik.maplecat.weblet.WebletConfigImpl;
import com.nornevik.weppli.IWeppliContext;

import java.io.OutputStream;
import java.io.PrintStream;

import jp.nihonsoft.util.PriorityAndRegExPrecisionSortedParamContext;

public class JsletLoader {

    /**
     * Loading infos of the jslets, sorted by priority and regex precision
     **/
    protected PriorityAndRegExPrecisionSortedParamContext loadingInfoPriorityAndRegExPrecisionSortedParamContext = null;

    /**
     * Context handed to every config built here; it stays null until setWrappingContext is called.
     */
    protected IWeppliContext wrappingContext = null;

    /**
     * Creates a new instance of JsletLoader.
     **/
    public JsletLoader() {
        super();
        // Created once here and never replaced by this class, so every method of this loader works
        // on the same registry.
        loadingInfoPriorityAndRegExPrecisionSortedParamContext = new PriorityAndRegExPrecisionSortedParamContext( false, true );
    }

    public IWeppliContext getWrappingContext() {
        synchronized( this ) {
            return wrappingContext;
        }
    }

    public void setWrappingContext( IWeppliContext wrappingContext ) {
        synchronized( this ) {
            this.wrappingContext = wrappingContext;
        }
    }

    public boolean hasJsletInfo( String info_name ) {
        return loadingInfoPriorityAndRegExPrecisionSortedParamContext.hasParam( info_name );
    }
    /**
     * Builds a jslet without consulting the registry: the three parts become the init attributes
     * jslet_prefix, jslet_package and jslet_name, and jslet_name doubles as the config's name.
     * wrappingContext is read here without taking the lock.
     */
    public JavaScriptlet getDefaultJslet( String jslet_prefix, String jslet_package, String jslet_name ) {
        JavaScriptlet javaScriptlet = new JavaScriptlet();
        WebletConfigImpl webletConfigInfo = new WebletConfigImpl( jslet_name, wrappingContext );
        webletConfigInfo.attrChanged( "jslet_prefix", jslet_prefix );
        webletConfigInfo.attrChanged( "jslet_package", jslet_package );
        webletConfigInfo.attrChanged( "jslet_name", jslet_name );
        javaScriptlet.initConfig( webletConfigInfo );
        return javaScriptlet;
    }

    public JavaScriptlet getDefaultJslet( String jslet_full_path ) {
        JavaScriptlet javaScriptlet = new JavaScriptlet();
        // For tokens app, a, b, page the split gives prefix app, package /a/b/ and name page; see
        // JsletUtils for how shorter paths come out.
        String[] jslet_param_arr = JsletUtils.getJsletInfoFromFullPath( jslet_full_path );
        String jslet_prefix = jslet_param_arr[0];
        String jslet_package = jslet_param_arr[1];
        String jslet_name = jslet_param_arr[2];
        WebletConfigImpl webletConfigInfo = new WebletConfigImpl( jslet_name, wrappingContext );
        webletConfigInfo.attrChanged( "jslet_prefix", jslet_prefix );
        webletConfigInfo.attrChanged( "jslet_package", jslet_package );
        webletConfigInfo.attrChanged( "jslet_name", jslet_name );
        javaScriptlet.initConfig( webletConfigInfo );
        return javaScriptlet;
    }

    public JavaScriptlet getJslet( String jslet_full_path ) {
        synchronized( this ) {
            JavaScriptlet ret_obj = null;
            // When the lookup finds nothing, null is returned and no jslet is built.
            Object temp_obj = loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParam( jslet_full_path );
            if ( temp_obj != null ) {
                ILoadingInfo iLoadingInfo = ( ILoadingInfo )temp_obj;
                ret_obj = new JavaScriptlet();
                LoadingInfoWebletConfigAdapter loadingInfoWebletConfigAdapter = new LoadingInfoWebletConfigAdapter( iLoadingInfo, wrappingContext );
                ret_obj.initConfig( loadingInfoWebletConfigAdapter );
            }
            return ret_obj;
        }
    }

    public Object[] getAllJsletInfos() {
        return loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParamValues();
    }

    public Object[] getAllJsletInfosAsArr( Object[] type_arr ) {
        return loadingInfoPriorityAndRegExPrecisionSortedParamContext.getParamValuesAsArr( type_arr );
    }

    /**
     * Checks by the info object rather than by name, unlike the String overload.
     */
    public boolean hasJsletInfo( ILoadingInfo iLoadingInfo ) {
        return loadingInfoPriorityAndRegExPrecisionSortedParamContext.hasParamWithValue( iLoadingInfo );
    }

    public void addJsletInfo( ILoadingInfo iLoadingInfo, String priority_str ) {
        synchronized( this ) {
            // A null info fails here on getIdt_Name, whereas removeJsletInfo returns quietly on
            // null.
            loadingInfoPriorityAndRegExPrecisionSortedParamContext.addParam( iLoadingInfo.getIdt_Name(), iLoadingInfo, priority_str );
        }
    }

    public void removeJsletInfo( ILoadingInfo iLoadingInfo ) {
        synchronized( this ) {
            if ( iLoadingInfo == null ) {
                return;
            }
            String info_name = iLoadingInfo.getIdt_Name();
            loadingInfoPriorityAndRegExPrecisionSortedParamContext.removeParamWithKeyAndValue( info_name, iLoadingInfo );
        }
    }

    public void removeAllJsletInfos() {
        synchronized( this ) {
            loadingInfoPriorityAndRegExPrecisionSortedParamContext.removeAllParams();
        }
    }

    public void emit( OutputStream out ) {
        loadingInfoPriorityAndRegExPrecisionSortedParamContext.emit( out );
    }

    public void emit( PrintStream out ) {
        loadingInfoPriorityAndRegExPrecisionSortedParamContext.emit( out );
    }
}
