/*
 * Command-line tool that lists the storage-array volumes this host can see. main gets every disk
 * device path from UTMDevice, opens each one and sends a chain of SCSI INQUIRY commands: the
 * standard inquiry, then the hardware, firmware and software vendor pages. Each vendor page must
 * carry its expected four-byte stamp before the next request is sent, and the extended ID page is
 * read only after all three match. From that page it takes the array label, volume label, LUN and
 * unique identifier, formats one line per volume and queues it with AgentServer. The exit status
 * is 1 when no device yielded a nonzero identifier, otherwise 0.
 */
package zaltevo.versioned.agent;

import zaltevo.versioned.symbol.UnicodeTranslator;

import java.io.IOException;
import java.text.MessageFormat;

public class DeviceIdentifier
{
    /**
     * SCSI INQUIRY opcode. Every command below is a six-byte CDB with this opcode in byte 0 and
     * the allocation length in byte 4, so each *_LENGTH value must fit in one unsigned byte (255
     * at most).
     */
    public final static int STD_INQUIRY = 0x12;
    public final static int STD_INQUIRY_LENGTH = 36;
    public final static int HW_VERSION_VPD_PAGE = 0xC0;
    public final static int HW_VERSION_VPD_PAGE_LENGTH = 158;
    public final static int FW_VERSION_VPD_PAGE = 0xC1;
    public final static int FW_VERSION_VPD_PAGE_LENGTH = 255;
    public final static int SW_VERSION_VPD_PAGE = 0xC2;
    public final static int SW_VERSION_VPD_PAGE_LENGTH = 255;
    public final static int EXTENDED_ID_PAGE = 0xC8;
    public final static int EXTENDED_ID_PAGE_LENGTH = 175;
    /**
     * Set in CDB byte 1 to ask for a vital product data page, whose page code then goes in byte 2.
     */
    public final static int EVPD_ON = 1;
    /**
     * The product ID is read as 15 bytes starting at byte 16 of the standard inquiry data and
     * compared exactly, so padding and case must match UNIVERSALXPORT.
     */
    public final static int PRODUCTID_OFFSET = 16;
    public final static int PRODUCTID_LENGTH = 15;
    public final static String UNIVERSALXPORT = "Universal Xport";
    /**
     * Each vendor page carries a four-character stamp in bytes 4 to 7, and all three pages must
     * carry the matching stamp or the device is skipped.
     */
    public final static int STAMP_OFFSET = 4;
    public final static int STAMP_LENGTH = 4;
    public final static String S4HWSTAMP = "hwr4";
    public final static String S4FWSTAMP = "fwr4";
    public final static String S4SWSTAMP = "swr4";
    /**
     * Offsets into the extended ID page: each *LENGTH_OFFSET byte gives the count of bytes that
     * start at the matching *_OFFSET.
     */
    public final static int VOLUNIQUEIDLENGTH_OFFSET = 11;
    public final static int VOLUNIQUEID_OFFSET = 12;
    public final static int VOLUSRLABELLENGTH_OFFSET = 28;
    public final static int VOLUSRLABEL_OFFSET = 29;
    public final static int SAUSRLABELLENGTH_OFFSET = 106;
    public final static int SAUSRLABEL_OFFSET = 107;
    /**
     * The LUN is the last eight bytes of the 175-byte extended ID page (167 + 8 = 175), exactly
     * the eight bytes bytesToLong requires.
     */
    public final static int LUN_OFFSET = 167;
    /**
     * Lowercase hex digits indexed by a nibble value from 0 to 15.
     */
    static private String[] m_HexTable = {"0","1","2","3","4","5","6","7","8","9","a","b","c","d","e","f"};

    /**
     * Reads eight bytes starting at startPosition as a big-endian long, so the byte at
     * startPosition is the most significant. For example, the bytes 00 00 00 00 00 00 01 02 give
     * 0x0102 = 258.
     */
    private static long bytesToLong(byte[] buffer, int startPosition)
    {
        long value = 0;
        // With fewer than eight bytes left the read would run past the buffer, so it fails up
        // front with a RuntimeException that names the position and the buffer length.
        if((buffer.length - startPosition) < 8)
        {
            throw new RuntimeException("DeviceIdentifier.bytesToLong() called with " +
                                       "startPosition=" + startPosition + " and a " +
                                       "buffer of length " + buffer.length);
        }

        int ndx = 0;
        // Walks backwards from the last byte while the shift grows by 8, so the last byte lands in
        // bits 0-7 and the first in bits 56-63. Masking with 0xFF keeps a negative byte from
        // sign-extending into the higher bits.
        for(int k = startPosition + 7; k >= startPosition; k--)
        {
            value += (long)(buffer[k] & 0xFF) << ndx;
            ndx += 8;
        }

        return value;
    }

    /**
     * Entry point; the command-line arguments are not read.
     */
    public static void main(String[] args)
    {
        // These hold per-device results across loop passes; on the path that reaches the output
        // step, each one is assigned for the current device first.
        String[] devicePaths = null;
        String saUsrLabel = null;
        String volUsrLabel = null;
        String uniqueIdStr = null;

        // Passed unchanged as the third argument of every inquiry.
        int allowDirectorDevices = 0;
        // Set once any device yields a nonzero unique identifier, and it alone decides the exit
        // status, so devices rejected by a stamp check never count.
        boolean found = false;
        long luNo = 0;
        String outMsg;

        // print program version tag
        outMsg = AgentResource.getString("SM7DEVICES") + VersionStamp.getVersion();
        outMsg += "\n";
        outMsg += AgentResource.getString("BUILT") + VersionStamp.getBuildTime();
        outMsg += "\n";
        outMsg += AgentResource.getString("COPYRIGHT");
        outMsg += "\n";
        AgentServer.displayMessage(0, outMsg);

        try
        {
            //
            // Get a list of device pathnames available on the host running this class.
            // If that fails, output all pending messages and exit.
            //
            devicePaths = UTMDevice.nativeGetAllDiskDevices();
        }
        catch(IOException e)
        {
            // If the device list can't be obtained, the queued banner is written out and the
            // process ends with status 0 without scanning anything.
            AgentServer.outputAllMessages();
            System.exit(0);
        }

        for (int i = 0; i < devicePaths.length;i++)
        {
            // Reset for each device; this flag, not found, decides whether the current device is
            // printed.
            boolean nonzeroUid = false;

            UTMDevice utmDevice = null;

            try
            {
                // Open device
                utmDevice = new UTMDevice(devicePaths[i]);

                //
                // Send std inquiry request
                //
                byte[] stdInquiryCmd = new byte[6];
                // The buffer length and the allocation length in byte 4 use the same constant, so
                // the device is told to return no more than the buffer holds.
                byte[] stdInquiryData = new byte[STD_INQUIRY_LENGTH];
                stdInquiryCmd[0] = (byte)STD_INQUIRY;
                stdInquiryCmd[4] = (byte)STD_INQUIRY_LENGTH;
                utmDevice.doSCSIInquiry(stdInquiryCmd, stdInquiryData, allowDirectorDevices);

                // Decoded with the platform default charset, and used below to tell the access
                // volume apart from ordinary volumes.
                String productId = new String(stdInquiryData, PRODUCTID_OFFSET, PRODUCTID_LENGTH);

                // Send HW VPD page request
                byte[] hwVpdPageCmd = new byte[6];
                byte[] hwVpdPageData = new byte[HW_VERSION_VPD_PAGE_LENGTH];
                hwVpdPageCmd[0] = (byte)STD_INQUIRY;
                // EVPD in byte 1 and the page code in byte 2 turn the INQUIRY into a request for
                // the hardware version page.
                hwVpdPageCmd[1] = (byte)EVPD_ON;
                hwVpdPageCmd[2] = (byte)HW_VERSION_VPD_PAGE;
                hwVpdPageCmd[4] = (byte)HW_VERSION_VPD_PAGE_LENGTH;
                utmDevice.doSCSIInquiry(hwVpdPageCmd, hwVpdPageData, allowDirectorDevices);

                String StampData = new String(hwVpdPageData, STAMP_OFFSET , STAMP_LENGTH);

                //
                // Stamp does not match
                //
                if(!StampData.equals(S4HWSTAMP))
                {
                   // The device must be closed before continue, because the IOException handler
                   // below runs only on failures and not on these early skips.
                   utmDevice.close();
                   continue;
                }

                // Send FW VPD page request
                byte[] fwVpdPageCmd = new byte[6];
                byte[] fwVpdPageData = new byte[FW_VERSION_VPD_PAGE_LENGTH];
                fwVpdPageCmd[0] = (byte)STD_INQUIRY;
                fwVpdPageCmd[1] = (byte)EVPD_ON;
                fwVpdPageCmd[2] = (byte)FW_VERSION_VPD_PAGE;
                fwVpdPageCmd[4] = (byte)FW_VERSION_VPD_PAGE_LENGTH;
                // Reached only after the hardware stamp matched; the firmware page must then carry
                // fwr4.
                utmDevice.doSCSIInquiry(fwVpdPageCmd, fwVpdPageData, allowDirectorDevices);

                StampData = new String(fwVpdPageData, STAMP_OFFSET , STAMP_LENGTH);

                //
                // Stamp does not match
                //
                if(!StampData.equals(S4FWSTAMP))
                {
                   utmDevice.close();
                   continue;
                }

                // Send SW VPD page request
                byte[] swVpdPageCmd = new byte[6];
                byte[] swVpdPageData = new byte[SW_VERSION_VPD_PAGE_LENGTH];
                swVpdPageCmd[0] = (byte)STD_INQUIRY;
                swVpdPageCmd[1] = (byte)EVPD_ON;
                swVpdPageCmd[2] = (byte)SW_VERSION_VPD_PAGE;
                swVpdPageCmd[4] = (byte)SW_VERSION_VPD_PAGE_LENGTH;
                // The software page is the last gate: its stamp must read swr4 before the extended
                // ID page is requested.
                utmDevice.doSCSIInquiry(swVpdPageCmd, swVpdPageData, allowDirectorDevices);
                StampData = new String(swVpdPageData, STAMP_OFFSET , STAMP_LENGTH);

                //
                // Stamp does not match
                //
                if(!StampData.equals(S4SWSTAMP))
                {
                   utmDevice.close();
                   continue;
                }

                // Send Extended ID page request
                byte[] extendedIdPageCmd = new byte[6];
                byte[] response = new byte[EXTENDED_ID_PAGE_LENGTH];
                extendedIdPageCmd[0] = (byte)STD_INQUIRY;
                extendedIdPageCmd[1] = (byte)EVPD_ON;
                extendedIdPageCmd[2] = (byte)EXTENDED_ID_PAGE;
                extendedIdPageCmd[4] = (byte)EXTENDED_ID_PAGE_LENGTH;
                utmDevice.doSCSIInquiry(extendedIdPageCmd, response, allowDirectorDevices);

                //
                // Get storage array user label.
                //

                byte saUsrLabelLength = response[SAUSRLABELLENGTH_OFFSET];
                // The length byte read from the page sets how many bytes after SAUSRLABEL_OFFSET
                // are copied; a length of zero gives an empty label.
                byte[] saUsrLabelBytes = new byte[saUsrLabelLength];

                for(int j = 0; j < saUsrLabelLength; j++)
                    saUsrLabelBytes[j] = response[SAUSRLABEL_OFFSET + j];

                // UnicodeTranslator turns the raw label bytes into a String, and trim drops any
                // surrounding whitespace.
                saUsrLabel = UnicodeTranslator.getString(saUsrLabelBytes).trim();


                // For any product other than UNIVERSALXPORT the volume label is read from the
                // page; for that product a fixed text is used instead.
                if(!productId.equals(UNIVERSALXPORT))
                {
                    //
                    // Get volume user label.
                    //

                    byte volUsrLabelLength = response[VOLUSRLABELLENGTH_OFFSET];
                    byte[] volUsrLabelBytes = new byte[volUsrLabelLength];

                    for(int j = 0; j < volUsrLabelLength; j++)
                        volUsrLabelBytes[j] = response[VOLUSRLABEL_OFFSET + j];

                    volUsrLabel = UnicodeTranslator.getString(volUsrLabelBytes).trim();
                }
                else
                {
                    //
                    // Access Volume.
                    //
                    volUsrLabel = "Access volume";
                }

                //
                // Get LUN.
                //
                luNo = bytesToLong(response, LUN_OFFSET);

                //
                // Get Unique Identifier.
                //

                byte uniqueIdLength = response[VOLUNIQUEIDLENGTH_OFFSET];
                // Copying and scanning happen in the same pass, so the whole length is copied even
                // after a nonzero byte has been seen.
                byte[] uniqueIdBytes = new byte[uniqueIdLength];

                for(int j = 0; j < uniqueIdLength; j++)
                {
                    uniqueIdBytes[j] = response[VOLUNIQUEID_OFFSET + j];

                    //
                    // A Unique Identifier made only of zero bytes is not usable;
                    // devices without any nonzero byte are skipped.
                    //
                    if(uniqueIdBytes[j] != 0)
                    {
                        nonzeroUid = true;
                        // found is never reset, so a single usable device anywhere in the list
                        // gives exit status 0.
                        found = true;
                    }
                }

                if(nonzeroUid == false)
                {
                    utmDevice.close();
                    continue;
                }

                // Each byte becomes two hex digits; for example, the bytes 60 0a give "600a".
                uniqueIdStr = toHexNoSpaces(uniqueIdBytes);
            }
            catch (IOException ioe)
            {
                // Catch here to continue to next path
                if (utmDevice != null)
                    utmDevice.close();
                // An I/O failure while querying one path skips only that path. utmDevice is still
                // null here when the open itself failed.
                continue;
            }

            //
            // Format the output.
            // Note that {0} is replaced by the device path.
            //
            Object parms[] = { devicePaths[i], saUsrLabel, volUsrLabel,
                           Long.toString(luNo), uniqueIdStr };

            // The SM7DEVICES_OUTPUT pattern gets the path, array label, volume label, LUN and
            // unique identifier as arguments {0} to {4}, in that order.
            AgentServer.displayMessage(0,
                MessageFormat.format(AgentResource.getString("SM7DEVICES_OUTPUT"), parms));

            // close device
            utmDevice.close();
        }
        //
        // Determine program's return status, i.e, errorlevel.
        //
        //  0 - Successful completion.
        //  1 - No devices were found.
        //
        if(!found)
        {
            AgentServer.displayMessage(0,
                                       AgentResource.getString("NO_DEVICES_FOUND"));
            // Status 1 tells the caller that no device yielded a nonzero unique identifier.
            System.exit(1);
        }

        //
        // Output all pending messages before exiting.
        //
        AgentServer.outputAllMessages();
        // Messages queued by displayMessage are written out here before the process ends with
        // status 0.
        System.exit(0);
    }

    /**
     * Method to print the binary Unique Identifier value; each byte in the
     * identifier is represented by two hex digits, with no delimiters.
     */
    public static String toHexNoSpaces(byte[] buffer)
    {
        //
        // Host-readable Unique Identifier.
        //
        StringBuffer s = new StringBuffer(2 * buffer.length + 1);

        // For each byte, the high nibble is written first and the low nibble second.
        for(int i = 0; i < buffer.length; i++)
        {
                // The shift sign-extends negative bytes, so the mask keeps only the four high
                // bits. For example, byte 0xA3 (-93) shifts to 0xFFFFFFFA, masks to 10 and appends
                // "a", then the low nibble 3 appends "3", giving "a3".
                int value = (buffer[i] >> 4) & 0x000F;
                s.append(m_HexTable[value]);
                value = buffer[i] & 0x000F;
                s.append(m_HexTable[value]);
        }
        // An empty array returns an empty string.
        return s.toString();
    }
}
