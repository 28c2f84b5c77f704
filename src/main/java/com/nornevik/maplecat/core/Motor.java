/*
 * Static registry that hands the single MotorManager only to callers presenting the registered
 * privilege key, compared by object identity. The first successful setPrivilegeKey call fixes the
 * key. setMotorManager then accepts one manager, and only when given that same key object.
 * getMotorManager returns null for any key that is not that exact object.
 */
package com.nornevik.maplecat.core;

import jp.nihonsoft.util.LockKeyObj;
import jp.nihonsoft.util.SyncLockObj;

public class Motor {
	public static String PRIVILEGE_MASTER_KEY = "master_key";

	private static MotorManager motorManager = null;
    private static Object privilegeKey = null;
    private static SyncLockObj staticSyncLock = new SyncLockObj();

    public static boolean setPrivilegeKey(Object p_privilegeKey) {
    	synchronized(staticSyncLock) {
			boolean 	ret_bool = false;

			if(privilegeKey == null) {
				privilegeKey = p_privilegeKey;
				ret_bool = true;
			}
			return ret_bool;
		}
    }

    public static MotorManager getMotorManager(Object p_privilegeKey) {
    	MotorManager	ret_obj = null;

    	if (privilegeKey == p_privilegeKey) {
    		ret_obj = motorManager;
    	}
    	return ret_obj;
    }

    public static boolean setMotorManager(MotorManager p_motorManager, LockKeyObj p_privilegeKey) {
    	synchronized(staticSyncLock) {
			boolean 	ret_bool = false;

			if ((privilegeKey == p_privilegeKey) && (motorManager == null)) {
				motorManager = p_motorManager;
				ret_bool = true;
			}
			return ret_bool;
		}
    }
}
