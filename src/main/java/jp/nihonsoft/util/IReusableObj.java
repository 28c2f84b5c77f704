package jp.nihonsoft.util;

/**
 * Object that can be reset and used again.
 */
public interface IReusableObj
{
	public void reuse();
}
