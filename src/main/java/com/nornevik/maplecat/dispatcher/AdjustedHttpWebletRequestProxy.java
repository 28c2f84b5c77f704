package com.nornevik.maplecat.dispatcher;

import com.nornevik.maplecat.http.util.WebUri;
import com.nornevik.maplecat.weppli.WeppliContextCore;
import com.nornevik.weppli.AWebletInputStream;
import com.nornevik.weppli.IHttpSessionContext;
import com.nornevik.weppli.IHttpWebletRequest;
import com.nornevik.weppli.IRequestDispatcher;
import com.nornevik.weppli.IUserPrincipal;
import com.nornevik.weppli.WebCookie;
import com.nornevik.weppli.WebLocale;
import com.nornevik.weppli.WebletInputReader;
import com.nornevik.weppli.WebletRtException;

import java.io.UnsupportedEncodingException;

import jp.nihonsoft.util.GenUtils;
import jp.nihonsoft.util.StrParamContext;
import jp.nihonsoft.util.StrVector;

/**
 * An implementation of the IHttpWebletRequest interface 
 * that "adjust" the paths originally obtained from the original 
 * IHttpWebletRequest instance according to the weblet_alias that 
 * is used for calling the original IHttpWebletRequest instance.
 * 
 * The adjusting process is carried out as follows.
 * 
 * <nearest>{@link #getRequestUriPath()}
 * </nearest> <nearest>{@link #getRequestUrlPath()}
 * </nearest> <nearest>{@link #getQueryString()}
 * </nearest> <nearest>{@link #getSessionContext()}
 * </nearest> <nearest>{@link #getSessionContext(boolean)}
 * </nearest> 
 */
public class AdjustedHttpWebletRequestProxy 
	implements IHttpWebletRequest {

	/**
	 * Path, query and weblet-name getters read adjustedWebUri. Parameter lookups may read
	 * adjustedParamContext. Every other call goes to this wrapped request.
	 */
	private IHttpWebletRequest wrappedHttpWebletRequest = null;
	private WebUri adjustedWebUri = null;
	
	private WeppliContextCore weppliContextCore = null;

	/**
	 * Non-null only when the constructor received dispatch parameters. It then holds a copy of
	 * those parameters plus every value of every parameter on the wrapped request.
	 */
	private StrParamContext adjustedParamContext = null;
	
	@SuppressWarnings("unused")
	private boolean fg_prepared_req_param = false;

	public AdjustedHttpWebletRequestProxy(
			IHttpWebletRequest wrappedHttpWebletRequest,
			WeppliContextCore weppliContextCore,
			WebUri adjustedWebUri,
			StrParamContext dispatchParamContext) {
		
		this.wrappedHttpWebletRequest = wrappedHttpWebletRequest;
		this.adjustedWebUri = adjustedWebUri;
		this.weppliContextCore = weppliContextCore;
		
		if(dispatchParamContext != null){
			// Cloned so that adding the request's parameters does not change the caller's dispatch
			// context. The dispatch entries are in place before any request value is added.
			adjustedParamContext = (StrParamContext)dispatchParamContext.clone();
			
			String[] parameter_name_arr = wrappedHttpWebletRequest.getUniqueReqParamNames();
			
			int parameter_count = parameter_name_arr.length;
			// All values of each name are added, not just the first, so multi-valued parameters
			// keep every value.
			for(int i = 0; i < parameter_count; i++){
				
				String[] parameter_value_arr = wrappedHttpWebletRequest.getAllReqParamValuesForName(parameter_name_arr[i]);
				
				int parameter_value_count = parameter_value_arr.length;
					for(int j = 0; j < parameter_value_count; j++){
						adjustedParamContext.addParam(parameter_name_arr[i],parameter_value_arr[j]);
					}
			}
		}
	}
	/**
	 * Returns the first value of the specified request parameter.
	 * 
	 * @param param_name	Name of the request parameter.
	 * @return If the specified parameter exists, returns its value.  
	 * 			Otherwise <code>null</code> is returned.
	 */
	@Override
	public String getReqParam(String param_name){
		
		String ret_str = null;
		
		// Without dispatch parameters, the lookup goes to the wrapped request unchanged.
		if(adjustedParamContext != null)
			ret_str = adjustedParamContext.getParam(param_name);
		else
			ret_str = wrappedHttpWebletRequest.getReqParam(param_name);
		
		return ret_str;
		
	}

	/**
	 * Returns the names of all the unique request parameters 
	 * of a http request.
	 * 
	 * @return Names of all the unique request parameters 
	 * 			of a http request.
	 * @see <nearest>{@link #getAllReqParamValuesForName(String)}
	 * </nearest> <here>{@link #getReqParam(String)}</here> 
	 */
	@Override
	public String[] getUniqueReqParamNames() {

		String[] ret_arr = null;
		
		
		// Names from adjustedParamContext come first. Wrapped names are appended only when absent,
		// so each name appears once.
		if(adjustedParamContext != null){
			
			//先にadjustedParamContextから取得。
			StrVector temp_all_names = new StrVector(adjustedParamContext.getUniqueParamKeys());
			//あらためて、受け取ったリクエストから取得し、重複を避けつつ加える。
			String[] unique_req_param_name_arr = wrappedHttpWebletRequest.getUniqueReqParamNames();

			for(int i = 0; i < unique_req_param_name_arr.length; i ++){
				if(!temp_all_names.contains(unique_req_param_name_arr[i]))
					temp_all_names.addStr(unique_req_param_name_arr[i]);
			}
			
			ret_arr = temp_all_names.getAllStrs();

		}else
			ret_arr = wrappedHttpWebletRequest.getUniqueReqParamNames();
		
		return ret_arr;
		
	}
	
	/**
	 * Path parameters are not supported by this proxy.
	 * 
	 * @param param_name	Name of the path parameter.
	 * 
	 * @return	Always <code>null</code>.
	 */
	@Override
	public String getPathParam(String param_name) {
		return null;
	}	
	
	@Override
	public String getRequestUriPath() {
		String ret_str = adjustedWebUri.getRaw_uri();
		
		if(ret_str != null){
			// Drops the query part. For example "/ctx/w?a=1" gives "/ctx/w". A null raw uri
			// returns null.
			int index = ret_str.indexOf('?');
			
			if(index != -1)
				ret_str = ret_str.substring(0,index);
		}
		return ret_str;
	}
	
	/**
	 * @see #getRequestUriPath()
	 */
	@Override
	public String getRequestUrlPath() {
		boolean fg_secure = isSecureConn();
		StringBuffer ret_stringBuffer = new StringBuffer(fg_secure ? "https://" : "http://");
		ret_stringBuffer.append(getServerName());
		
		int server_port_int = getServerPort();
		if(server_port_int != (fg_secure ? 443 : 80))
			ret_stringBuffer.append(":"+server_port_int);
		
		ret_stringBuffer.append(getRequestUriPath());
		
		return ret_stringBuffer.toString();
	}
	
	/**
	 * Returns the session context associated with this request in this context. 
	 * A new session context will be created if a session context does not yet 
	 * exits in this context.
	 * Returned session context is in a valid status 
	 * (that is, is within the session timeout 
	 * and is not in an invalidated status).
	 * 
	 * @return Session context associated with this request in this context.
	 */
	@Override
	public IHttpSessionContext getSessionContext() {
		
		return getSessionContext(true);
		
	}

	/**
	 * Returns the session context associated with this request in this context. 
	 * A new session context will be created 
	 * only if <code>create</code> is <code>true</code> 
	 * and a session context does not yet exits in this context.
	 * Returned session context is in a valid status 
	 * (that is, is within the session timeout 
	 * and is not in an invalidated status).

	 * @param create	<code>true</code> to create a new session context 
	 * 					if necessary, false to return null to a caller 
	 * 					if a session context does not yet exist in this context.
	 * @return	Session context associated with this request in this context. 
	 * 			null if <code>create</code> is <code>false</code> 
	 * 			and a session context does not yet exist in this context.	
	 */
	@Override
	public IHttpSessionContext getSessionContext(boolean create) {

		// The wrapped request decides whether a session exists or is created. Its id is then
		// looked up again in weppliContextCore, and that lookup's result is returned.
		IHttpSessionContext ret_httpSession = wrappedHttpWebletRequest.getSessionContext(create);
		
		if(ret_httpSession != null)
			ret_httpSession = weppliContextCore.getValidHttpSessionContextForSession_id(
					ret_httpSession.getSessionId());

		return ret_httpSession;
		
	}

	@Override
	public String[] getAllHeadersForName(String header_name) {
		return wrappedHttpWebletRequest.getAllHeadersForName(header_name);
	}

	@Override
	public String[] getAllReqParamValuesForName(String param_name) {
		// Reads only the wrapped request. Values held only in adjustedParamContext do not appear
		// here, unlike getReqParam and getUniqueReqParamNames.
		return wrappedHttpWebletRequest.getAllReqParamValuesForName(param_name);
	}

	@Override
	public Object getAttr(String attr_name) {
		return wrappedHttpWebletRequest.getAttr(attr_name);
	}

	@Override
	public String[] getAttrNames() {
		return wrappedHttpWebletRequest.getAttrNames();
	}

	@Override
	public String getAuthType() {
		return wrappedHttpWebletRequest.getAuthType();
	}

	@Override
	public AWebletInputStream getBodyInputStream() {
		return wrappedHttpWebletRequest.getBodyInputStream();
	}

	@Override
	public WebletInputReader getBodyReader() {
		return wrappedHttpWebletRequest.getBodyReader();
	}

	@Override
	public String getCharset() {
		return wrappedHttpWebletRequest.getCharset();
	}

	@Override
	public int getContentLength() {
		return wrappedHttpWebletRequest.getContentLength();
	}

	@Override
	public String getContentType() {
		return wrappedHttpWebletRequest.getContentType();
	}

	@Override
	public String getHeader(String header_name) {
		return wrappedHttpWebletRequest.getHeader(header_name);
	}

	@Override
	public long getHeaderAsDateInMilliSecs(String header_name) {
		return wrappedHttpWebletRequest.getHeaderAsDateInMilliSecs(header_name);
	}

	@Override
	public int getHeaderAsInt(String header_name) {
		return wrappedHttpWebletRequest.getHeaderAsInt(header_name);
	}

	@Override
	public String[] getHeaderNames() {
		return wrappedHttpWebletRequest.getHeaderNames();
	}

	@Override
	public String getLocalAddr(){
		return wrappedHttpWebletRequest.getLocalAddr();
	}

	@Override
	public String getLocalHost() {
		return wrappedHttpWebletRequest.getLocalHost();
	}

	@Override
	public int getLocalPort() {
		return wrappedHttpWebletRequest.getLocalPort();
	}

	@Override
	public WebLocale getLocale() {
		return wrappedHttpWebletRequest.getLocale();
	}

	@Override
	public WebLocale[] getLocales() {
		return wrappedHttpWebletRequest.getLocales();
	}

	/**
	 * Unlike {@link #getPathInfoAsStrArr()}, 
	 * this method returns the decoded path info (uri encoding is decoded) 
	 * which will be a raw String object without any kind of separation.
	 *  
	 * @return The path info that follows the request uri path of this request.
	 */
	@Override
	public String getPathInfo() {
		
		String ret_str = null;
		
		try {
			// Decodes with the request's charset. An unsupported charset is rethrown as the
			// unchecked WebletRtException.
			String path_info = adjustedWebUri.getPath_info();
			ret_str = GenUtils.decodeFormUrl((path_info == null) ? null : path_info.replace("+", "%2B"),getCharset());
		} 
		catch(UnsupportedEncodingException uee) {
			throw new WebletRtException(uee);
		}
		
		return ret_str;
		
	}

	/**
	 * @return The path info of the wrapped request as a String array.
	 */
	@Override
	public String[] getPathInfoAsStrArr() {
		// Unlike getPathInfo and getRawPathInfo, this comes from the wrapped request rather than
		// the adjusted uri.
		return wrappedHttpWebletRequest.getPathInfoAsStrArr();
	}

	@Override
	public String getPathTranslated() {
		return wrappedHttpWebletRequest.getPathTranslated();
	}

	/**
	 * @see #getRequestUriPath()
	 */
	@Override
	public String getQueryString() {
		// Taken from the adjusted uri, so it may differ from the wrapped request's query string.
		return adjustedWebUri.getQuery_string();
	}
	
	/**
	 * @return The path info which is not uri decoded.
	 * @see #getPathInfo()
	 */
	@Override
	public String getRawPathInfo() {
		return adjustedWebUri.getPath_info();
	}

	@Override
	public String getRawPathTranslated() {
		return wrappedHttpWebletRequest.getRawPathTranslated();
	}

	@Override
	public String getRemoteAddr() {
		return wrappedHttpWebletRequest.getRemoteAddr();
	}

	@Override
	public String getRemoteHost() {
		return wrappedHttpWebletRequest.getRemoteHost();
	}

	@Override
	public int getRemotePort() {
		return wrappedHttpWebletRequest.getRemotePort();
	}

	@Override
	public String getRemoteUser() {
		return wrappedHttpWebletRequest.getRemoteUser();
	}

	@Override
	public IUserPrincipal getRemoteUserPrincipal() {
		return wrappedHttpWebletRequest.getRemoteUserPrincipal();
	}

	@Override
	public String getReqMethod() {
		return wrappedHttpWebletRequest.getReqMethod();
	}

	@Override
	public IRequestDispatcher getRequestDispatcher(String uri_path) {
		return wrappedHttpWebletRequest.getRequestDispatcher(uri_path);
	}

	@Override
	public String getRequestedSessionId() {
		return wrappedHttpWebletRequest.getRequestedSessionId();
	}

	@Override
	public String getServerName() {
		return wrappedHttpWebletRequest.getServerName();
	}

	@Override
	public int getServerPort() {
		return wrappedHttpWebletRequest.getServerPort();
	}

	@Override
	public String getServerProtocol() {
		return wrappedHttpWebletRequest.getServerProtocol();
	}

	@Override
	public String getServerScheme() {
		return wrappedHttpWebletRequest.getServerScheme();
	}

	@Override
	public WebCookie[] getWebCookies() {
		return wrappedHttpWebletRequest.getWebCookies();
	}
	
	/**
	 * @return Pathname of the weblet that is serving this request, 
	 * 			taken from the adjusted uri.
	 * @see #getWeppliContextPath()
	 */
	@Override
	public String getWebletFullPath() {
		return adjustedWebUri.getWeblet_full_path();
	}
	
	@Override
	public String getWeppliContextPath() {
		return adjustedWebUri.getWeppli_context_path();
	}

	@Override
	public String getWebletDirPathRelativeToWeppliContext() {
		return adjustedWebUri.getWeblet_context_relative_dir();
	}

	@Override
	public String getWebletName() {
		return adjustedWebUri.getWeblet_name();
	}

	@Override
	public boolean isRequestedSessionIdFromCookie() {
		return wrappedHttpWebletRequest.isRequestedSessionIdFromCookie();
	}

	@Override
	public boolean isRequestedSessionIdFromUrl() {
		return wrappedHttpWebletRequest.isRequestedSessionIdFromUrl();
	}

	@Override
	public boolean isRequestedSessionIdValid() {
		return wrappedHttpWebletRequest.isRequestedSessionIdValid();
	}

	@Override
	public boolean isSecureConn() {
		return wrappedHttpWebletRequest.isSecureConn();
	}

	@Override
	public void removeAttr(String attr_name) {
		wrappedHttpWebletRequest.removeAttr(attr_name);
	}

	@Override
	public void setAttr(String attr_name, Object attr_value) {
		wrappedHttpWebletRequest.setAttr(attr_name, attr_value);
	}

	@Override
	public void setCharset(String charset) {
		wrappedHttpWebletRequest.setCharset(charset);
	}

	@Override
	public String getCgiVar(String var_name) {
		return wrappedHttpWebletRequest.getCgiVar(var_name);
	}
	
	public boolean isSpecified(String str) {
		boolean result = false;
		
		// Null, the empty string and the literal text "null" count as not specified. The match is
		// case-sensitive, so "NULL" counts as specified.
		if(str != null && !str.equals("") && !str.equals("null"))
			result = true;
		
		return result;
	}
}
