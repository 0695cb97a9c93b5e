package com.ibm.ess.api.client;

/**
 * A CCW command chain for one LSS: the CCWs, 8 bytes each, and the identifier buffer sent with them.
 */
public class CCWBuffer
{
	private static final int CCW_SIZE = 8;

	private final int    ccwType;
	private final int    lssNumber;
	private final byte[] ccwCommandBuffer;
	private final byte[] ccwIdentifierBuffer;

	public CCWBuffer(int theCcwType, int theLssNumber, byte[] theCcwCommandBuffer, byte[] theCcwIdentifierBuffer)
	{
		ccwType = theCcwType;
		lssNumber = theLssNumber;
		ccwCommandBuffer = theCcwCommandBuffer;
		ccwIdentifierBuffer = theCcwIdentifierBuffer;
	}

	public int getCCWType()
	{
		return ccwType;
	}

	public int getLSSNumber()
	{
		return lssNumber;
	}

	public byte[] getCCWCommandBuffer()
	{
		return ccwCommandBuffer;
	}

	public byte[] getCCWIdentifierBuffer()
	{
		return ccwIdentifierBuffer;
	}

	public int getNumberCCWs()
	{
		return ccwCommandBuffer.length / CCW_SIZE;
	}

	public int getCCWBufferTotalSize()
	{
		return ccwCommandBuffer.length;
	}

	/**
	 * The bytes of the whole CCWs in the buffer.
	 */
	public int getCCWBufferActualSize()
	{
		return getNumberCCWs() * CCW_SIZE;
	}
}
