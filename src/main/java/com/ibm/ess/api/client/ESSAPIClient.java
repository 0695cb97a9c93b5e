package com.ibm.ess.api.client;

import com.ibm.ess.api.config.ESSConfig;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The library's entry: sends CCW command chains to one storage server. On z/OS the commands for CKD
 * devices go through the CCW pipe, everything else over the socket.
 */
public class ESSAPIClient
{
	private static final int DEFAULT_TIMEOUT_MS  = 30000;
	private static final int DEFAULT_MAX_RETRIES = 3;

	// Shared by all clients: the ids must not collide in the one z/OS pipe.
	private static final AtomicInteger commandIDCounter = new AtomicInteger();

	final SocketCommunicationHandler communicationHandler;

	public ESSAPIClient(String theServerName, int thePort, String theUsername, String thePassphrase,
			boolean useSSL, boolean traceEnabled, EventHandler theEventHandler)
	   throws ClientCreationException
	{
		if (ZOSSocketCommunicationHandler.Z_OS_VERSION_NAME.equals(System.getProperty("os.name")))
		{
			communicationHandler = new ZOSSocketCommunicationHandler(theServerName, thePort, theUsername, thePassphrase,
					useSSL, false, theEventHandler, this, DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, true, traceEnabled);
		}
		else
		{
			communicationHandler = new SocketCommunicationHandler(theServerName, thePort, theUsername, thePassphrase,
					useSSL, false, theEventHandler, this, DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, true, traceEnabled);
		}
	}

	/**
	 * Returns 0 when the command was sent, 141 when the storage server has no such LSS, and a
	 * negative value when it could not be sent. Its status reaches the EventHandler.
	 */
	public int sendCCWCommand(CCWBuffer ccwCommand)
	{
		SocketCommunicationHandler.CommandInformation commandInformation =
			new SocketCommunicationHandler.CommandInformation(commandIDCounter.incrementAndGet());
		return communicationHandler.sendCCWCommand(commandInformation, ccwCommand, true);
	}

	boolean checkClusterLssOwnership(SocketCommunicationHandler theHandler, int lssNumber)
	{
		ESSConfig essConfig = theHandler.testGetEssConfig();
		return essConfig != null && essConfig.getLss(lssNumber) != null;
	}

	public void close()
	{
		communicationHandler.closeClient();
	}
}
