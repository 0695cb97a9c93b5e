package com.ibm.ess.api.client;

/**
 * Implemented by the library's caller to get the status of each command it sent.
 */
public interface EventHandler
{
	void commandStatus(String serverString, int commandID, int reasonCode, byte[] data);
}
