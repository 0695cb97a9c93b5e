package com.ibm.ess.api.tools;

import java.nio.ByteBuffer;

/**
 * Converts between ints and big-endian bytes, 4 bytes per int. A tail of under 4 bytes is ignored.
 */
public final class ByteArrayConverter
{
	public static byte[] buildByteArrayFromInteger(int value)
	{
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	public static byte[] buildByteArrayFromIntArray(int[] values)
	{
		ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
		buffer.asIntBuffer().put(values);
		return buffer.array();
	}

	public static int[] buildIntArrayFromByteArray(byte[] bytes)
	{
		int[] values = new int[bytes.length / 4];
		ByteBuffer.wrap(bytes).asIntBuffer().get(values);
		return values;
	}

	/**
	 * Reads the first 4 bytes.
	 */
	public static int buildIntegerFromByteArray(byte[] bytes)
	{
		return ByteBuffer.wrap(bytes).getInt();
	}
}
