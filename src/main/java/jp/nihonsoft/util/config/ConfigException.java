/*
 * Passes a message, a cause or both to Exception, so callers must declare or catch it.
 */
package jp.nihonsoft.util.config;

/**
 * Checked configuration error.
 */
public class ConfigException extends Exception
{
	public ConfigException(String message)
	{
		super(message);
	}

	public ConfigException(Throwable cause)
	{
		super(cause);
	}

	public ConfigException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
