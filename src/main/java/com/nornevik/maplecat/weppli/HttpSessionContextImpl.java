package com.nornevik.maplecat.weppli;

import com.nornevik.weppli.IHttpSessionContext;

import jp.nihonsoft.util.AttrContext;

/**
 * The session context of one weppli under one host-wide session id.
 */
public class HttpSessionContextImpl implements IHttpSessionContext {
	private String session_id = null;
	private AttrContext sessionAttrContext = new AttrContext();
	private WeppliSessionManager weppliSessionManager = null;

	public HttpSessionContextImpl(String session_id, WeppliSessionManager weppliSessionManager) {
		this.session_id = session_id;
		this.weppliSessionManager = weppliSessionManager;
	}

	public String getSessionId() {
		return session_id;
	}
	public Object getAttr(String attr_name) {
		return sessionAttrContext.getAttr(attr_name);
	}
	public String[] getAttrNames() {
		return sessionAttrContext.getAttrKeys();
	}
	public void setAttr(String attr_name, Object attr_value) {
		sessionAttrContext.setAttr(attr_name, attr_value);
	}
	public void removeAttr(String attr_name) {
		sessionAttrContext.removeAttr(attr_name);
	}

	/**
	 * Drops the attributes and ends the session id for the whole host.
	 */
	public void invalidate() {
		sessionAttrContext.removeAllAttrs();
		weppliSessionManager.invalidateHttpSessionContext(this);
	}
}
