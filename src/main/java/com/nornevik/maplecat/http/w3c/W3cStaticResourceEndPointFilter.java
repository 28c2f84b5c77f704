/*
 * Serves files from the weppli context's resource tree as an end-point filter. service turns the
 * request into a context-relative path and resolves it through the context to a file. It then
 * picks a content type and streams the bytes, or, for a directory, redirects to the first
 * configured default file that exists. Files ending in .nsp are sent as plain-text source unless
 * view source is disallowed for the whole context or by the file's first-line page directive. A
 * request that is neither served nor redirected ends in the configured 404 redirect or a 404
 * error, and initConfig must run first because service reads the context and default file list it
 * stores.
 */
package com.nornevik.maplecat.http.w3c;

import com.nornevik.maplecat.file.FileManager;
import com.nornevik.maplecat.filter.IEndPointFilter;
import com.nornevik.maplecat.http.util.WebUri;
import com.nornevik.maplecat.nsp.node.PageDirectiveNodeImpl;
import com.nornevik.maplecat.nsp.node.PageDirectiveNodeParser;
import com.nornevik.maplecat.weppli.WeppliContextCore;
import com.nornevik.weppli.AWebletOutputStream;
import com.nornevik.weppli.IFilterChain;
import com.nornevik.weppli.IFilterConfig;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IHttpWebletResponse;
import com.nornevik.weppli.WebletOutputWriter;
import com.nornevik.weppli.WebletRtException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import jp.nihonsoft.util.GenUtils;

import org.w3c.www.mime.Utils;

public class W3cStaticResourceEndPointFilter implements IEndPointFilter {
	IFilterConfig iFilterConfig = null; 
	WeppliContextCore weppliContextCore = null;
	/**
	 * Default directory files in the order they are tried; the list stays empty, so directories
	 * are never redirected, unless initConfig finds default_dir_files.
	 */
	String[] default_dir_file_arr = new String[0];
	/**
	 * Kept equal to the array length; initConfig resets both together.
	 */
	int default_dir_file_count = default_dir_file_arr.length;
	static final int REQ_BUFF_SIZE = 8192;
	/**
	 * The char that a read() result of -1 becomes when cast to char, so the first-line loop can
	 * still detect end of file after the cast.
	 */
	static final char EOF_CHAR = 65535;

	@Override
	public void initConfig(IFilterConfig iFilterConfig) {
		this.iFilterConfig = iFilterConfig;
		weppliContextCore = (WeppliContextCore)iFilterConfig.getContext();
		
		// Comma-separated, e.g. "index.html,index.nsp" yields two names tried in that order; a
		// missing, empty or "null" value keeps the empty list.
		String default_dir_files = iFilterConfig.getInitAttr("default_dir_files");
		if(isSpecified(default_dir_files)) {
			default_dir_file_arr = GenUtils.parseCommaDelimitedToStrArray(default_dir_files);
			default_dir_file_count = default_dir_file_arr.length;
		}
		
	}

	@Override
	public boolean processRequestUri(WebUri reqWebUri) {
		// The target counts as executable exactly when the requested path exists, and the method
		// always returns true.
		reqWebUri.setFg_execution_target_exists(reqWebUri.getFg_path_really_exists());
		return true;
	}
	
	@Override
	public void handleFilter(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse, IFilterChain chain) {  
		//The filter chain is not used; the request is handled directly by service.
		service(iHttpWebletRequest, iHttpWebletResponse);
	}	
		
	@Override
	public void service(IHttpWebletRequest iHttpWebletRequest, IHttpWebletResponse iHttpWebletResponse) {
		
	
		String resource_path = null; 
		String weppli_context_path = null;
		String path_info = null;
		
		//check if adjusted request or not...
		boolean fg_is_adjusted_request = false;
		// Only the exact string "true" switches all three values to the ADJUSTED_* CGI variables;
		// any other value, or none, uses the request's own path, context path and path info.
		String fg_is_adjusted_request_str = iHttpWebletRequest.getCgiVar("ADJUSTED_REQUEST");
		if(fg_is_adjusted_request_str != null) {
			if(fg_is_adjusted_request_str.equals("true")) fg_is_adjusted_request = true;
		}
		
		if(fg_is_adjusted_request) {
			resource_path = iHttpWebletRequest.getCgiVar("ADJUSTED_WEBLET_FULL_PATH");
		} else {
			resource_path = iHttpWebletRequest.getWebletFullPath();
		} 
		
		if(fg_is_adjusted_request) {
			weppli_context_path = iHttpWebletRequest.getCgiVar("ADJUSTED_WEPPLI_CONTEXT_PATH");
		} else {
			weppli_context_path = iHttpWebletRequest.getWeppliContextPath(); 
		}
		
		
		if(fg_is_adjusted_request) {
			path_info = iHttpWebletRequest.getCgiVar("ADJUSTED_PATH_INFO");
		} else {
			path_info = iHttpWebletRequest.getPathInfo();
		}
		
		
		//resource path relative to the weppli context
		String servlet_resource_path = resource_path.substring(weppli_context_path.length());
		
		
		// The context-relative part may lack a leading slash, e.g. "/shop" under context "/shop"
		// leaves "" and becomes "/", while "/shop/img/a.png" gives "/img/a.png" unchanged;
		// resource_path is assumed to start with the context path, or substring throws.
		if(!GenUtils.strStartsWith(servlet_resource_path, "/")) {
			servlet_resource_path = new StringBuilder(String.valueOf('/')).append(servlet_resource_path).toString();
		}
		

		// A null URL means the context has no such resource, and control falls straight to the 404
		// handling below.
		URL resourceUrl = weppliContextCore.getResourceUrl(servlet_resource_path);
		try {
			
			// Set only after content has been written or a redirect sent; every path that leaves
			// it false ends in the 404 handling.
			boolean fg_file_found = false;
			
			if(resourceUrl != null) {
			
				File resourcePath = FileManager.me.createFileObjWithRawPathUsingUri(resourceUrl.getPath());
		
	
				// Anything that is not a regular file, such as a directory, goes to the
				// default-file branch.
				if(resourcePath.isFile()) {
					
					//if .nsp file, handle view source.
					String content_name = resourcePath.getName();
					String temp_content_type = null;
					
					if(content_name.endsWith(".nsp")) {
						
						boolean fg_disallow_view_src = false;
						// The context-wide setting wins, so the file is not even opened to look
						// for a directive.
						if(weppliContextCore.isDisallowViewSource()) {
							fg_disallow_view_src = true;
						} else  {
							//Looking for <%@ ... %> in the first line.
							FileInputStream fileInputStream = new FileInputStream(resourcePath);
							char curr_char = 0;
							StringBuffer curr_strBuffer = new StringBuffer();
							// Each byte becomes one char, and reading stops at end of file, line
							// feed or carriage return, so only the first line is kept.
							while((curr_char=(char)fileInputStream.read())!=EOF_CHAR&&curr_char != 10&&curr_char != 13) {//read() returns -1 at EOF
								curr_strBuffer.append(curr_char);
							}
							fileInputStream.close();
	
							String first_line = curr_strBuffer.toString();				
	
							// Taken before trimming, so it is the zero-based column of the first
							// '<' in the line as written; it is passed to the parser together with
							// line number 1.
							int lt_start_col_number = first_line.indexOf('<');
							first_line = first_line.trim();
							if(first_line.startsWith("<%@")) {
								PageDirectiveNodeParser pageDirectiveNodeParser = new PageDirectiveNodeParser();
								PageDirectiveNodeImpl firstPageDirectiveNodeImpl = pageDirectiveNodeParser.parse(
									new StringBuffer(first_line), servlet_resource_path, 1, lt_start_col_number);
								String disallow_view_src = firstPageDirectiveNodeImpl.getAttribute("disallow_view_src");
								
								if(isSpecified(disallow_view_src)) {
									
									// Any value starting with t or T counts as true, e.g. "true"
									// or "TRUE"; values such as "false" or "no" leave view source
									// allowed.
									if(disallow_view_src.toLowerCase().startsWith("t")) {
										fg_disallow_view_src = true;
									}
								}
							}
						}
						
						if(fg_disallow_view_src) {
							iHttpWebletResponse.setContentType("text/html; charset=ISO-8859-1");
							iHttpWebletResponse.sendError(403, "Server view source disallowed.");
							return;
						}
						//view source - set text/plain as content type, please note that it is not text/html.
						iHttpWebletResponse.setContentType("text/plain");

					} else {
						// Lookup order is the context's own mapping, then a guess from the file
						// name, then the context default, so a configured mapping overrides the
						// guess.
						temp_content_type = weppliContextCore.getMappedContentType(content_name);
						if(temp_content_type == null) {
							temp_content_type = org.w3c.www.mime.Utils.guessContentTypeFromName(content_name);
						}
						
						if(temp_content_type == null) {
							temp_content_type = weppliContextCore.getDefaultContentType();	
						}

						iHttpWebletResponse.setContentType(temp_content_type);
					}
					
					// Set from the file's byte length before either copy path runs.
					iHttpWebletResponse.setContentLength((int)resourcePath.length());
					
					FileInputStream fileInputStream = new FileInputStream(resourcePath);
					try {
					
					boolean fg_from_include_dispatcher = false;
					// Only the attribute value "true" selects the character path below.
					String req_fg_from_include_dispatcher_str = (String)iHttpWebletRequest.getAttr("Motor.fg_from_include_dispatcher");
					if(isSpecified(req_fg_from_include_dispatcher_str) && req_fg_from_include_dispatcher_str.equals("true")) {
						fg_from_include_dispatcher = true;
					}
					
					// Included output is decoded with the response charset and written as chars;
					// the body writer itself is left open after the copy.
					if(fg_from_include_dispatcher) {
						//included content goes through the body writer using the response charset
						InputStreamReader fileInputStreamReader = new InputStreamReader(fileInputStream, iHttpWebletResponse.getCharset());
						WebletOutputWriter webleOutputWriter = iHttpWebletResponse.getBodyWriter();
						char[] char_arr = new char[REQ_BUFF_SIZE];
						int read_char_count = 0;
						while((read_char_count=fileInputStreamReader.read(char_arr))!=-1) {
							webleOutputWriter.write(char_arr, 0, read_char_count);
						}
						fg_file_found = true;
						fileInputStreamReader.close();
					} else {
						// A direct request copies raw bytes in 8192-byte chunks, then closes the
						// body output stream once the whole file is written.
						AWebletOutputStream aWebleOutputStream = iHttpWebletResponse.getBodyOutputStream();
						byte[] byte_arr = new byte[REQ_BUFF_SIZE];
						int read_byte_count = 0;
						while((read_byte_count=fileInputStream.read(byte_arr))!=-1) {
							aWebleOutputStream.write(byte_arr, 0, read_byte_count);
						}
						fg_file_found = true;
						fileInputStream.close();
						aWebleOutputStream.close();
					}
					} finally {
						// Closing here also covers an exception thrown during either copy.
						fileInputStream.close();
					}
					
				} else {
					//directory found
					if(!isSpecified(path_info)) {
						//directory redirection to the first existing default file
						File temp_resourcePath = null;
						// Runs only when there is no path info, and stops at the first name that
						// exists, e.g. with "index.html,index.nsp" and only index.nsp present,
						// "/app/docs" redirects to "/app/docs/index.nsp"; if nothing is found the
						// flag stays false and a 404 follows.
						for(int i=0; i<default_dir_file_count; i++) {					
							temp_resourcePath = FileManager.me.createFileObj(resourcePath, default_dir_file_arr[i]);
							if(temp_resourcePath.exists()) {
								
								String redirect_path = resource_path;
								// The separator is added only if absent, so "/app/docs/" does not
								// become "/app/docs//index.html".
								if(!redirect_path.endsWith("/")) {
									redirect_path = new StringBuilder(String.valueOf(redirect_path)).append("/").toString();
								}
								redirect_path = new StringBuilder(String.valueOf(redirect_path)).append(default_dir_file_arr[i]).toString();
								
								String append_session_info_to_directory_redirection = weppliContextCore.getInitAttr("firecat_append_session_info_to_directory_redirection");
								// Session details are appended only when the context attribute is
								// exactly "true".
								if(isSpecified(append_session_info_to_directory_redirection) && append_session_info_to_directory_redirection.equals("true")) {
									redirect_path = iHttpWebletResponse.appendRedirectSessionInfo(redirect_path);
								}
								
								iHttpWebletResponse.sendRedirect(redirect_path);
								fg_file_found = true;
								break;
							}
						}
						
					}
					

				}
				
			}
			
			
			// A configured redirect URL replaces the 404 error page entirely.
			if(!fg_file_found) {
				//404 redirect url handling.
				String error_404_redirect_url = weppliContextCore.getInitAttr("firecat_error_404_redirect_url");	
					
				if(isSpecified(error_404_redirect_url)) {
					iHttpWebletResponse.sendRedirect(error_404_redirect_url);
				} else {
					iHttpWebletResponse.setContentType("text/html; charset=ISO-8859-1");
					iHttpWebletResponse.sendError(404, "File not found.");
				}
	

			}
		
		} catch (IOException ioe) {
			// service declares no checked exceptions, so I/O failures while reading or writing
			// leave as this runtime exception.
			throw new WebletRtException(ioe);
		}
		
	}
	
	@Override
	public void destroy() {
	}

	/**
	 * False for null, the empty string and the literal text "null"; true for anything else,
	 * including blanks such as " ".
	 */
	public boolean isSpecified(String value) { 
		boolean result = false;
		
		if (value != null && !(value.equals(""))&&!(value.equals("null"))) {
			result = true;
		}
		
		return result;
	}


}
