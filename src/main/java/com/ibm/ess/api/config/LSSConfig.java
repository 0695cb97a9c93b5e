package com.ibm.ess.api.config;

/**
 * The configuration of one logical subsystem (LSS) of the storage server.
 */
public class LSSConfig
{
	public static final int DEVICE_TYPE_CKD = 1;

	private final int deviceType;

	public LSSConfig(int theDeviceType)
	{
		deviceType = theDeviceType;
	}

	public int getDeviceType()
	{
		return deviceType;
	}
}
