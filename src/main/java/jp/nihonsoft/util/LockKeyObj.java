package jp.nihonsoft.util;

/**
 * Identity key handed out to privileged callers.
 */
public class LockKeyObj
{
}
