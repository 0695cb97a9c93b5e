package com.ibm.ess.api.config;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The storage server's configuration, built from the data of the config query's reply: the length
 * and ASCII bytes of the sequence number, the LSS count, then the number and device type of each LSS.
 */
public class ESSConfig
{
	private final String sequenceNumber;
	private final Map<Integer, LSSConfig> lssConfigs = new HashMap<Integer, LSSConfig>();

	public ESSConfig(byte[] data) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		byte[] sequence = new byte[in.readInt()];
		in.readFully(sequence);
		sequenceNumber = new String(sequence, StandardCharsets.US_ASCII);
		for (int count = in.readInt(); count > 0; count--)
		{
			int lssNumber = in.readInt();
			lssConfigs.put(lssNumber, new LSSConfig(in.readInt()));
		}
	}

	/**
	 * Returns null when the storage server has no such LSS.
	 */
	public LSSConfig getLss(int lssNumber)
	{
		return lssConfigs.get(lssNumber);
	}

	public String getSequenceNumber()
	{
		return sequenceNumber;
	}
}
