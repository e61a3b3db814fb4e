package zaltevo.versioned.agent;

import zaltevo.trace.Trace;
import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRMessageIOV;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Vector;

/**
 * This class represents a SCSI UTM Device. Note that in addition to doing
 * basic SCSI operations (read/write) on a block device, this class also knows how
 * to do many of the required UTM functions such as token issuance and the like.
 **/
public class UTMDevice
{
	private static final int UTM_BLOCK_SIZE = 512;

	private static final String UTM_MAGIC_COOKIE = "|MagicCookieEnablesfeaturesforRAIDManagement| " +
	                                               "|tnemeganaMDIARrofserutaefselbanEeikooCcigaM| " +
	                                               "UTM UTM UTM UTM    MTU MTU MTU MTU $";
 	/**
 	 * This value is written at WRITE_HEADER_OFFSET to mark the block as a UTM request.
 	 */
 	private static final int    UTM_SYMBOL_REQUEST = 1;
	private static final String UTM_TOKEN_REQUEST_STRING = "Get UTM Token Value";

	// Polling delays (in ms) used while waiting for a UTM command to complete.
	// The first wait is short, after that the wait time is incremented on each
	// poll up to the maximum poll delay.
	private static final int UTM_DEFAULT_WAIT_TIME = 10;
	private static final int UTM_DEFAULT_WAIT_TIME_INCREMENT = 200;
	private static final int UTM_DEFAULT_MAX_POLL_DELAY = 5000;

	private static final int UTM_NOT_READY_TIMEOUT = 120000;
    private static final int UTM_NOT_READY_SLEEP_TIME = 1000;

	//*************************
	// Offsets into the Write buffer
	//*************************
	// magic cookie begins at Write[0]
	private static final int WRITE_MAGIC_COOKIE_OFFSET = 0;
	private static final int WRITE_HEADER_OFFSET = 128;
	private static final int WRITE_LENGTH_OFFSET = 132;
	private static final int WRITE_HOST_TAG_OFFSET = 160;
	private static final int WRITE_COMMAND_DATA_OFFSET = 184;

	//*************************
	// Offsets into the Read buffer
	//*************************
	private static final int READ_HEADER_OFFSET = 0;
	private static final int READ_HOST_TAG_OFFSET = 32;
	private static final int READ_UTM_STATUS_OFFSET = 40;
	private static final int READ_SCSI_STATUS_OFFSET = 44;
	private static final int READ_DATA_LENGTH_OFFSET = 48;
	private static final int READ_DATA_OFFSET = 52;

	//*************************
	// Offsets and other UTM block layout specific info
	//*************************
	// TOKEN Response message, if status indicates token has been issued, the token starts at READ_DATA_OFFSET
	private static final int UTM_TOKEN_VALUE_OFFSET = READ_DATA_OFFSET;

	// Block holding the UTM signature, read when probing a device candidate
	private static final int UTM_SIGNATURE_BLOCK = 512;
	private static final int UTM_SIGNATURE_STRING_OFFSET = READ_DATA_OFFSET;
	private static final int UTM_LUN_STATUS_OFFSET = 89;
	private static final int UTM_TOKEN_ACCESS_LBA_OFFSET = 93;
	private static final int UTM_MAX_IO_BLOCKS_OFFSET = 97;
	private static final String UTM_SIGNATURE_STRING = "Universal Transport Mechanism LUN";

	//*************************
	// UTM Codes.
	//*************************
	private static final int UTM_ERROR_MASK = 0x80000000;
	private static final int UTM_COMPLETE = 0;
	private static final int UTM_IN_PROGRESS = 1;
	private static final int UTM_TOKEN_ISSUED = 2;
	private static final int UTM_TOKEN_REQUESTED = 3;

	private static final int UTM_SCSI_CHECK_CONDITION = 2;

    // Last host tag handed out; each UTM request gets a new one.
    private static int m_HostTag = 0;

	static
	{
		System.loadLibrary("SM7agent");
	}

	/**
	 * Opens the UTM Device described in the UTMDeviceDescriptor passed in.
	 **/
	public UTMDevice(UTMDeviceDescriptor descriptor) throws java.io.IOException
	{
		m_UTMDeviceDescriptor = descriptor;
		m_Handle = nativeOpen(descriptor.getUTMDeviceName());
		Trace.println(2, "UTMDevice: Opened device " +
		              m_UTMDeviceDescriptor.getUTMDeviceName() + ": handle "
		              + m_Handle);
	}

	/**
	 * Opens the UTM Device with the device name passed in.
	 **/
	public UTMDevice(String deviceName) throws java.io.IOException
	{
		// A device opened by name has no descriptor, so doUTMTransaction cannot be used on it,
		// because that method reads the token LBA from the descriptor.
		m_UTMDeviceDescriptor = null;
		m_Handle = nativeOpen(deviceName);
	}

	/**
	 * Converts a big-endian 4 byte integer in the byte[] starting at startPosition to
	 * a Java integer. Returns the converted integer.
	 **/
	private static int bytesToInt(byte[] buffer, int startPosition)
	{
		int places, ret;

		ret = 0;

		// This needs four bytes from startPosition onward. The bytes are read high byte first, so
		// {0,0,1,2} gives 258.
		if (buffer.length - startPosition < 4)
		{
			throw new RuntimeException("UTMDevice.bytesToInt() called with startPosition=" + startPosition +
			                           " and a buffer of length " + buffer.length);
		}

		places = 0;
		for (int i = startPosition + 3; i >= startPosition; i--)
		{
			ret += (buffer[i] & 0xff) << places;
			places += 8;
		}
		return ret;
	}

	/**
	 * Closes this UTMDevice for I/O processing
	 **/
	public void close()
	{
		Trace.println(3, "UTMDevice: Closing handle " + m_Handle);
		nativeClose(m_Handle);
		// The handle is reset to -1 after closing, so later reads and writes pass -1 to the native
		// layer.
		m_Handle = -1;
	}

	/**
	 * This copies the message buffers one after another into dest from destOffset. Exactly
	 * getMessageSize() bytes are copied, so the last buffer may be only partly used.
	 */
	private void copyXDRMessage(XDRMessageIOV src, byte[] dest, int destOffset)
	{
		int curSrcBuf = 0, copied = 0, len, size;
		byte[] srcBuffer;

		size = src.getMessageSize();

		while (copied < size)
		{
			srcBuffer = src.getBuffer(curSrcBuf++);
			len = Math.min(srcBuffer.length, size - copied);
			System.arraycopy(srcBuffer, 0, dest, copied + destOffset, len);
			copied += len;
		}
	}

	/**
	 * Performs a SCSI Inquiry on this device. The data is returned in the
	 * inqData parameter passed in.
     *
     * @param cdb  specifies the command data block for this SCSI Inquiry request.
     * @param inqData the data for the inq will be returned in this parameter.
	 * @param inqDataLength length of the inquiry data requested.
	 **/
	public void doSCSIInquiry(byte[] cdb, byte[] inqData, int inqDataLength) throws java.io.IOException
	{
		nativeDoSCSIInquiry(m_Handle, cdb, inqData, inqDataLength);
	}

    /**
     * Performs a UTM transaction. The XDRMessageIOV to transmit to is passed in
     * along with an integer telling how much time the UTM transaction is allowed
     * to take prior to timing out, and after which we will return an error.
     *
     * @param request XDRMessageIOV object containing the request to be sent
     *        to the controller
     * @param timeOutSeconds the UTM transaction timeout value.
	 * @return reply represented by an XDRMessageIOV
     */
	public XDRMessageIOV doUTMTransaction(XDRMessageIOV request, int timeOutSeconds) throws java.io.IOException, RPCError
	{
		int bytesToWrite, blocksToWrite, token, hostTag, utmStatus, length, dataLength, moreDataLength, blocksToRead;
        int controllerNotReadyWait = 0;
		boolean controllerReady;

   		byte[] writeBuffer = null;
		byte[] moreData = null;
		byte[] readBuffer = new byte[UTM_BLOCK_SIZE];
		byte[] data;

		XDRMessageIOV reply;

		// Calculate how much space we need in the write
		// buffer to write this out. Round the amount of
		// data needed up to the next block needed to transfer
		// the data.
        m_MaxWaitTime = timeOutSeconds * 1000;
		// Each pass rebuilds the request and gets a fresh token. This is because a check condition
		// on the status read breaks out of the inner loop and the entire exchange is repeated from
		// the token request.
		do
		{
            length = request.getMessageSize();
            bytesToWrite = length + WRITE_COMMAND_DATA_OFFSET;
            // Rounds up to whole blocks, so the packet always fills complete 512-byte sectors.
            // Example: a 300-byte message plus the 184-byte header is 484 bytes, which is 1 block;
            // a 400-byte message gives 584 bytes, which is 2 blocks.
            blocksToWrite = (bytesToWrite + UTM_BLOCK_SIZE - 1) / UTM_BLOCK_SIZE;
            writeBuffer = new byte[blocksToWrite * UTM_BLOCK_SIZE];

		    // Zero out the Reserved portion of the write block
		    for (int i = 0; i < WRITE_COMMAND_DATA_OFFSET; i++)
			    writeBuffer[i] = 0;

		    // Put the UTM_SYMBOL_REQUEST code in the header of the write block, this informs
		    // the controller that we want UTM
		    intTo4Bytes(UTM_SYMBOL_REQUEST, writeBuffer, WRITE_HEADER_OFFSET);

		    // Put the Magic cookie in the write block
		    setAsciiBytes(UTM_MAGIC_COOKIE, writeBuffer, WRITE_MAGIC_COOKIE_OFFSET);

		    // Place the Host Tag in the block
		    hostTag = generateHostTag();
		    intTo4Bytes(hostTag, writeBuffer, WRITE_HOST_TAG_OFFSET);

		    // Place the actual command to be issued into the block
		    setAsciiBytes(UTM_TOKEN_REQUEST_STRING, writeBuffer,
				          WRITE_COMMAND_DATA_OFFSET);

		    // Write the command block to sector->get token from the controller
		    token = m_UTMDeviceDescriptor.getUTMTokenLBA();

		    Trace.startGroup(3);
		    Trace.printf(3, "UTMDevice: Issuing the token write command to block 0x%x", token);
		    Trace.printBuffer(3, "", writeBuffer);
		    Trace.endGroup(3);

		    // Only the first block, holding the token request, is written to the token LBA. The
		    // reply read back from that same LBA carries the issued token.
		    write(token, writeBuffer, 1);

		    Trace.println(3, "UTMDevice: Token write complete");

		    // Try to read the token from the block
		    read(token, readBuffer, 1);

		    Trace.startGroup(3);
		    Trace.printf(3, "UTMDevice: Issued the token read command to block 0x%x", token);
		    Trace.printBuffer(3, "", readBuffer);
		    Trace.endGroup(3);

		    // Check the token status to see if we got a token
		    utmStatus = bytesToInt(readBuffer, READ_UTM_STATUS_OFFSET);
		    // Any status other than "token issued" ends the transaction at once. It is not
		    // retried, unlike the not-ready check condition further down.
		    if (utmStatus != UTM_TOKEN_ISSUED)
		    {
			    Trace.printf(2, "UTMDevice: No token issued, UTM Status = 0x%x", utmStatus);
			    throw new java.io.IOException("UTMDevice: No token issued, UTM Status = " + utmStatus);
		    }

		    // Get the token value
		    token = bytesToInt(readBuffer, UTM_TOKEN_VALUE_OFFSET);
		    Trace.printf(2, "UTMDevice: Obtained token = 0x%x", token);

		    // Get the host tag
		    hostTag = generateHostTag();

		    // Put the Host Tag in the block
		    intTo4Bytes(hostTag, writeBuffer, WRITE_HOST_TAG_OFFSET);

		    // Copy the XDRMessageIOV into the write block
		    copyXDRMessage(request, writeBuffer, WRITE_COMMAND_DATA_OFFSET);

		    // Place length of XDR message in the buffer to write
		    intTo2Bytes(length, writeBuffer, WRITE_LENGTH_OFFSET);

		    Trace.startGroup(3);
		    Trace.printf(3, "UTMDevice: Issuing the write command to token 0x%x", token);
		    Trace.printBuffer(3, "", writeBuffer);
		    Trace.endGroup(3);

		    // The command is written to the token value, not to the token LBA. From here on the
		    // token is used as the block address for every status read.
		    write(token, writeBuffer, blocksToWrite);

		    Trace.println(3, "UTMDevice: Write command complete");

		    // Read the outcome from the token
		    try
		    {
			    Thread.sleep(UTM_DEFAULT_WAIT_TIME);
		    }
		    catch (Exception ignore)
		    {}
		    // The poll delay and the running total restart for each attempt, while m_MaxWaitTime
		    // stays as set from timeOutSeconds.
		    m_WaitTime = UTM_DEFAULT_WAIT_TIME;
		    m_WaitTimeTotal = UTM_DEFAULT_WAIT_TIME;

            // Determine whether the controller is ready.
            while (true)
            {
		        read(token, readBuffer, 1);
		        Trace.startGroup(3);
		        Trace.printf(3, "UTMDevice: Read block 0x%x", token);
		        Trace.printBuffer(3, "", readBuffer);
		        Trace.endGroup(3);

                // If the controller is not ready we have to retry the command.
				if (bytesToInt(readBuffer, READ_SCSI_STATUS_OFFSET) == UTM_SCSI_CHECK_CONDITION)
                {
                	controllerReady = false;

                    // Controller has not become ready yet, so wait and keep trying.
                    if (controllerNotReadyWait >= UTM_NOT_READY_TIMEOUT)
                    {
                        AgentServer.appendMessage(0, AgentResource.getString("CONTROLLER_NOT_READY"));
                        throw new java.io.IOException("UTMDevice: Controller Not Ready TimeOut");
                    }

                    // Sleep for a bit and retry.
                    try
					{
                        Thread.sleep(UTM_NOT_READY_SLEEP_TIME);
                    }
					catch (Exception ignore)
					{}
                    controllerNotReadyWait += UTM_NOT_READY_SLEEP_TIME;
                    Trace.println(2, "UTMDevice: Controller Not Ready, retry the command");
                    // This leaves only the polling loop, with controllerReady false, so the
                    // do-while sends the whole command again.
                    break;  // falls through to retry the entire command
                }
                else
                {
                    controllerReady = true;

    		        // The tag must match the one from the command write. A mismatch means this
    		        // block does not hold the reply to this request.
    		        if (hostTag != bytesToInt(readBuffer, READ_HOST_TAG_OFFSET))
			        {
				        Trace.printf(2, "UTMDevice: Host tag mismatch on read of block 0x%x", token);
                        throw new java.io.IOException("UTMDevice: Host tag mismatch");
			        }
        		    utmStatus = bytesToInt(readBuffer, READ_UTM_STATUS_OFFSET);
                    // The error bit is tested before the status codes, so any status with the top
                    // bit set fails, whatever its low bits hold.
                    if ((utmStatus & UTM_ERROR_MASK) != 0)
			        {
				        Trace.printf(2, "UTMDevice: Error bit is set, status = 0x%x", utmStatus);
                        throw new java.io.IOException("UTMDevice: UTM read status = " + utmStatus);
			        }
			        else if (utmStatus == UTM_IN_PROGRESS)
			        {
                        Trace.println(3, "UTMDevice: Command is still in progress");
                        readRetryWait();

			        }
			        else if (utmStatus == UTM_COMPLETE)
			        {
                        // If the utmStatus indicates the command is complete,
                        // simply fall out of the retry loops and return the reply
            			// to the application.
                        Trace.println(3, "UTMDevice: Command is complete.");
                        break;

			        }
        		    else // Status was neither complete nor in progress
			        {
				        Trace.printf(2, "UTMDevice: Status = 0x%x, Error bit is not set, but command neither complete nor in progress", utmStatus);
                        throw new java.io.IOException("UTMDevice: UTM read status = " + utmStatus);
                    }
                }
            } // readRetryLoop
            // This is reached either by a complete status or by a not-ready break. Only the first
            // case leaves the outer loop.
            Trace.println(3, "UTMDevice: Controller ready is " + controllerReady);
        } // retry loop
        while (!controllerReady);

		// Read the data into an XDRMessageIOV.
		reply = new XDRMessageIOV();

		// Find out how much data we got
		dataLength = bytesToInt(readBuffer, READ_DATA_LENGTH_OFFSET);

		// The first reply block holds at most 512 - 52 = 460 data bytes. A reply of 1000 bytes
		// therefore yields 460 here and 540 more read below.
		length = Math.min(dataLength, UTM_BLOCK_SIZE - READ_DATA_OFFSET);

		data = new byte[length];
		for (int i = 0; i < length; i++)
			data[i] = readBuffer[READ_DATA_OFFSET + i];
		reply.addFullBuffer(data);

		Trace.println(2, "UTMDevice: Built reply, 1st buffer, length " + length);

		// If we got more data, we'll have to issue another read
		if (dataLength > length)
		{
			moreDataLength = dataLength - length;
			// Example: 540 remaining bytes round up to 2 blocks, so a 1024-byte buffer is read.
			// addLastBuffer is given the true 540 so the padding is not counted.
			blocksToRead = (moreDataLength + UTM_BLOCK_SIZE - 1) / UTM_BLOCK_SIZE;

			moreData = new byte[blocksToRead * UTM_BLOCK_SIZE];
			Trace.println(2, "UTMDevice: Need to read " + moreData.length +
			              " bytes, dataLength = " + moreDataLength);

			// The overflow data is read from the blocks after the token block, with the length in
			// blocks.
			read(token + 1, moreData, blocksToRead);
			Trace.printBuffer(3, "UTMDevice: Data read", moreData);

			reply.addLastBuffer(moreData, moreDataLength);
		}

		return reply;
	}

	/**
	 * This is synchronized and static, so tags stay unique across every UTMDevice in the process.
	 * The counter is an int and wraps after 2^31 - 1.
	 */
	private static synchronized int generateHostTag()
	{
		m_HostTag++;
		return m_HostTag;
	}

	/**
	 * This is a utility method which returns a UTMDeviceDescriptor array which
	 * describes the UTM Devices in this system. If no UTM Devices are present in this
	 * system, a 0 sized array is returned.
     *
     * @return array of UTMDeviceDescriptor
	 */
	public static UTMDeviceDescriptor[] getAllUTMDevices() throws java.io.IOException
	{
		int tokenLBA, maxIOBlocks;
		// One buffer is shared by every probe. isUTMDevice fills it with the signature block, and
		// the offsets are read from it straight after, before the next candidate overwrites it.
		byte[] readBuffer = new byte[UTM_BLOCK_SIZE];
		Vector utmDevices = new Vector();
        Object message[] = new Object[2];

		// Get all of the UTM device candidates
		String[] devNames = nativeGetAllUTMDeviceCandidates();
		Trace.println(2, "UTMDevice: There are " + devNames.length + " Device Candidates");

		for (int i = 0; i < devNames.length; i++)
		{
			// Candidates that fail to open or read, lack the signature, or report a nonzero LUN
			// status are only reported as skipped. They never raise an error.
			if (isUTMDevice(devNames[i], readBuffer))
			{
				// It is a Device that we should use.

				// See what is at the last two offsets in the Signature block, these tell us the
				// Token LBA and the Max I/O blocks we support
				tokenLBA = bytesToInt(readBuffer, UTM_TOKEN_ACCESS_LBA_OFFSET);
				Trace.printf(2, "UTMDevice " + devNames[i] + ": Token LBA = 0x%x", tokenLBA);

				maxIOBlocks = bytesToInt(readBuffer, UTM_MAX_IO_BLOCKS_OFFSET);
				Trace.println(2, "UTMDevice " + devNames[i] + ": Max I/O Blocks = " + maxIOBlocks);

                // Report the device being activated.
                message[0] = devNames[i];
                message[1] = AgentResource.getString("ACTIVATING");
                AgentServer.appendMessage(0, MessageFormat.format(AgentResource.getString("DISPLAY_MSG"), message));

				utmDevices.addElement(new UTMDeviceDescriptor(devNames[i], tokenLBA, maxIOBlocks));
			}
			else
			{
				// It wasn't a UTM Device, skip it
				message[0] = devNames[i];
				message[1] = AgentResource.getString("SKIPPING");
				AgentServer.appendMessage(0, MessageFormat.format(AgentResource.getString("DISPLAY_MSG"), message));
			}
		}
        Trace.println(2, "UTMDevice: There are " + utmDevices.size() + " UTM LUNS");

		// If no candidate qualifies, a zero-length array is returned, never null.
		UTMDeviceDescriptor[] deviceArray = new UTMDeviceDescriptor[utmDevices.size()];
		utmDevices.copyInto(deviceArray);

		return deviceArray;
	}

	public UTMDeviceDescriptor getUTMDeviceDescriptor()
	{
		return m_UTMDeviceDescriptor;
	}

	/**
	 * Converts an int to a 2 byte big-endian quantity. The converted value is placed in
	 * the byte[] buffer at the position specified by startPosition.
	 **/
	private static void intTo2Bytes(int i, byte[] buffer, int startPosition)
	{
		if (buffer.length - startPosition < 2)
		{
			throw new RuntimeException("UTMDevice.intTo2Bytes() called with startPosition=" + startPosition +
			                           " and a buffer of length " + buffer.length);
		}

		buffer[startPosition] = (byte)((i >> 8) & 0xFF);
		buffer[startPosition+1] = (byte)(i & 0xFF);
	}

	/**
	 * Converts an int to a 4 byte big-endian quantity. The converted value is placed in
	 * the byte[] buffer at the position specified by startPosition.
	 **/
	private static void intTo4Bytes(int i, byte[] buffer, int startPosition)
	{
		if (buffer.length - startPosition < 4)
		{
			throw new RuntimeException("UTMDevice.intTo4Bytes() called with startPosition=" + startPosition +
			                           " and a buffer of length " + buffer.length);
		}

		buffer[startPosition] = (byte)((i >> 24) & 0xFF);
		buffer[startPosition+1] = (byte)((i >> 16) & 0xFF);
		buffer[startPosition+2] = (byte)((i >> 8) & 0xFF);
		buffer[startPosition+3] = (byte)(i & 0xFF);
	}

	/**
	 * This is a utility method which returns true if the device name passed in
	 * is a UTM device, or false if it is not.
	 **/
	private static boolean isUTMDevice(String logicalName, byte[] block) throws java.io.IOException
	{
		int lunStatus;
		String signature;
		// The device is closed on both paths, so a probe never leaves a handle open.
		UTMDevice utm = null;

		try
		{
			utm = new UTMDevice(logicalName);
			utm.read(UTM_SIGNATURE_BLOCK, block, 1);
		}
		catch (java.io.IOException ioe)
		{
			if (utm != null)
				utm.close();
			return false;
		}

		// Now close the device
		utm.close();

		// The constructor decodes the bytes with the platform default charset. The comparison
		// assumes the signature characters come out unchanged.
		signature = new String(block, UTM_SIGNATURE_STRING_OFFSET, UTM_SIGNATURE_STRING.length());

		// Check to see if the UTM signature string exists in the signature block
		if (!signature.equals(UTM_SIGNATURE_STRING))
			return false;

		// Check to see if the UTM status is okay, if not, don't use this device.
		lunStatus = bytesToInt(block, UTM_LUN_STATUS_OFFSET);
		if (lunStatus != 0)
		{
			Trace.println(2, "UTMDevice " + logicalName + ": LUN Status = " + lunStatus + ", skipping");
			return false;
		}

		return true;
	}

	/**
	 * This is a native method which closes the UTM device
	 **/
	private native void nativeClose(int handle);

	/**
     * This is a native method which performs a SCSI inquiry on the device whose
     * handle is passed in.
     */
	private native void nativeDoSCSIInquiry(int handle, byte[] cdb, byte[] inqData, int inqDataLength) throws java.io.IOException;

	/**
	 * This is a native method which obtains a list of all of the physical disk devices (not logical devices).
     *
     * @return a list of the names of all physical devices.
	 **/
	public static native String[] nativeGetAllDiskDevices() throws java.io.IOException;

	/**
	 * This is a native method which obtains a list of all of the UTM Lun Device Candidates.
     *
     * @return a list of all possible UTM devices.
	 **/
	public static native String[] nativeGetAllUTMDeviceCandidates() throws java.io.IOException;

	/**
	 * Opens the device name passed into this call, or throws an exception if it
	 * could not be opened.
     *
     * @return handle to the device opened
	 **/
	private native int nativeOpen(String deviceName) throws java.io.IOException;

	/**
	 * This is the method that actually does the reading of a UTM device at
	 * a block level address.
	 **/
	private native void nativeRead(int handle, long block, byte[] buffer, int length) throws java.io.IOException;

	/**
	 * This is the method that actually does the writing of blocks to a UTM device at
	 * a block level address.
	 **/
	private native void nativeWrite(int handle, long block, byte[] buffer, int length) throws java.io.IOException;

	/**
	 * Opens the device name passed in for I/O processing.
	 **/
	public void open(String deviceName) throws java.io.IOException
	{
		Trace.println(3, "UTMDevice: Openning device " + deviceName);
		m_Handle = nativeOpen(deviceName);
	}

	/**
	 * This method is responsible for reading in blocks from the specified device.
	 **/
	public void read(int block, byte[] buffer, int length) throws java.io.IOException
	{
		nativeRead(m_Handle, block, buffer, length);
	}

	/**
	 * This method is responsible for waiting between polls of
	 * UTM commands that are still in progress.
     *
     * @exception java.io.IOException if the UTM command timeout is exceeded.
	 **/
	private void readRetryWait() throws java.io.IOException
	{
		// The limit is checked before sleeping, so the total wait can exceed the timeout by at
		// most one poll delay.
		if (m_WaitTimeTotal >= m_MaxWaitTime)
		{
			Trace.println(2, "UTMDevice: Waited " + m_WaitTimeTotal + " ms but UTM command never completed.");
			throw new java.io.IOException("UTMDevice: UTM command timeout");
		}

		try {Thread.sleep(m_WaitTime); } catch (Exception ignore) {}
		m_WaitTimeTotal += m_WaitTime;
		Trace.println(3, "UTMDevice: Waited " + m_WaitTime + " ms. for command to complete, total time " + m_WaitTimeTotal);

		// Change the wait time up a bit, don't want it wait too long before an
		// applicable poll, but at the same time, don't want to be polling too fast,
		// just wasting cycles!!
		m_WaitTime += UTM_DEFAULT_WAIT_TIME_INCREMENT;
		if (m_WaitTime > UTM_DEFAULT_MAX_POLL_DELAY)
			m_WaitTime = UTM_DEFAULT_MAX_POLL_DELAY;
	}

	/**
	 * Places a String of characters into the byte array passed in at the offset specified,
	 * This utility method is used to place ASCII byte strings into the buffers used to do reads/writes
	 * from the UTM device.
     *
     * @param text ASCII string to be inserted.
     * @param data the destination for the ASCII string.
     * @param offset the position in data to insert the ASCII string.
	 **/
	private static void setAsciiBytes(String text, byte[] data, int offset)
	{
		int len = text.length();
		// Text that would run past the end of data is cut short, not rejected. Each char is
		// truncated to its low byte.
		if (len + offset > data.length)
			len = data.length - offset;
		for (int i = 0; i < len; i++)
			data[offset+i] = (byte)text.charAt(i);
	}

	/**
	 * This method is responsible for writing blocks to the device at
	 * a block level address.
	 **/
	public void write(int block, byte[] buffer, int length) throws java.io.IOException
	{
		nativeWrite(m_Handle, block, buffer, length);
	}

	private int m_Handle = -1;
	private int m_WaitTime;
	private int m_WaitTimeTotal;
	private int m_MaxWaitTime;

	private UTMDeviceDescriptor m_UTMDeviceDescriptor;
}
