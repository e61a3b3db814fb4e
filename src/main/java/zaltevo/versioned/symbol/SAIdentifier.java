/*
 * Holds a storage array's world-wide name as raw bytes, read and written as XDR opaque data;
 * ControllerDescriptor.equals compares it by content along with the controller token.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;

import java.io.IOException;

/**
 * The identifier of a storage array: SAIdentifier { opaque worldWideName<>; }
 **/
public class SAIdentifier
{
    public byte[] getWorldWideName()
    {
        return m_WorldWideName;
    }

    public void xdrDecode(XDRInputStream in) throws IOException
    {
        m_WorldWideName = in.readOpaque();
    }

    public void xdrEncode(XDROutputStream out) throws IOException
    {
        out.writeOpaque(m_WorldWideName);
    }

    private byte[] m_WorldWideName = new byte[0];
}
