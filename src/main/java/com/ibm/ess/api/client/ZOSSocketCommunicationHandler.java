/*
 * Routes CCW commands for a storage server through a native z/OS pipe when it can, and falls back
 * to the inherited socket path when it cannot. sendCCWCommand decides this for each command.
 * Config queries, non-command functions, non-CKD LSSs, a missing configuration and native failures
 * all go to super. CKD commands are packed into a word-aligned buffer, sent with native command 1,
 * and their ids recorded as outstanding. A status monitor thread polls each second with native
 * command 2 and passes the reply to a results processor thread, which queues per-command entries,
 * hands them to processCommandStatus and drops completed ids. Native use is gated by a static flag
 * for all handlers and an instance flag for one handler.
 */
package com.ibm.ess.api.client;

import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

final class ZOSSocketCommunicationHandler extends SocketCommunicationHandler
{
	/**
	 * Turns the poll replies from zosstatusMonitor into queued entries and processes them on its
	 * own thread; the constructor creates it before the monitor.
	 */
	private final ZOSResultsProcessor               zosResultsProcessor;
	private final ZOSstatusMonitor                  zosstatusMonitor;
	/**
	 * Per-handler switch for the native path. SendzOSCommand clears it when the pipe reports an
	 * error code, after which every sendCCWCommand on this handler goes to super.
	 */
	private boolean                                 useZOS                   = true;
	/**
	 * Shared by every handler in the class loader. It is cleared when the library fails to load
	 * for a reason other than being loaded in another class loader, or when pipeCCW cannot be
	 * linked at call time.
	 */
	private static boolean                          useZOSGlobally           = true;
	
	public static final String                      Z_OS_VERSION_NAME        = "z/OS";
	
	/**
	 * Static, so each new handler's constructor replaces the value set by the one before it.
	 */
	private static ZOSInitRoutine zosInitRoutine;
	
	/**
	 * Guards the one-time System.loadLibrary call in the static initializer; its flag records that
	 * the load succeeded.
	 */
	private static final ZOSLibraryLoadedLock       loadLibraryLock          = new ZOSLibraryLoadedLock();
	
	private        ESSConfig                        mEssConfig               = null;
	
	               /**
	                * Identifier sent with every native request, encoded in Cp1047. It must be
	                * non-null before a CKD check or CKD send: getBytes on null throws, and
	                * sendCCWCommand's catch turns that into -999.
	                */
	               String                           mSequenceNumber          = null;
	
	String getSequenceNumber()
	{
		return mSequenceNumber;
	}
	
	/**
	 * Maps an Integer command id to its CommandInformation for CKD commands the pipe accepted and
	 * that are not yet completed. sendCCWCommand adds to it, the monitor reads it and the results
	 * processor removes from it, each holding a lock on the map itself.
	 */
	private Map zosOutstandingCommandIds;
	
	// Remember the isCKD to minimize traffic.
	private Map isCkd;
	
	
	/**
	 * Runs once per class loader. A load failure never escapes this block; it only decides the
	 * value of useZOSGlobally.
	 */
	static
	{
		Logger.info("ZOS_SocketCommunicationHandler", "<static-init>", "entry");				
		try {
			// Checking the flag inside the lock means the load is attempted only until one attempt
			// succeeds.
			synchronized (loadLibraryLock) {
				if (!loadLibraryLock.isLibraryLoaded()) {
					Logger.info("ZOS_SocketCommunicationHandler", "<static-init>", "before Loading ANTKCCWP");					
					System.loadLibrary("ANTKCCWP");
					loadLibraryLock.setLibraryLoad(true);
					Logger.info("ZOS_SocketCommunicationHandler", "<static-init>", "Loaded ANTKCCWP successfully");					
				}
			}
		}
		catch (UnsatisfiedLinkError e)
		{
			Logger.exception("ZOS_SocketCommunicationHandler", "<static-init>",e);			
			// Only this message is treated as recoverable and leaves useZOSGlobally true; any
			// other link error disables the native path for every handler.
			if (e.getMessage().matches(".*already loaded in another classloader.*")) 
			{
				// we can recover from this, as it is not really an error,
				// just a classloading issue
				Logger.info("ZOS_SocketCommunicationHandler", "<static-init>","Can recover from exception");								
			}	
			else
			{
				useZOSGlobally = false;
			}
            Logger.info("ZOS_SocketCommunicationHandler", "<static-init>", "ERROR Loading ANTKCCWP");
		} 
 		Logger.info("ZOS_SocketCommunicationHandler", "<static-init>", "exit");
	}
	
	public ZOSSocketCommunicationHandler(String theServerName, int thePort, String theUsername,String thePassphrase, 
			boolean useSSL, boolean allowCmdCompression, EventHandler theEventHandler, ESSAPIClient theApiClient, 
			int defaultTimeout, int theDefaultMaxRetries, boolean isPersistentConnection, boolean overrideTraceEnabled) 
	   throws ClientCreationException
	{
		super(theServerName, thePort, theUsername, thePassphrase, useSSL, allowCmdCompression, theEventHandler, theApiClient, 
		      defaultTimeout, theDefaultMaxRetries, isPersistentConnection, overrideTraceEnabled);
		
		Logger.info(this, "Constructor", "entry");				
	    // Hashtable makes single operations synchronized, but the snapshot in
	    // buildOutstandingZOSCommandIDArray still locks the map explicitly.
	    this.zosOutstandingCommandIds = new Hashtable();
 	    this.isCkd = new Hashtable();
		zosInitRoutine = ZOSInitRoutine.getInitRoutine(this);                
		// The results processor must exist before the monitor, which receives it in its
		// constructor and feeds it every poll reply.
		zosResultsProcessor = new ZOSResultsProcessor(this, this);
		zosResultsProcessor.start();
		zosstatusMonitor = new ZOSstatusMonitor(this, zosResultsProcessor, this);
		zosstatusMonitor.start();
		Logger.info(this, "Constructor", "exit");					
	}
	
	/**
	 * Returns super's result whenever it defers. It returns 141 when verification is requested and
	 * the cluster does not own the LSS, -999 if anything in the native branch throws, and 0 once a
	 * CKD command has been handed to the pipe. Synchronized, so one command at a time is packed
	 * and sent per handler; the monitor's polling does not take this lock.
	 */
	protected synchronized int sendCCWCommand(CommandInformation theCommandInformation, CCWBuffer ccwCommand, boolean theVerifyLssVal) 
	{
		Logger.info(this, "sendCCWCommand", "^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");		
		Logger.info(this, "sendCCWCommand", "entry");		
		long     startTime               = 0;
		int      rc                      = 0;
		int      commandID               = 0;
		Logger.info(this, "sendCCWCommand", "useZOS = " + useZOS);		
		Logger.info(this, "sendCCWCommand", "useZOSGlobally = " + useZOSGlobally);		
		Logger.info(this, "sendCCWCommand", "verifyLss = " + theVerifyLssVal);		
		if (useZOS && useZOSGlobally)
		{
			Logger.info(this, "sendCCWCommand", "verifying Lss");		
			// With verification off, the ownership check is skipped entirely.
			if (!theVerifyLssVal || apiClient.checkClusterLssOwnership(this, ccwCommand.getLSSNumber()))
			{
				Logger.info(this, "sendCCWCommand", "verifyed Lss");		
				startTime = System.currentTimeMillis();									
				commandID   = theCommandInformation.getCommandID();			
				byte[] zCCWBuf = ccwCommand.getCCWCommandBuffer();
				ByteArrayConverter.buildIntArrayFromByteArray(zCCWBuf);
				Logger.info(this, "SendCCWCommand", "Class of CCWBuffer "+ ccwCommand.getClass().getName());		
				Logger.info(this,"sendCCWCommand","ccw type = "+ccwCommand.getCCWType());		
				Logger.info(this,"sendCCWCommand","commandId = "+commandID);		
				Logger.info(this,"sendCCWCommand","Number CCWS = "+ccwCommand.getNumberCCWs());		
				Logger.info(this,"sendCCWCommand","Buffer total size = "+ccwCommand.getCCWBufferTotalSize());		
				Logger.info(this,"sendCCWCommand","Buffer actual size = "+ccwCommand.getCCWBufferActualSize());		
				Logger.info(this,"sendCCWCommand","LSS Number = "+ccwCommand.getLSSNumber());		
				// Config queries go to super before any info packet is built.
				if (ccwCommand.getCCWType() == CCW_TYPE_CONFIG_QUERY)
				{				
					Logger.info(this,"sendCCWCommand","ess config query --- defering to super");											
					rc = super.sendCCWCommand(theCommandInformation,ccwCommand,theVerifyLssVal);
					Logger.info(this,"sendCCWCommand","exit, retVal = retVal");											
					return rc;
				}
				Logger.info(this,"sendCCWCommand","before setupCommandInfoPacket");											
				int[] zInfoPacket = setupCommandInfoPacket(theCommandInformation,ccwCommand);
				Logger.info(this,"sendCCWCommand","after setupCommandInfoPacket");											
				try
				{   
				    // Only the CCW command function in the first word of the info packet can take
				    // the native path; any other function is sent by super.
				    if (zInfoPacket[0] == FUNCTION_CCW_COMMAND)
				    {
				        boolean zDevice = false;
				        
				        // Fetched again on every command; a null configuration sends the command
				        // to super.
				        mEssConfig = testGetEssConfig();
				        
				        if (mEssConfig == null)
				        {
				     		Logger.info(this, "sendCCWCommand()", "Unable to retrieve ESSConfig");		    	    					
		                     rc = super.sendCCWCommand(theCommandInformation,ccwCommand,theVerifyLssVal);	 	
		                     Logger.info(this,"sendCCWCommand","exit retVal = "+rc);											
		                     return rc;	           
				        }
				        
				        // isCKD may issue native command 3 the first time an LSS is seen; after
				        // that the answer comes from the per-LSS cache.
				        if (isCKD(ccwCommand))
				        {
				        	zDevice = true;
				        }
				        
				        if (mEssConfig.getLss(ccwCommand.getLSSNumber()) != null)
				        {
					    	Logger.info(this,"sendCCWCommand","Actual Device Type = "+mEssConfig.getLss(ccwCommand.getLSSNumber()).getDeviceType());											
				        }
						Logger.info(this,"sendCCWCommand","ccwCommand.getLSSNumber = "+ccwCommand.getLSSNumber());											
						Logger.info(this,"sendCCWCommand","LSSConfig.DEVICE_TYPE_CKD = 1");											
						Logger.info(this,"sendCCWCommand","is ZDevice = "+zDevice);											
						Logger.info(this,"sendCCWCommand","infoPacket[INFO_PACKET_INDEX_FUNCTION] = "+zInfoPacket[0]);											
						Logger.info(this,"sendCCWCommand","FUNCTION_CCW_COMMAND = 1");											
						Logger.info(this,"sendCCWCommand","FUNCTION_CCW_QUERY = 2");																			


						if(!zDevice) // Device is NOT CKD
				        {
							Logger.info(this,"sendCCWCommand","Not CKD defferring to super");											
							rc = super.sendCCWCommand(theCommandInformation, ccwCommand, theVerifyLssVal);	
							Logger.info(this,"sendCCWCommand","exit retVal = "+rc);											
						    return rc;                 					        
				        }
				        else
				        {
				        	Logger.info(this,"sendCCWCommand","is ckd device");										
				        	// Set up identifier info
				        	
				        	byte[] id;
				        	// Cp1047 uses one byte per character, so id.length equals the sequence
				        	// number's length.
				        	String encoding = "Cp1047";
				        	try
				        	{
				        		id = getSequenceNumber().getBytes(encoding);
				        	}
				        	catch (UnsupportedEncodingException e)
				        	{
	    	    				Logger.error(this,"isCKD", "Ebcdic character set not supported - deferring to super");				    	    				
				        		rc = super.sendCCWCommand(theCommandInformation,ccwCommand,theVerifyLssVal);	 	
			                    Logger.info(this,"sendCCWCommand","exit retVal = "+rc);											
			                    return rc;
				        	}
				        	
				        	// The buffer has four sections: id, info packet, identifier buffer and
				        	// CCW data. Each gets a padded length, an actual length, and a data
				        	// field rounded up to a multiple of four by adjBuffer. For the id,
				        	// both length values carry the padded length. A 5-character sequence
				        	// number gives padID 8.
				        	int tempIdLength = id.length;				        	
				        	int padID = this.adjBuffer(tempIdLength);
				        	byte[] paddedIDLength = ByteArrayConverter.buildByteArrayFromInteger(padID);
				        	byte[] idLength = ByteArrayConverter.buildByteArrayFromInteger(padID);
				        	byte[] infoBuf = ByteArrayConverter.buildByteArrayFromIntArray(zInfoPacket);
				        	int tempInfoBufLength = infoBuf.length;
				            int padInfoBuf = this.adjBuffer(tempInfoBufLength);
				        	byte[] paddedInfoBufLength = ByteArrayConverter.buildByteArrayFromInteger(padInfoBuf);
				        	byte[] intInfoBufSize = ByteArrayConverter.buildByteArrayFromInteger(tempInfoBufLength);
							byte[] intIopriorityInfoBufSize = ByteArrayConverter.buildByteArrayFromInteger(ccwCommand.getCCWIdentifierBuffer().length);
							int tempIopriorityInfobufLength = ccwCommand.getCCWIdentifierBuffer().length;
							int padIopriorityInfobufLength = this.adjBuffer(tempIopriorityInfobufLength);
							byte[] paddedIopriorityInfobufSize = ByteArrayConverter.buildByteArrayFromInteger(padIopriorityInfobufLength);
							int tempCCwLength = zCCWBuf.length;
							int padCcwLength = this.adjBuffer(tempCCwLength);
							byte[] PaddedzCCwBufLength = ByteArrayConverter.buildByteArrayFromInteger(padCcwLength);
				        	byte[] intCCwBufSize = ByteArrayConverter.buildByteArrayFromInteger(tempCCwLength);
				        
							// Build up a buffer that will contain Identifier info,
							// Info Function info and the command ccw info
				        	
							byte[] zCmdBuffer = new byte[paddedIDLength.length + idLength.length + padID +	
								                        paddedInfoBufLength.length + intInfoBufSize.length +
								                        padInfoBuf + paddedIopriorityInfobufSize.length +
								                        intIopriorityInfoBufSize.length + padIopriorityInfobufLength +
								                        PaddedzCCwBufLength.length + intCCwBufSize.length + padCcwLength];
				        	    	
				        	// Every gap that j skips below stays zero, so padding is sent as zero
				        	// bytes.
				        	for (int i = 0; i < zCmdBuffer.length; i++)
				        	{
				    	       zCmdBuffer[i] = 0;
				        	}
				        
				        	// j is the write offset into zCmdBuffer; each step adds exactly the
				        	// size of the field just written or skipped.
				        	int j = 0; //Tracking Position
				        	
				        	// Put in bytes and remember where we left off
				        	System.arraycopy(paddedIDLength, 0, zCmdBuffer, j, paddedIDLength.length);
				        	j += paddedIDLength.length;
				        	
				        	System.arraycopy(idLength, 0, zCmdBuffer, j, idLength.length);
				        	// Skipping padID - id.length puts the id at the end of its padded
				        	// field. With padID 8 and a 5-byte id, three zero bytes come before
				        	// it.
				        	j += idLength.length + (padID  - id.length);
				        	
				        	System.arraycopy(id, 0, zCmdBuffer, j, id.length);
				        	j += id.length;
				        	
				    	    System.arraycopy(paddedInfoBufLength, 0, zCmdBuffer, j, paddedInfoBufLength.length);
				    	    j+= paddedInfoBufLength.length;
				    	    
				    	    System.arraycopy(intInfoBufSize, 0, zCmdBuffer, j, intInfoBufSize.length);
				    	    j+= intInfoBufSize.length;
				        	
				    	    System.arraycopy(infoBuf, 0, zCmdBuffer, j, tempInfoBufLength);
				    	    // The info packet is left-aligned: j moves by the padded length,
				    	    // leaving zero fill after the data.
				    	    j+= padInfoBuf;
				    	    
				    	    System.arraycopy(paddedIopriorityInfobufSize, 0, zCmdBuffer, j, paddedIopriorityInfobufSize.length);
				    	    j+= paddedIopriorityInfobufSize.length;
				    	    
				    	    System.arraycopy(intIopriorityInfoBufSize, 0, zCmdBuffer, j, intIopriorityInfoBufSize.length);
				    	    j+= intIopriorityInfoBufSize.length;
				    	    
				    	    System.arraycopy(ccwCommand.getCCWIdentifierBuffer(), 0, zCmdBuffer, j, ccwCommand.getCCWIdentifierBuffer().length);
				    	    // The identifier buffer is also left-aligned, with j advancing past
				    	    // its padded field.
				    	    j += padIopriorityInfobufLength;
				    	    
				    	    System.arraycopy(PaddedzCCwBufLength, 0, zCmdBuffer, j, PaddedzCCwBufLength.length);
				    	    j += PaddedzCCwBufLength.length;
				    	    
				    	    System.arraycopy(intCCwBufSize, 0, zCmdBuffer, j, intCCwBufSize.length);
				    	    j += intCCwBufSize.length;
				    	    
				            // The CCW data is left-aligned in the last field, so the final
				            // padCcwLength - tempCCwLength bytes of the buffer stay zero.
				            System.arraycopy(zCCWBuf, 0, zCmdBuffer, j, tempCCwLength);				        	
				    	     
				    	    traceStr("zCmdBuffer = ");
				    	    traceit(zCmdBuffer.length, zCmdBuffer);
				    	    traceStr("Invoke zCommandCCW  pipeCCW");
				        	// Command code 1 sends a command; the monitor uses 2 to query status
				        	// and isCKD uses 3 to ask for the device type.
				        	int zCommand = 1;
				    	    traceStr(" zCommandSendCCW = " + zCommand);
					        // Any nonzero result sends the same command again through super,
					        // whether it came from a link error, a pipe error or another failure.
					        if (this.SendzOSCommand(zCommand, zCmdBuffer.length, zCmdBuffer ) != 0) 
					        {							 
						        // Encountered a problem with z Series
						        // __________________________________________________________________
					        	Logger.info(this,"sendCCWCommand","ZOS Error occurred - defferring to super");											
								rc = super.sendCCWCommand(theCommandInformation, ccwCommand, theVerifyLssVal);
					            Logger.info(this,"sendCCWCommand","exit retVal = "+rc);											
				                return rc;
					        }
				        	// The id is registered only after the pipe accepted the command, so
				        	// the monitor never polls for one that was not sent.
				        	synchronized (this.zosOutstandingCommandIds)
			    	    	{
				    	    	zosOutstandingCommandIds.put(new Integer(commandID), theCommandInformation);
			    	    	}
				        }
				    }
				    else
				    {
   	    				Logger.info(this,"sendCCWCommand()", "Not a command & not a query");											
	    				// Not a query or command, defer to super
						rc = super.sendCCWCommand(theCommandInformation, ccwCommand, theVerifyLssVal);
						Logger.info(this,"sendCCWCommand","exit retVal = "+rc);											
                        return rc;	           
				    }
				}
				catch (Throwable t)
				{
					Logger.exception(this, "sendCCWCommand(CommandInformation,CCWBuffer)", t);							
					Logger.error(this, "sendCCWCommand(CommandInformation,CCWBuffer)", 
							"[" + this.getServerString()+ "|" + "cmdID="+commandID + "] " + 
							"Command has failed to send due to an internal error: " + "runtime=" + (System.currentTimeMillis() - startTime));
		            // Any throwable here, including one from isCKD or testGetEssConfig, ends in
		            // -999 with no fallback to super.
		            rc = -999;
		            Logger.info(this,"sendCCWCommand","exit retVal = "+rc);
		            
					return rc;
				}
				Logger.info(this, "sendCCWCommand(CommandInformation,CCWBuffer)", "[" + this.getServerString()+ "|" + 
						"cmdID="+commandID + "] " + "Command has been sent successfully: " + "runtime=" + (System.currentTimeMillis() - startTime));
				Logger.info(this,"sendCCWCommand","exit retVal = "+0);				
                return 0;
			}
			else
			{
	            Logger.info(this,"sendCCWCommand","exit retVal = "+141);				
				// Nothing is sent when the ownership check fails.
				return 141;
			}
		}
		else
		{
			Logger.info(this,"sendCCWCommand","ZOS is off - defferring to super");				
			rc = super.sendCCWCommand(theCommandInformation, ccwCommand, theVerifyLssVal);
	        Logger.info(this,"sendCCWCommand","exit retVal = "+rc);				
            return rc;
		}
	}
	
	/**
	 * Answers from the cache when it can. Otherwise it sends command 3 with a buffer laid out as
	 * the padded CCW length, the actual CCW length, the padded id length twice, the CCW data
	 * left-aligned in its padded field and the id right-aligned in its padded field.
	 */
	private boolean isCKD(CCWBuffer ccwCommand)
	{
		boolean result = false;
 	    // Entries never expire for the life of the handler, so each LSS costs at most one
 	    // successful native round trip.
 	    Object o = isCkd.get(new Integer(ccwCommand.getLSSNumber()));
 	    if (o != null && o instanceof Boolean)
 	    {
 	    	result = ((Boolean)o).booleanValue();
 	    	Logger.info(this,"isCKD","Exitting, return value = " + result);
 	    	return result;
 	    }
 	    
		byte[] id;
		byte[] zCmdBuffer;
		byte[] encodedCommandBuf = ccwCommand.getCCWCommandBuffer();
		// Need to use ebcdic encoding
		String encoding = "Cp1047";
        try
        {
        	// A null sequence number throws here; the exception propagates to sendCCWCommand's
        	// catch.
        	id = getSequenceNumber().getBytes(encoding);
        }
        catch (UnsupportedEncodingException e)
        {
        	Logger.error(this,"isCKD", "Ebcdic character set not supported");
        	// An encoding failure returns false without caching, so the next command to this LSS
        	// tries again.
        	return false;
        }
	    	
		// Build byte Arrays
		// Need a pointer to where we put in the bytes
		int placement = 0;
			
		int tempCCwLength = encodedCommandBuf.length;
		int padCcwLength = this.adjBuffer(tempCCwLength);
		int tempIdLength = id.length;
		int padIdLength = this.adjBuffer(tempIdLength);
		
			
		byte[] zCCWBufLength = ByteArrayConverter.buildByteArrayFromInteger(padCcwLength);
		byte[] idLength = ByteArrayConverter.buildByteArrayFromInteger(padIdLength);
		byte[] zIntCCWBufLength = ByteArrayConverter.buildByteArrayFromInteger(encodedCommandBuf.length);
		byte[] paddedIdLength = ByteArrayConverter.buildByteArrayFromInteger(padIdLength);			
		
		// A 10-byte CCW buffer and a 5-byte id give padCcwLength 12 and padIdLength 8, so the data
		// fields take 20 bytes after the four length values.
		zCmdBuffer = new byte[zCCWBufLength.length + zIntCCWBufLength.length + idLength.length + 
			                  paddedIdLength.length + padCcwLength + padIdLength];
			
			// zero out the buffer
			for (int i = 0; i < zCmdBuffer.length; i++)
			{
		    	zCmdBuffer[i] = 0;
			}
			System.arraycopy(zCCWBufLength, 0, zCmdBuffer, placement, zCCWBufLength.length);
			placement += zCCWBufLength.length;
			System.arraycopy(zIntCCWBufLength, 0, zCmdBuffer, placement, zIntCCWBufLength.length);
			placement += zIntCCWBufLength.length;
			System.arraycopy(idLength, 0, zCmdBuffer, placement, idLength.length);
			placement += idLength.length;			
			System.arraycopy(paddedIdLength, 0, zCmdBuffer, placement, paddedIdLength.length);
			placement += paddedIdLength.length;
			System.arraycopy(encodedCommandBuf, 0, zCmdBuffer, placement, encodedCommandBuf.length);
			// Skips the CCW padding and the id's leading fill, so the id ends on the buffer's last
			// byte. With the numbers above, placement moves 12 + 3.
			placement += padCcwLength + (padIdLength - id.length);
			System.arraycopy(id, 0, zCmdBuffer, placement, id.length);
			placement += id.length;
			
			// Now we need to parse out the correct bytes for result
			byte[] r11Bytes = new byte[4];
	        // The native call writes its reply over zCmdBuffer. The first four bytes are then read
	        // as the result: 0 means CKD, 8 means not CKD, and any other value is cached as false.
	        // A failed call returns false without caching.
	        if (SendzOSCommand(3, zCmdBuffer.length, zCmdBuffer ) != 0)
	        {
	        	return false;
	        }
    	    System.arraycopy(zCmdBuffer, 0, r11Bytes, 0, r11Bytes.length);
	        int r11 = ByteArrayConverter.buildIntegerFromByteArray(r11Bytes);
    	    if (r11 == 8) 
	        { 
	           result = false;
	        } 
    	    else if (r11 == 0) 
                { 
	              result = true;
                } 
	       isCkd.put(new Integer(ccwCommand.getLSSNumber()), new Boolean(result));
	       Logger.info(this,"isCKD","RC = "+ r11);
	       Logger.info(this,"isCKD","Exitting, return value = " + result);
	       return result;
	}

	
	/**
	 * Returns 0 when pipeCCW returns and the first word of the buffer is not negative. It returns
	 * -1 when the native method cannot be linked, and the pipe's code with the high bit cleared
	 * when that first word is negative. It returns -2 when the buffer is shorter than 16 bytes and
	 * -3 for any other throwable. The buffer is traced before and after the call, so both request
	 * and reply appear in the log.
	 */
	public int SendzOSCommand(int zCommand, int bufLen, byte[] zBuf)
	{
    	Logger.info(this, "sendzOSCommand", "entry");    			
		try
		{
			Logger.info(this,"SendzOSCommand","Input: zCommand = "+zCommand);		
			Logger.info(this,"SendzOSCommand","Input: BufLen = "+bufLen);					
			Logger.info(this,"SendzOSCommand","Input: zBuf = ");					
			traceit(zBuf.length, zBuf);			
			pipeCCW(zCommand, bufLen, zBuf);
			Logger.info(this,"SendzOSCommand","Output: zCommand = "+zCommand);					
			Logger.info(this,"SendzOSCommand","Output: BufLen = "+bufLen);							
			Logger.info(this,"SendzOSCommand","Output: zBuf = ");
			traceit(zBuf.length, zBuf);			
			// Needs at least 16 bytes, but only the first int of them is tested.
			getRc(16, zBuf);
			// No exception was thrown, continue processing
	        Logger.info(this,"sendzOSCommand","exit retVal = "+0);
	        return 0;
		}
		catch (UnsatisfiedLinkError e)
		{
			Logger.exception("ZOS_SocketCommunicationHandler", "SendZOSCommand", e);						
			// Clearing the static flag disables the native path for every handler, not just this
			// one.
			useZOSGlobally = false;
			StringBuffer buff = new StringBuffer("");
			buff.append(e.toString() + "\n");							
    	    for (int i = 0; i < e.getStackTrace().length ; i ++)
    	    {
        	    	buff.append(e.getStackTrace()[i].toString()+"\n");    	    		
    	    }
    	    Logger.error("ZOS_SocketCommunicationHandler", "SendZOSCommand", "ERROR finding pipeCCW"+buff);    			
    	    Logger.info(this,"sendzOSCommand","exit retVal = "+-1);
    	    return -1;
		}
		catch (ZOSCCWPipeException e2)
		{
			StringBuffer text = new StringBuffer("Unable to connect to ZOS" + " "
			   + "rc" + " = " + e2.getRc() + " " + "Turning off ZOS for this Cluster.");    			
			Logger.info(this, "SendzOSCommand()", text.toString());    			
			// Only this handler is switched off; other handlers keep using the pipe. The -2
			// short-reply case also lands here.
			useZOS = false;
   	        Logger.info(this,"sendzOSCommand","exit retVal = "+e2.getRc());
			return (e2.getRc());
		}
		catch (Throwable e3)
		{
			StringBuffer buff = new StringBuffer("");
			buff.append(e3.toString() + "\n");							
    	    for (int i = 0; i < e3.getStackTrace().length ; i ++)
    	    {
        	    	buff.append(e3.getStackTrace()[i].toString()+"\n");    	    		
    	    }
    	    Logger.error("ZOS_SocketCommunicationHandler", "SendZOSCommand", "ERROR in pipeCCW"+buff);    			
    	    Logger.info(this,"sendzOSCommand","exit retVal = "+-3);
    	    return -3;
		}
	}
	
	/**
	 * Provided by the ANTKCCWP library loaded in the static initializer. Calling it without a
	 * successful load raises UnsatisfiedLinkError, which SendzOSCommand handles.
	 */
	private native void pipeCCW(int zCommand, int bufLen, byte[] zBuf);
	
	/**
	 * Each stopThread only clears a flag and wakes its thread, so each thread finishes its current
	 * pass before exiting. Nothing here waits for that.
	 */
	protected void specificCloseClient()
	{
		Logger.info(this, "specificCloseClient", "entry");    			
		zosstatusMonitor.stopThread();
		zosResultsProcessor.stopThread();
		Logger.info(this, "specificCloseClient", "exit");    			
	}
	
	/**
	 * Carries a return code from getRc to SendzOSCommand, which returns it to the caller.
	 */
	private static class ZOSCCWPipeException extends Exception
	{
		private int mRc;
		
		private ZOSCCWPipeException(int rc)
		{
			super("The CCW Pipe returned an error with return code = " + rc);
			mRc = rc;
		}
		
		private ZOSCCWPipeException(String message)
		{
			super(message);
			// -2 marks a reply too short to hold a return code; codes read from the pipe are never
			// negative because getRc clears the high bit.
			mRc = -2;
		}
		
		public int getRc()
		{
			return (mRc);
		}
	}
	
	// Adjust buffer to fall on word boundary
	private int adjBuffer(int length)
	{
		// length 5 gives 5 % 4 = 1, temp 3 and a result of 8; lengths 0 and 8 come back unchanged.
		int temp = 0;
		if ((length % 4) != 0)
		{ // Buffer not on word boundary
			temp = 4 - (length % 4);
		} // Else buffer on boundary, no change
		return length + temp;
	}
	
	/**
	 * Polls the pipe about once a second for the state of every outstanding command and hands each
	 * successful reply to the results processor.
	 */
	private static final class ZOSstatusMonitor extends Thread
	{
		private final ZOSResultsProcessor  resultsProcessor;
		private final SocketCommunicationHandler communicationHandler;
		private boolean                          threadRunning;
		// Wait of one second between status queries
		private static final int MS_TO_SLEEP_FOR                 = 1000;
		private static final int MAX_INVALID_RESPONSE_COUNT      = 1;
        private final ZOSSocketCommunicationHandler zosHandler;
		
		public ZOSstatusMonitor(ZOSSocketCommunicationHandler zosHandler, ZOSResultsProcessor resultsProcessor, SocketCommunicationHandler communicationHandler)
		{
            this.zosHandler = zosHandler;
			this.threadRunning = false;
			
			Logger.info(this, "Constructor", "entry");    			
			
			this.resultsProcessor = resultsProcessor;
			this.communicationHandler = communicationHandler;

			Logger.info(this, "Constructor", "exit");    			
		}
		
		public void run()
		{
			Logger.info(this, "Run", "entry");    			
			threadRunning = true;
			while (threadRunning)
			{
				// A fresh snapshot is taken each pass, so commands registered during a query are
				// picked up on the next pass.
				int[] commandBuf = this.buildOutstandingZOSCommandIDArray();
			    int zCommand = 2; // 2 is a query
				
				// Build irtnin
				byte[] irtnin = ByteArrayConverter.buildByteArrayFromInteger(commandBuf.length);
				// Build irtnad
				byte[] irtnad = ByteArrayConverter.buildByteArrayFromIntArray(commandBuf);
				
				// The same buffer holds the reply that convertReturnInfo parses. It is therefore
				// at least 1024 bytes, and larger only when the count and ids need more.
				byte[] zSBuf = new byte[Math.max(irtnin.length + irtnad.length, 1024)];
				// Clean Up temp buffer
				for (int i = 0; i < zSBuf.length; i ++)	{ zSBuf[i] = 0; }
                System.arraycopy(irtnin, 0, zSBuf, 0, irtnin.length);
                
				System.arraycopy(irtnad, 0, zSBuf, irtnin.length, irtnad.length);
				
				// Only query when there are commands outstanding
				if (commandBuf.length > 0) 
				{
					if (zosHandler.SendzOSCommand(zCommand,zSBuf.length, zSBuf) == 0)
				    {
				    	// Parsed only after a zero return; a failed query is dropped, and the same
				    	// ids are asked for again on the next pass.
				    	resultsProcessor.convertReturnInfo(zSBuf);		
				    }
				}
				synchronized (this)
				{
					try
					{
						// stopThread's notifyAll on this object ends the wait early, so shutdown
						// need not wait the full second. An interrupt is ignored and the loop goes
						// on.
						this.wait(MS_TO_SLEEP_FOR);
					}
					catch (InterruptedException a)
					{
					}
				}
			}
			Logger.info(this, "Run", "exit");    			
		}
		
		
		private int[] buildOutstandingZOSCommandIDArray()
		{
			int[] result;
			int i = 0;
			// Locking the map keeps size() and the iteration consistent with puts from
			// sendCCWCommand and removes from the processor.
			synchronized (zosHandler.zosOutstandingCommandIds)
			{
				result = new int[zosHandler.zosOutstandingCommandIds.size()];
				Iterator it = zosHandler.zosOutstandingCommandIds.values().iterator();
                
				while (it.hasNext())
				{
					SocketCommunicationHandler.CommandInformation zci = (SocketCommunicationHandler.CommandInformation) it.next();
					// Ids come in Hashtable iteration order, not the order they were sent.
					result[i++] = zci.commandID;
				}
			}
			return (result);
		}
		
		public synchronized void stopThread()
		{
			Logger.info(this, "stopThread", "entry");    			
			this.threadRunning = false;
			this.notifyAll();
			Logger.info(this, "stopThread", "exit");    			
		}
	}
	
	/**
	 * Entries queued by convertReturnInfo are drained here. Each entry starts with four ints:
	 * return type, command id, reason code and byte length. Any data follows.
	 */
	private static final class ZOSResultsProcessor extends Thread
	{
		private boolean threadRunning;
		private final SocketCommunicationHandler communicationHandler;
		
        private final ZOSSocketCommunicationHandler zosHandler;
		private final LinkedList ReturnInfoQueue;
		
		ZOSResultsProcessor(ZOSSocketCommunicationHandler zosHandler, SocketCommunicationHandler communicationHandler )
		{
            this.zosHandler = zosHandler;
			this.threadRunning = false;
			ReturnInfoQueue = new LinkedList();
			Logger.info(this, "Constructor", "entry");    						
			this.communicationHandler = communicationHandler;
			Logger.info(this, "Constructor", "exit");    						
		}
		
		/**
		 * Splits one reply into per-command entries on the queue. It shares this object's lock
		 * with popReturnInfo, so only one thread changes the queue at a time. The reply starts
		 * with a 16-byte header whose first int is the block count. Each block then has a 16-byte
		 * header whose fourth int is its data size, followed by that many data bytes.
		 */
		public synchronized void convertReturnInfo(byte[] ReturnInfoBytes)
		{
			Logger.info(this, "convertReturnInfo", "entry");    						
	        
			int headerLength = 4 * 4;
	        int blockCount= 0;
	        int headerOffSet = 0;
			int commandInfoBufferPosition      = 0;
			byte[] returnInfoHeaderBuffer      = new byte[headerLength];
			StringBuffer message = new StringBuffer("First 100 bytes of return info buffer:\n");
			int size;
			// Logs at most the first 100 bytes, as signed decimal values with no separators.
			if (ReturnInfoBytes.length <100 )
			{
				size = ReturnInfoBytes.length; 
			}
			else
			{
				size = 100;
			}
			for (int i = 0; i < size ; i ++)
			{
				message.append(ReturnInfoBytes[i]); 				
			}
			Logger.info(this, "convertReturnInfo()",message.toString());

			
			if (ReturnInfoBytes.length > 0)
			{
				// Get the header first
				int  returnInfoBufferDataOffSet = 0;
				System.arraycopy(ReturnInfoBytes, returnInfoBufferDataOffSet, returnInfoHeaderBuffer, commandInfoBufferPosition, headerLength);
    	    	returnInfoBufferDataOffSet += headerLength;
    	    	returnInfoBufferDataOffSet += headerOffSet;
    	    	blockCount = ByteArrayConverter.buildIntegerFromByteArray(returnInfoHeaderBuffer);   // number of command info blocks that follow
				
				// With two blocks of sizes 20 and 0, the first header is read at offset 16. Its
				// data at 32 to 51 becomes a 24-byte entry, and the second header is read at 52
				// with no data consumed.
				for (int j =0; j < blockCount ; j ++)
				{
					int[] commandHeaderBlockInt =  new int[4];	
	    	        byte[] commandInfoHeaderBuffer             = new byte[16];
	    	        System.arraycopy(ReturnInfoBytes, returnInfoBufferDataOffSet, commandInfoHeaderBuffer, commandInfoBufferPosition, 16);
	    	        returnInfoBufferDataOffSet += 16;
	    	        commandInfoBufferPosition = 0;		
	    	        
	    	        commandHeaderBlockInt = ByteArrayConverter.buildIntArrayFromByteArray(commandInfoHeaderBuffer);
	    	        int commandInfoSize = commandHeaderBlockInt[3];
	    	        
	    	        if (commandInfoSize != 0)
	    	        {	    	
	    	        	// An entry holds the first four bytes of the block header followed by the
	    	        	// block's data; blocks with size 0 queue nothing.
	    	        	byte[] returnInfo = new byte[4 + commandInfoSize];
	    	            System.arraycopy(commandInfoHeaderBuffer, commandInfoBufferPosition, returnInfo, 0, 4);
	    	            System.arraycopy(ReturnInfoBytes, returnInfoBufferDataOffSet, returnInfo, 4, commandInfoSize);
	    	            returnInfoBufferDataOffSet += commandInfoSize;
	    	            ReturnInfoQueue.add(returnInfo);
	    	        } // else return information is an empty packet
	    	        // Wakes the processor thread if it is in its timed wait on this object.
	    	        this.notify();
				}
			}
			Logger.info(this, "convertReturnInfo", "exit");    						
		}
		
		/**
		 * removeFirst throws NoSuchElementException on an empty queue; run catches it.
		 */
		public synchronized byte[] popReturnInfo()
		{	
			Logger.info(this, "popReturnInfo", "entry");    						
			Logger.info(this, "popReturnInfo", "exit");    						
			return((byte[])ReturnInfoQueue.removeFirst());		
		}
		
		/**
		 * Drains every queued entry, then waits up to a second or until convertReturnInfo
		 * notifies, and repeats until stopThread clears the flag.
		 */
		public void run()
		{
			Logger.info(this, "run", "entry");    						
			Logger.info(this, "run()", "[" + zosHandler.getServerString() + "] "+ "Starting up Z-Series Server Status Monitor...");
			this.threadRunning = true;
			while (this.threadRunning) 
			{
	    	    while (ReturnInfoQueue.size() != 0)
		    	{
		    		int commandID;
		    		int returnType;
		    		int reasonCode;
		    		int returnInfoByteLength;
		    		byte[] returnInfo = new byte[0];

		    		Logger.info(this, "run", "processing something on the queue");   						
		    		byte[] returnInfoHeaderBuffer      = new byte[4 * 4];
					byte[] returnInfoDataBuffer         = new byte[0];
					
			    	try
			    	{
			    		returnInfo = this.popReturnInfo();
			    	} catch (NoSuchElementException e)
			    	{
			    		e.printStackTrace();
			    	}
			    	
		 	        // The entry's first 16 bytes are read as return type, command id, reason code
		 	        // and byte length, in that order.
		 	        System.arraycopy(returnInfo, 0, returnInfoHeaderBuffer, 0, 4*4);
					int[] returnInfoHeader = ByteArrayConverter.buildIntArrayFromByteArray(returnInfoHeaderBuffer);
					returnType = returnInfoHeader[0]; 
					commandID = returnInfoHeader[1];
					reasonCode = returnInfoHeader[2];
					returnInfoByteLength = returnInfoHeader[3];

					// Then get the info needed to process the response
			        returnInfoDataBuffer = new byte[returnInfo.length- (4*4)];
					// Data is copied only when the declared length exceeds 16; otherwise the data
					// buffer passed on stays all zero.
					if (returnInfoByteLength>4*4)
					{
	    	    		System.arraycopy(returnInfo, 4*4, returnInfoDataBuffer, 0, returnInfo.length-(4*4));						
					}
					
	    	    	// The command id appears in the log tag only for command status packets.
	    	    	String serverIdentifier = returnType == RETURN_TYPE_COMMAND_STATUS ? new StringBuffer(zosHandler.getServerString()).append("|cmdID=").append(commandID).toString() : zosHandler.getServerString();						
    	    	    // Call the return packet processor
			        if (!zosHandler.processCommandStatus(returnInfoHeader, returnInfoDataBuffer, this.communicationHandler))
			        {
						Logger.warn(this,"run()","["+serverIdentifier+"] "+"Invalid result information packet return type");    						
		    	    	    // There is a packet error, log the error, but keep processing
			        }
    	    	    else 
    	    	    {	
			    		synchronized (zosHandler.zosOutstandingCommandIds)
			    		{
				    		zosHandler.zosOutstandingCommandIds.remove(new Integer(commandID));
			    		}
			        }
			    }
				// Wait one second before checking the queue again
				synchronized (this)
				{
					try
					{
						this.wait(1000);
					}
					catch (InterruptedException a)
					{
					}
				}
			}
			Logger.info(this, "run()", "[" + zosHandler.getServerString() + "]"+ "Z/OS Status Monitor has been shut down");
			Logger.info(this, "run", "exit");    						
		}
		
		/**
		 * Same shutdown as the monitor: clears the flag and wakes the timed wait.
		 */
		public synchronized void stopThread()
		{
			Logger.info(this, "stopThread", "entry");    						
			
			this.threadRunning = false;
			this.notifyAll();

			Logger.info(this, "stopThread", "exit");    						
		}
	}
	
	private void traceStr(String traceField)
	{
		Logger.info(this, "traceStr()", traceField);
	}	
	
	/**
	 * Writes two uppercase hex digits per byte with no separators. For 0xA3 (-93), (b & 0xF0) >> 4
	 * on the promoted int gives 10, which is 'A'. Then -93 % 16 is -13, and adding 16 gives 3, so
	 * the output is "A3".
	 */
	private void traceit(int iCount, byte[] buf)
	{
		StringBuffer s = new StringBuffer("");
		String str = "0123456789ABCDEF";
		byte temp;
		byte first;
		byte second;
		int counter = 0;

		for (counter = 0; counter < iCount; counter++)
		{
			temp = (byte) (((buf[counter]) & 0xF0) >> 4);
			first = (byte) (buf[counter] % 16);
			second = first;
			if (first < 0)
			{
				second = (byte) (16 + first);
			}

	        s.append(str.charAt(temp));
			s.append(str.charAt(second));
		}
		Logger.info(this, "traceStr()", s.toString());
	}	
	
	/**
	 * Writes the first iCount ints in decimal, run together with no separators.
	 */
	private void traceint(int iCount, int[] buf)
	{
		int counter = 0;
		StringBuffer text = new StringBuffer("");		
		for (counter = 0; counter < iCount; counter++)
		{
			text.append(buf[counter]);
		}
		Logger.info(this, "traceint()", text.toString());
	}

	/**
	 * Throws with rc -2 when temp has fewer than position bytes. A first word of 0x80000004 is
	 * negative, so it throws with rc 4; zero or any positive first word returns normally.
	 */
	private void getRc(int position, byte[] temp) throws ZOSCCWPipeException
	{
		Logger.info(this, "getRC", "entry");    						
		byte[] b = new byte[position];

		if (temp.length < position)
		{
			Logger.info(this, "getRC", "exception");    						
			throw new ZOSCCWPipeException("zCBuf is too short.  Can not parse out return code.");
		}
		else
		{
			// The return code will be the first 4 bytes of the Return
			// zCBuf
			System.arraycopy(temp, 0, b, 0, position);
			int[] rCode = ByteArrayConverter.buildIntArrayFromByteArray(b);
			
			if (rCode.length > 0)
			{
				if (rCode[0] < 0)
				{
					Logger.info(this, "getRC", "exception");    						
					// Turn off the high order bit
					throw new ZOSCCWPipeException(rCode[0] & 0x7FFFFFFF);
				}
			}
		}
		Logger.info(this, "getRC", "exit");    						
	}
	
	/**
	 * One shared instance serves as both the monitor and the record that the library loaded.
	 */
	private static class ZOSLibraryLoadedLock
	{
		private boolean hasLibraryLoaded = false;
		
		synchronized boolean isLibraryLoaded()
		{
			return(hasLibraryLoaded);
		}
		
		synchronized void setLibraryLoad(boolean isLibraryLoaded)
		{
			hasLibraryLoaded = isLibraryLoaded;
		}
	}
    
	/**
	 * Affects every handler in the class loader, including existing ones. If the library never
	 * loaded, a later pipeCCW link error clears the flag again and the command falls back to
	 * super.
	 */
	public static void setUseZOSGlobally(boolean useZOSGlobally) {
        ZOSSocketCommunicationHandler.useZOSGlobally = useZOSGlobally;
    }


    /**
     * Setting it true lets this handler try the pipe again after a pipe error turned it off.
     */
    public void setUseZOS(boolean useZOS) {
        this.useZOS = useZOS;
    }


    public static boolean isUseZOSGlobally() {
        return useZOSGlobally;
    }


    public boolean isUseZOS() {
        return useZOS;
    }
}
