/*
 * Holds a controller's reference token as raw bytes and moves it to and from XDR as
 * variable-length opaque data; ControllerDescriptor compares and hashes descriptors on these bytes
 * by content.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;

import java.io.IOException;

/**
 * The token that names a controller: ControllerRef { opaque refToken<>; }
 **/
public class ControllerRef
{
    public byte[] getRefToken()
    {
        return m_RefToken;
    }

    public void xdrDecode(XDRInputStream in) throws IOException
    {
        m_RefToken = in.readOpaque();
    }

    public void xdrEncode(XDROutputStream out) throws IOException
    {
        out.writeOpaque(m_RefToken);
    }

    private byte[] m_RefToken = new byte[0];
}
