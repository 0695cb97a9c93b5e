/*
 * Runs ZOSSocketCommunicationHandler against a StorageServer that holds only LSS 0, with device
 * type 1 (LSSConfig.DEVICE_TYPE_CKD). Each test picks the server's sequence number. An empty
 * server.commandsReceived shows that no command went over the socket. Statuses are queued as "id
 * reason".
 */
package com.ibm.ess.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import server.StorageServer;

/**
 * Runs against target/libANTKCCWP.so, the pipe stand-in, with ZOS_CKD_SEQUENCES=12345 (see pom.xml).
 */
public class ZOSSocketCommunicationHandlerTest
{
	private final BlockingQueue<String> statuses = new LinkedBlockingQueue<String>();
	private final CCWBuffer command = new CCWBuffer(1, 0, new byte[8], new byte[0]);
	private StorageServer server;

	private ZOSSocketCommunicationHandler newZOSHandler(String sequenceNumber) throws Exception
	{
		// Each test starts its own server here, and stopServer closes it.
		server = new StorageServer(0, "admin", "secret", sequenceNumber, "0:1");
		server.start();
		String osName = System.getProperty("os.name");
		// ESSAPIClient reads os.name only in its constructor, so the property must match before
		// construction. The finally block restores the real name even when construction throws, so
		// later tests in the same JVM are not affected.
		System.setProperty("os.name", ZOSSocketCommunicationHandler.Z_OS_VERSION_NAME);
		try
		{
			ESSAPIClient client = new ESSAPIClient("localhost", server.getPort(), "admin", "secret", false, false,
				(serverString, commandID, reasonCode, data) -> statuses.add(commandID + " " + reasonCode));
			return (ZOSSocketCommunicationHandler) client.communicationHandler;
		}
		finally
		{
			System.setProperty("os.name", osName);
		}
	}

	private int send(ZOSSocketCommunicationHandler handler, int commandID)
	{
		// Passing true makes the handler check LSS ownership through the config query. The command
		// targets LSS 0, which the server holds.
		return handler.sendCCWCommand(new SocketCommunicationHandler.CommandInformation(commandID), command, true);
	}

	@After
	public void stopServer() throws Exception
	{
		server.close();
	}

	@Test
	public void commandsForACkdDeviceAreAnsweredThroughThePipe() throws Exception
	{
		ZOSSocketCommunicationHandler handler = newZOSHandler("12345");
		assertEquals(0, send(handler, 901));
		assertEquals(0, send(handler, 902));
		// Each poll waits up to 5 seconds, and comparing the results as a set keeps the test
		// independent of the order in which the two statuses arrive.
		Set<String> received = Set.of(statuses.poll(5, TimeUnit.SECONDS), statuses.poll(5, TimeUnit.SECONDS));
		handler.closeClient();
		assertEquals(Set.of("901 0", "902 0"), received);
		assertTrue(server.commandsReceived.isEmpty());
	}

	@Test
	public void commandForAServerThePipeDoesNotListGoesOverTheSocket() throws Exception
	{
		// This sequence number is not the one the test run's pipe lists, so the command is
		// expected over the socket. The server records 903 and answers with reason 0, since it
		// holds LSS 0.
		ZOSSocketCommunicationHandler handler = newZOSHandler("99999");
		assertEquals(0, send(handler, 903));
		handler.closeClient();
		assertEquals(List.of(903), server.commandsReceived);
		assertEquals("903 0", statuses.poll());
	}

	@Test
	public void pipeErrorTurnsZOSOffForThatHandler() throws Exception
	{
		ZOSSocketCommunicationHandler handler = newZOSHandler("12345");
		// After this call returns -2, a later command still returns 0 and reaches the server over
		// the socket. Only this handler's isUseZOS turns false; isUseZOSGlobally stays true.
		assertEquals(-2, handler.SendzOSCommand(1, 8, new byte[8]));
		assertEquals(0, send(handler, 904));
		handler.closeClient();
		assertFalse(handler.isUseZOS());
		assertTrue(ZOSSocketCommunicationHandler.isUseZOSGlobally());
		assertEquals(List.of(904), server.commandsReceived);
	}
}
