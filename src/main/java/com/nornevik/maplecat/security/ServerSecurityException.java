package com.nornevik.maplecat.security;

/**
 * Thrown when a privileged operation (such as a shutdown request) is refused.
 */
public class ServerSecurityException extends RuntimeException
{
	public ServerSecurityException(String message)
	{
		super(message);
	}
}
