package jp.nihonsoft.util;

/**
 * Ordered parameter mapper. Only created by FilterManager, which uses no member of it.
 */
public class OrderedParamMapper
{
	public OrderedParamMapper()
	{
	}
}
