package com.nornevik.maplecat.weppli;

import com.nornevik.maplecat.host.HostSessionManager;
import com.nornevik.maplecat.listener.IHttpSessionContextAttrEventListener;
import com.nornevik.maplecat.listener.IHttpSessionContextEventListener;
import com.nornevik.weppli.IHttpSessionContext;

import java.util.HashMap;

import jp.nihonsoft.util.AttrContext;
import jp.nihonsoft.util.ObjVector;

/**
 * Keeps this weppli's session contexts, one per host-wide session id. Ids come from, and are
 * checked against, the host's session manager.
 */
public class WeppliSessionManager {
	private AttrContext initAttrContext = null;
	private boolean fg_class_inited = false;

	private HostSessionManager hostSessionManager = null;
	private HashMap<String, HttpSessionContextImpl> sessionContextMap = new HashMap<String, HttpSessionContextImpl>();
	private ObjVector httpSessionContextEventListenerVector = new ObjVector();
	private ObjVector httpSessionContextAttrEventListenerVector = new ObjVector();

	public WeppliSessionManager() {
	}

	public void init(AttrContext p_initAttrContext) {
		synchronized (this) {
			if (!fg_class_inited) {
				initAttrContext = p_initAttrContext;
				hostSessionManager = (HostSessionManager)p_initAttrContext.getAttr("hostSessionManager");
				fg_class_inited = true;
			}
		}
	}

	public IHttpSessionContext getNewHttpSessionContext() {
		synchronized (this) {
			String session_id = hostSessionManager.createSession_id();
			HttpSessionContextImpl httpSessionContext = new HttpSessionContextImpl(session_id, this);
			sessionContextMap.put(session_id, httpSessionContext);
			return httpSessionContext;
		}
	}

	/**
	 * True when the host still holds the id as valid; this renews it. Otherwise this weppli's
	 * context for the id is dropped.
	 */
	public boolean checkAndRenewHttpSessionContextForSession_id(String session_id) {
		synchronized (this) {
			if (session_id != null && hostSessionManager.checkAndRenewSession_id(session_id)) {
				return true;
			}
			sessionContextMap.remove(session_id);
			return false;
		}
	}

	/**
	 * Returns this weppli's context for a valid id, creating it when another weppli of the host
	 * started the session. Null for an unknown, expired or invalidated id.
	 */
	public IHttpSessionContext getValidHttpSessionContextForSession_id(String session_id) {
		synchronized (this) {
			if (!checkAndRenewHttpSessionContextForSession_id(session_id)) {
				return null;
			}
			HttpSessionContextImpl httpSessionContext = sessionContextMap.get(session_id);
			if (httpSessionContext == null) {
				httpSessionContext = new HttpSessionContextImpl(session_id, this);
				sessionContextMap.put(session_id, httpSessionContext);
			}
			return httpSessionContext;
		}
	}

	void invalidateHttpSessionContext(HttpSessionContextImpl httpSessionContext) {
		synchronized (this) {
			sessionContextMap.remove(httpSessionContext.getSessionId());
			hostSessionManager.invalidateSession_id(httpSessionContext.getSessionId());
		}
	}

	public void addHttpSessionContextEventListener(IHttpSessionContextEventListener iHttpSessionContextEventListener) {
		httpSessionContextEventListenerVector.addObj(iHttpSessionContextEventListener);
	}
	public void removeHttpSessionContextEventListener(IHttpSessionContextEventListener iHttpSessionContextEventListener) {
		httpSessionContextEventListenerVector.removeObj(iHttpSessionContextEventListener);
	}
	public void addHttpSessionContextAttrEventListener(IHttpSessionContextAttrEventListener iHttpSessionContextAttrEventListener) {
		httpSessionContextAttrEventListenerVector.addObj(iHttpSessionContextAttrEventListener);
	}
	public void removeHttpSessionContextAttrEventListener(IHttpSessionContextAttrEventListener iHttpSessionContextAttrEventListener) {
		httpSessionContextAttrEventListenerVector.removeObj(iHttpSessionContextAttrEventListener);
	}
}
