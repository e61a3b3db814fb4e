/*
 * RPC client transport that sends each request over one UTMDevice path instead of a network
 * socket. The constructor opens the device from a descriptor, transact forwards requests with the
 * current timeout, and close releases the device. finalize closes the device only when close was
 * never called.
 */
package zaltevo.versioned.agent;

import zaltevo.versioned.jrpc.RPCClientGeneric;
import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRMessageIOV;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class RPCClientUTM extends RPCClientGeneric
{
    /**
     * Null after close, so transact must not be called once the client is closed.
     */
    private UTMDevice m_UTMDevice;

    /**
     *  Procedure timeout.
     */
    private int m_Timeout = 40;

    /**
     * Constructor.
     *
     **/
    public RPCClientUTM
    (
        UTMDeviceDescriptor desc,
        int prog_number,
        int version_number
    ) throws RPCError, IOException
    {
        super(prog_number, version_number);
        // If opening the device throws IOException, no client object is created.
        m_UTMDevice = new UTMDevice(desc);
    }

    /**
     * close.
     */
    public void close()
    {
        m_UTMDevice.close();
        // Clearing the field keeps finalize from closing the device a second time.
        m_UTMDevice = null;
    }

    /**
     * finalize
     */
    protected void finalize() throws Throwable
    {
        if(m_UTMDevice != null)
        {
            m_UTMDevice.close();
        }
    }

    /**
     * getLocalAddress. The address of my local host.
     */
    public InetAddress getLocalAddress()
    {
        InetAddress ipAddr = null;
        try
        {
            ipAddr = InetAddress.getLocalHost();
        }
        catch (UnknownHostException ignored)
        {
            try
            {
                // When the local host can't be resolved, the wildcard address is returned instead;
                // if even that fails, the result is null.
                ipAddr = InetAddress.getByName("0.0.0.0");
            }
            catch (UnknownHostException ignored2)
            {
            }
        }
        return ipAddr;
    }

    /**
     * setTimeout.
     */
    public void setTimeout(int timeout) throws IOException
    {
        // Affects only later transact calls, and no I/O happens here.
        m_Timeout = timeout;
    }

    /**
     * transact.
     */
    public XDRMessageIOV transact(XDRMessageIOV request, int procedureID)
    throws RPCError, IOException
    {
        // procedureID is not used: every request goes to the device with the same stored timeout.
        return(m_UTMDevice.doUTMTransaction(request, m_Timeout));
    }
}
