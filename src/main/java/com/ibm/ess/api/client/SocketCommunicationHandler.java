package com.ibm.ess.api.client;

import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Sends each command over one socket to the storage server and hands the reply to the EventHandler.
 * A request is the info packet, the identifier buffer and the CCW buffer, each behind its length; a
 * reply is the return type, command id, reason code and byte length (16 + data), then the data.
 */
public class SocketCommunicationHandler
{
	public static final int  FUNCTION_CCW_COMMAND       = 1;
	public static final int  FUNCTION_CCW_QUERY         = 2;
	public static final int  RETURN_TYPE_COMMAND_STATUS = 1;
	static final int         CCW_TYPE_CONFIG_QUERY      = 10;
	private static final int HEADER_LENGTH              = 4 * 4;

	private final String         serverName;
	private final int            port;
	private final String         username;
	private final String         passphrase;
	private final boolean        useSSL;
	private final boolean        allowCmdCompression;
	private final EventHandler   eventHandler;
	protected final ESSAPIClient apiClient;
	private final int            defaultTimeout;
	private final int            defaultMaxRetries;
	private final boolean        isPersistentConnection;

	private final Socket           socket;
	private final DataInputStream  input;
	private final DataOutputStream output;
	private ESSConfig              essConfig = null;

	/**
	 * Connects and logs in. allowCmdCompression, defaultMaxRetries and isPersistentConnection are only kept.
	 */
	public SocketCommunicationHandler(String theServerName, int thePort, String theUsername, String thePassphrase,
			boolean useSSL, boolean allowCmdCompression, EventHandler theEventHandler, ESSAPIClient theApiClient,
			int defaultTimeout, int theDefaultMaxRetries, boolean isPersistentConnection, boolean overrideTraceEnabled)
	   throws ClientCreationException
	{
		this.serverName = theServerName;
		this.port = thePort;
		this.username = theUsername;
		this.passphrase = thePassphrase;
		this.useSSL = useSSL;
		this.allowCmdCompression = allowCmdCompression;
		this.eventHandler = theEventHandler;
		this.apiClient = theApiClient;
		this.defaultTimeout = defaultTimeout;
		this.defaultMaxRetries = theDefaultMaxRetries;
		this.isPersistentConnection = isPersistentConnection;
		if (overrideTraceEnabled)
		{
			Logger.setTraceEnabled(true);
		}
		try
		{
			socket = useSSL ? SSLSocketFactory.getDefault().createSocket(serverName, port) : new Socket(serverName, port);
			socket.setSoTimeout(defaultTimeout);
			input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			output.writeUTF(username);
			output.writeUTF(passphrase);
			output.flush();
			if (input.readInt() != 0)
			{
				socket.close();
				throw new ClientCreationException("[" + getServerString() + "] The login was refused", null);
			}
		}
		catch (IOException e)
		{
			throw new ClientCreationException("[" + getServerString() + "] Unable to connect: " + e, e);
		}
	}

	/**
	 * Returns 0 when the command was sent and its status handed on, 141 when the LSS ownership check
	 * fails and -1 when the socket fails.
	 */
	protected int sendCCWCommand(CommandInformation theCommandInformation, CCWBuffer ccwCommand, boolean theVerifyLssVal)
	{
		if (theVerifyLssVal && !apiClient.checkClusterLssOwnership(this, ccwCommand.getLSSNumber()))
		{
			return 141;
		}
		try
		{
			int[] header = new int[4];
			byte[] data = exchange(theCommandInformation, ccwCommand, header);
			processCommandStatus(header, data, this);
			return 0;
		}
		catch (IOException e)
		{
			Logger.exception(this, "sendCCWCommand", e);
			return -1;
		}
	}

	/**
	 * Sends one request and reads its reply: the header into theHeader, the data returned.
	 */
	private synchronized byte[] exchange(CommandInformation theCommandInformation, CCWBuffer ccwCommand, int[] theHeader)
	   throws IOException
	{
		writeBuffer(ByteArrayConverter.buildByteArrayFromIntArray(setupCommandInfoPacket(theCommandInformation, ccwCommand)));
		writeBuffer(ccwCommand.getCCWIdentifierBuffer());
		writeBuffer(ccwCommand.getCCWCommandBuffer());
		output.flush();
		for (int i = 0; i < theHeader.length; i++)
		{
			theHeader[i] = input.readInt();
		}
		byte[] data = new byte[theHeader[3] - HEADER_LENGTH];
		input.readFully(data);
		return data;
	}

	private void writeBuffer(byte[] buffer) throws IOException
	{
		output.writeInt(buffer.length);
		output.write(buffer);
	}

	/**
	 * {function, commandID, lssNumber, ccwType, numberCCWs}; the config query is the one query.
	 */
	int[] setupCommandInfoPacket(CommandInformation theCommandInformation, CCWBuffer ccwCommand)
	{
		int function = ccwCommand.getCCWType() == CCW_TYPE_CONFIG_QUERY ? FUNCTION_CCW_QUERY : FUNCTION_CCW_COMMAND;
		return new int[] { function, theCommandInformation.getCommandID(), ccwCommand.getLSSNumber(),
				ccwCommand.getCCWType(), ccwCommand.getNumberCCWs() };
	}

	/**
	 * The configuration is queried once; null while it can't be had.
	 */
	synchronized ESSConfig testGetEssConfig()
	{
		if (essConfig == null)
		{
			try
			{
				int[] header = new int[4];
				CCWBuffer configQuery = new CCWBuffer(CCW_TYPE_CONFIG_QUERY, 0, new byte[0], new byte[0]);
				essConfig = new ESSConfig(exchange(new CommandInformation(0), configQuery, header));
			}
			catch (IOException e)
			{
				Logger.exception(this, "testGetEssConfig", e);
			}
		}
		return essConfig;
	}

	String getServerString()
	{
		return serverName + ":" + port;
	}

	/**
	 * The header is {returnType, commandID, reasonCode, byteLength}. A command's status goes to the
	 * EventHandler and gives true; any other return type gives false.
	 */
	boolean processCommandStatus(int[] header, byte[] data, SocketCommunicationHandler theSource)
	{
		if (header[0] != RETURN_TYPE_COMMAND_STATUS)
		{
			return false;
		}
		eventHandler.commandStatus(theSource.getServerString(), header[1], header[2], data);
		return true;
	}

	public void closeClient()
	{
		specificCloseClient();
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			Logger.exception(this, "closeClient", e);
		}
	}

	protected void specificCloseClient()
	{
	}

	static final class CommandInformation
	{
		final int commandID;

		CommandInformation(int theCommandID)
		{
			commandID = theCommandID;
		}

		int getCommandID()
		{
			return commandID;
		}
	}
}
