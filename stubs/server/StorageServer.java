/*
 * Stand-in for the storage server, for tries and tests: it serves the library's socket protocol on
 * loopback, answers the config query with its sequence number and LSSs, and answers every other
 * command with reason 0 for an LSS it holds and 4 otherwise.
 * Run: java stubs/server/StorageServer.java PORT USER PASSPHRASE SEQUENCE LSS:TYPE...
 */
package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StorageServer extends Thread
{
	private static final int FUNCTION_CCW_QUERY = 2;

	private final ServerSocket          serverSocket;
	private final String                username;
	private final String                passphrase;
	private final String                sequenceNumber;
	private final Map<Integer, Integer> lssDeviceTypes = new LinkedHashMap<>();

	/** The ids of the commands received, config queries aside. */
	public final List<Integer> commandsReceived = Collections.synchronizedList(new ArrayList<>());

	/** Port 0 takes a free port. Each LSS is given as number:deviceType. */
	public StorageServer(int port, String theUsername, String thePassphrase, String theSequenceNumber, String... lssTypes)
	   throws IOException
	{
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		username = theUsername;
		passphrase = thePassphrase;
		sequenceNumber = theSequenceNumber;
		for (String lssType : lssTypes)
		{
			String[] parts = lssType.split(":");
			lssDeviceTypes.put(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
		}
		setDaemon(true);
	}

	public static void main(String[] args) throws IOException
	{
		StorageServer server = new StorageServer(Integer.parseInt(args[0]), args[1], args[2], args[3],
				Arrays.copyOfRange(args, 4, args.length));
		System.out.println("Storage server " + args[3] + " on " + server.getPort() + ", LSSs " + server.lssDeviceTypes);
		server.run();
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	public void close() throws IOException
	{
		serverSocket.close();
	}

	public void run()
	{
		while (!serverSocket.isClosed())
		{
			try
			{
				Socket client = serverSocket.accept();
				Thread clientThread = new Thread(() -> serve(client));
				clientThread.setDaemon(true);
				clientThread.start();
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	private void serve(Socket client)
	{
		try (Socket socket = client)
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			boolean accepted = username.equals(in.readUTF()) & passphrase.equals(in.readUTF());
			out.writeInt(accepted ? 0 : 1);
			out.flush();
			while (accepted)
			{
				DataInputStream info = new DataInputStream(new ByteArrayInputStream(readBuffer(in)));
				int function = info.readInt();
				int commandID = info.readInt();
				int lssNumber = info.readInt();
				readBuffer(in); // identifier
				readBuffer(in); // CCWs
				int reasonCode = 0;
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				if (function == FUNCTION_CCW_QUERY)
				{
					System.out.println("config query " + commandID);
					writeConfig(new DataOutputStream(data));
				}
				else
				{
					reasonCode = lssDeviceTypes.containsKey(lssNumber) ? 0 : 4;
					commandsReceived.add(commandID);
					System.out.println("command " + commandID + " for LSS " + lssNumber + ": reason " + reasonCode);
				}
				out.writeInt(1);
				out.writeInt(commandID);
				out.writeInt(reasonCode);
				out.writeInt(16 + data.size());
				data.writeTo(out);
				out.flush();
			}
		}
		catch (EOFException e)
		{
			// the client closed
		}
		catch (IOException e)
		{
			System.out.println("client failed: " + e);
		}
	}

	private static byte[] readBuffer(DataInputStream in) throws IOException
	{
		byte[] buffer = new byte[in.readInt()];
		in.readFully(buffer);
		return buffer;
	}

	private void writeConfig(DataOutputStream data) throws IOException
	{
		byte[] sequence = sequenceNumber.getBytes(StandardCharsets.US_ASCII);
		data.writeInt(sequence.length);
		data.write(sequence);
		data.writeInt(lssDeviceTypes.size());
		for (Map.Entry<Integer, Integer> lss : lssDeviceTypes.entrySet())
		{
			data.writeInt(lss.getKey());
			data.writeInt(lss.getValue());
		}
	}
}
