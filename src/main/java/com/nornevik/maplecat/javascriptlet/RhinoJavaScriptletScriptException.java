/*
 * Script exception for a failing jslet that keeps the wrapped Rhino exception, the jslet's prefix,
 * package and name, the full path rebuilt from them, and a line number. When the caller passes -1,
 * the constructor tries to read the number from the wrapped message instead.
 */
package com.nornevik.maplecat.javascriptlet;

import com.nornevik.maplecat.nsp.ecmascript.AEcmaScriptException;

public class RhinoJavaScriptletScriptException extends AEcmaScriptException {

    protected Exception rhinoException = null;

    /**
     * -1 means the line is unknown.
     */
    private int line_number = -1;

    private String jslet_prefix = null;

    private String jslet_package = null;

    private String jslet_name = null;

    private String jslet_full_path = null;

    /**
     * Creates a new instance of RhinoJavaScriptletScriptException.
     * If no line number is given, it is taken from the exception message when present.
     **/
    public RhinoJavaScriptletScriptException( Exception re, String jslet_prefix, String jslet_package, String jslet_name, int line_number ) {
        // The suffix is appended with no separator, so the superclass message differs from
        // getSimpleMessage, which returns the wrapped message unchanged.
        super( re.getMessage() + "RhinoEcmaScriptException" );
        this.rhinoException = re;
        this.line_number = line_number;
        this.jslet_prefix = jslet_prefix;
        this.jslet_package = jslet_package;
        this.jslet_name = jslet_name;
        this.jslet_full_path = JsletUtils.getJsletFullPath( jslet_prefix, jslet_package, jslet_name );
        if ( line_number == -1 ) {
            String err_msg = re.getMessage();
            int line_number_start_marker = err_msg.lastIndexOf( "(<Unknown Source>#" );
            if ( line_number_start_marker != -1 ) {
                // 18 is the length of the marker "(<Unknown Source>#", so for a message ending in
                // "(<Unknown Source>#12)" the text between here and the next ")" is "12".
                int line_number_start_index = line_number_start_marker + 18;
                String line_number_str = err_msg.substring( line_number_start_index, err_msg.indexOf( ")", line_number_start_index ) );
                try {
                    this.line_number = Integer.parseInt( line_number_str );
                }
                catch( NumberFormatException nfe ) {
                    this.line_number = -1;
                }
            }
        }
    }

    public String getFullJsletPath() {
        return jslet_full_path;
    }

    public String getJslet_prefix() {
        return jslet_prefix;
    }

    public String getJslet_package() {
        return jslet_package;
    }

    public String getJslet_name() {
        return jslet_name;
    }

    @Override
    public int getLineNumber() {
        return line_number;
    }

    @Override
    public Throwable getOriginatingException() {
        return rhinoException;
    }

    @Override
    public String getSimpleMessage() {
        return rhinoException.getMessage();
    }
}
