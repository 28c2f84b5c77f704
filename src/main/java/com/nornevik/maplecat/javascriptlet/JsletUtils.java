/*
 * Converts between a jslet's full path and its prefix, package and name parts.
 */
package com.nornevik.maplecat.javascriptlet;

import jp.nihonsoft.util.GenUtils;

public class JsletUtils {

    public static String getJsletFullPath( String jslet_prefix, String jslet_package, String jslet_name ) {
        String jslet_full_path = "";
        // The package must carry its own slashes: prefix app, package /a/b/ and name page give
        // /app/a/b/page, and with no package the result is /app/page.
        if ( GenUtils.isSpecified( jslet_package ) ) {
            jslet_full_path = "/" + jslet_prefix + jslet_package + jslet_name;
        }
        else {
            jslet_full_path = "/" + jslet_prefix + "/" + jslet_name;
        }
        return jslet_full_path;
    }

    /**
     * Splits a full jslet path into { prefix, package, name }.
     **/
    public static String[] getJsletInfoFromFullPath( String jslet_full_path ) {
        String[] ret_arr = new String[3];
        String[] jslet_path_token_arr = GenUtils.parseDelimitedToStrArray( jslet_full_path, "/" );
        ret_arr[2] = "";
        // The first token is the prefix, the last the name, and each token in between is appended
        // to the package with a leading slash; with one token the name stays empty and the package
        // null, and with two the package stays null.
        for( int i = 0; i < jslet_path_token_arr.length; i++ ) {
            if ( i == 0 ) {
                ret_arr[0] = jslet_path_token_arr[0];
            }
            else if ( i == jslet_path_token_arr.length - 1 ) {
                ret_arr[2] = jslet_path_token_arr[i];
            }
            else {
                ret_arr[1] = ( ret_arr[1] == null ? "" : ret_arr[1] ) + "/" + jslet_path_token_arr[i];
            }
        }
        // The trailing slash matches the package form that getJsletFullPath concatenates directly.
        if ( GenUtils.isSpecified( ret_arr[1] ) ) {
            ret_arr[1] = ret_arr[1] + "/";
        }
        return ret_arr;
    }

}
