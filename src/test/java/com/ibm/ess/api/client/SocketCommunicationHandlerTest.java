/*
 * Runs the socket handler end to end against a StorageServer that listens on loopback. Before each
 * test a new server starts on a free port, and after each test it is closed. Each test builds an
 * ESSAPIClient whose EventHandler queues statuses as "server id reason" strings. It then checks
 * the return code, the queued status and the ids the server recorded.
 */
package com.ibm.ess.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.StorageServer;

public class SocketCommunicationHandlerTest
{
	private final BlockingQueue<String> statuses = new LinkedBlockingQueue<String>();
	private final EventHandler eventHandler =
		(serverString, commandID, reasonCode, data) -> statuses.add(serverString + " " + commandID + " " + reasonCode);
	private StorageServer server;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 takes a free port. The server holds only LSSs 0, 1 and 2, so LSS 7 in the tests
		// below is one it does not have.
		server = new StorageServer(0, "admin", "secret", "12345", "0:1", "1:1", "2:2");
		server.start();
	}

	@After
	public void stopServer() throws Exception
	{
		server.close();
	}

	private ESSAPIClient newClient(String passphrase) throws ClientCreationException
	{
		return new ESSAPIClient("localhost", server.getPort(), "admin", passphrase, false, false, eventHandler);
	}

	@Test
	public void statusOfASentCommandReachesTheEventHandler() throws Exception
	{
		ESSAPIClient client = newClient("secret");
		// Passing false skips the LSS ownership check, so no config query is made and the command
		// for LSS 7 goes out. The server answers it with reason 4. processCommandStatus runs
		// before sendCCWCommand returns, so poll() needs no wait.
		int rc = client.communicationHandler.sendCCWCommand(
				new SocketCommunicationHandler.CommandInformation(77), new CCWBuffer(1, 7, new byte[8], new byte[0]), false);
		client.close();
		assertEquals(0, rc);
		assertEquals("localhost:" + server.getPort() + " 77 4", statuses.poll());
		assertEquals(1, server.commandsReceived.size());
	}

	@Test
	public void commandForAnLssTheClusterDoesNotOwnIsNotSent() throws Exception
	{
		ESSAPIClient client = newClient("secret");
		// Here the check runs: the config query lists LSSs 0 to 2, not 7, so 141 comes back before
		// anything is sent. The server does not record the config query in commandsReceived.
		assertEquals(141, client.sendCCWCommand(new CCWBuffer(1, 7, new byte[8], new byte[0])));
		client.close();
		assertTrue(server.commandsReceived.isEmpty());
		assertTrue(statuses.isEmpty());
	}

	@Test(expected = ClientCreationException.class)
	public void refusedLoginFailsTheClient() throws Exception
	{
		newClient("wrong");
	}
}
