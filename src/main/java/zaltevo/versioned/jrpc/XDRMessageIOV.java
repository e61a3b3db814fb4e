package zaltevo.versioned.jrpc;

import java.util.Vector;

/**
 * An XDR message held as a list of byte buffers, one after another. Every buffer is used
 * whole but the last, which may be only partly used.
 **/
public class XDRMessageIOV
{
    /**
     * Adds a buffer, all of which belongs to the message.
     */
    public void addFullBuffer(byte[] buffer)
    {
        m_Buffers.addElement(buffer);
        // The size counts bytes, not buffers.
        m_MessageSize += buffer.length;
    }

    /**
     * Adds the last buffer, of which only the first usedLength bytes belong to the message.
     */
    public void addLastBuffer(byte[] buffer, int usedLength)
    {
        // Only the final buffer may be partly used. Readers take every earlier buffer whole, so
        // nothing should be added after this one.
        m_Buffers.addElement(buffer);
        m_MessageSize += usedLength;
    }

    public byte[] getBuffer(int i)
    {
        return (byte[]) m_Buffers.elementAt(i);
    }

    /**
     * Returns the number of bytes in the message.
     */
    public int getMessageSize()
    {
        return m_MessageSize;
    }

    private Vector m_Buffers = new Vector();
    private int m_MessageSize = 0;
}
