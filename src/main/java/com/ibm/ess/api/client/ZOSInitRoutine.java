package com.ibm.ess.api.client;

import com.ibm.ess.api.config.ESSConfig;

/**
 * Gives a z/OS handler the storage server's sequence number, which identifies the server to the CCW pipe.
 */
final class ZOSInitRoutine
{
	static ZOSInitRoutine getInitRoutine(ZOSSocketCommunicationHandler theHandler)
	{
		ESSConfig essConfig = theHandler.testGetEssConfig();
		if (essConfig != null)
		{
			theHandler.mSequenceNumber = essConfig.getSequenceNumber();
		}
		return new ZOSInitRoutine();
	}
}
