package com.nornevik.maplecat.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.nihonsoft.util.AttrContext;

/**
 * Maps host names and aliases (one table, keys compared without case) to their host contexts,
 * and picks the default host for a name that maps to none.
 */
public class HostManager {
	/**
	 * The host name a host gets when its config names none (MotorConfigHostCarton); that host is
	 * the default one.
	 */
	public static final String DEFAULT_HOSTNAME = "DEFAULT_HOST";

	private AttrContext initAttrContext = null;
	private boolean fg_class_inited = false;
	private final Map<String, HostContextCore> hostContextCoreMap = new LinkedHashMap<String, HostContextCore>();

	public HostManager() {
	}

	public void init(AttrContext p_initAttrContext) {
		synchronized(this) {
			if(fg_class_inited == false) {
				initAttrContext = p_initAttrContext;
				fg_class_inited = true;
			}
		}
	}

	public synchronized void setHostMapping(String hostname, HostContextCore hostContextCore) {
		hostContextCoreMap.put(hostname.toLowerCase(Locale.ROOT), hostContextCore);
	}

	public synchronized boolean hasHostMapping(String hostname) {
		return hostContextCoreMap.containsKey(hostname.toLowerCase(Locale.ROOT));
	}

	/**
	 * Removes the name only while it still maps to the given host context.
	 */
	public synchronized void removeHostMapping(String hostname, HostContextCore hostContextCore) {
		String key = hostname.toLowerCase(Locale.ROOT);
		if(hostContextCoreMap.get(key) == hostContextCore) {
			hostContextCoreMap.remove(key);
		}
	}

	/**
	 * @return the host context of a host name or alias, or null when none maps to it.
	 */
	public synchronized HostContextCore getHostContextCoreForHostname(String hostname) {
		return hostContextCoreMap.get(hostname.toLowerCase(Locale.ROOT));
	}

	/**
	 * @return the host named DEFAULT_HOST, otherwise the first host registered, otherwise null.
	 */
	public synchronized HostContextCore getDefaultHostContextCoreForHostname() {
		HostContextCore hostContextCore = hostContextCoreMap.get(DEFAULT_HOSTNAME.toLowerCase(Locale.ROOT));
		if((hostContextCore == null) && !hostContextCoreMap.isEmpty()) {
			hostContextCore = hostContextCoreMap.values().iterator().next();
		}
		return hostContextCore;
	}

	/**
	 * @return each host context once, in the order they were registered (aliases do not repeat it).
	 */
	public synchronized HostContextCore[] getAllHostContextCores() {
		List<HostContextCore> hostContextCore_list = new ArrayList<HostContextCore>();
		for(HostContextCore hostContextCore : hostContextCoreMap.values()) {
			if(!hostContextCore_list.contains(hostContextCore)) {
				hostContextCore_list.add(hostContextCore);
			}
		}
		return hostContextCore_list.toArray(new HostContextCore[0]);
	}
}
