package com.ibm.ess.api.client;

/**
 * Thrown when a client can't connect to the storage server or its login is refused.
 */
public class ClientCreationException extends Exception
{
	public ClientCreationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
