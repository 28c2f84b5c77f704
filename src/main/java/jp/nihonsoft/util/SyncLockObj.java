package jp.nihonsoft.util;

/**
 * Object used only as a monitor.
 */
public class SyncLockObj
{
}
