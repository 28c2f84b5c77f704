package com.nornevik.maplecat.host;

import java.security.SecureRandom;
import java.util.HashMap;

import jp.nihonsoft.util.AttrContext;

/**
 * Issues the session ids of one host and keeps, per id, the time of its last use. An id unused
 * for longer than the timeout, or invalidated, is no longer valid. Each weppli of the host keeps
 * its own session context under the same id.
 */
public class HostSessionManager {
	/**
	 * Seconds a session id stays valid without use.
	 */
	public static final int SESSION_TIMEOUT_SEC = 1800;

	private AttrContext initAttrContext = null;
	private boolean fg_class_inited = false;

	private HashMap<String, Long> session_last_access_map = new HashMap<String, Long>();
	private SecureRandom secureRandom = new SecureRandom();

	public HostSessionManager() {
	}

	public void init(AttrContext p_initAttrContext) {
		synchronized (this) {
			if (!fg_class_inited) {
				initAttrContext = p_initAttrContext;
				fg_class_inited = true;
			}
		}
	}

	/**
	 * Returns a new id of 32 hex digits, registered as used now.
	 */
	public String createSession_id() {
		synchronized (this) {
			String session_id;
			do {
				byte[] id_bytes = new byte[16];
				secureRandom.nextBytes(id_bytes);
				StringBuilder id_builder = new StringBuilder();
				for (int i = 0; i < id_bytes.length; i++) {
					id_builder.append(String.format("%02x", id_bytes[i] & 0xff));
				}
				session_id = id_builder.toString();
			} while (session_last_access_map.containsKey(session_id));
			session_last_access_map.put(session_id, System.currentTimeMillis());
			return session_id;
		}
	}

	/**
	 * True when the id is known and not timed out; its last use is then set to now. A timed-out
	 * id is dropped.
	 */
	public boolean checkAndRenewSession_id(String session_id) {
		synchronized (this) {
			Long last_access_ms = session_last_access_map.get(session_id);
			if (last_access_ms == null) {
				return false;
			}
			long now_ms = System.currentTimeMillis();
			if (now_ms - last_access_ms.longValue() > SESSION_TIMEOUT_SEC * 1000L) {
				session_last_access_map.remove(session_id);
				return false;
			}
			session_last_access_map.put(session_id, now_ms);
			return true;
		}
	}

	public void invalidateSession_id(String session_id) {
		synchronized (this) {
			session_last_access_map.remove(session_id);
		}
	}
}
