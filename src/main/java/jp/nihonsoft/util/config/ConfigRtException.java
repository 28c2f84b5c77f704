/*
 * Takes the same three constructors as ConfigException but needs no throws clause on the methods
 * it leaves.
 */
package jp.nihonsoft.util.config;

/**
 * Unchecked configuration error.
 */
public class ConfigRtException extends RuntimeException
{
	public ConfigRtException(String message)
	{
		super(message);
	}

	public ConfigRtException(Throwable cause)
	{
		super(cause);
	}

	public ConfigRtException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
