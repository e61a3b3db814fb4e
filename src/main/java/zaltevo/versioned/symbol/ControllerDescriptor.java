package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;

import java.io.IOException;
import java.util.Arrays;

/**
 * A controller and the array it belongs to:
 * ControllerDescriptor { ControllerRef controllerRef; SAIdentifier saId; }
 **/
public class ControllerDescriptor
{
    /**
     * Two descriptors are equal when both their ref tokens and their world-wide names are.
     */
    public boolean equals(Object other)
    {
        // Vector.contains relies on this to merge the same controller found through several LUNs.
        return other instanceof ControllerDescriptor
            && Arrays.equals(m_ControllerRef.getRefToken(), ((ControllerDescriptor) other).m_ControllerRef.getRefToken())
            && Arrays.equals(m_SaId.getWorldWideName(), ((ControllerDescriptor) other).m_SaId.getWorldWideName());
    }

    public ControllerRef getControllerRef()
    {
        return m_ControllerRef;
    }

    public SAIdentifier getSaId()
    {
        return m_SaId;
    }

    public int hashCode()
    {
        // Only the ref token is hashed. Equal descriptors have equal tokens, so this agrees with
        // equals.
        return Arrays.hashCode(m_ControllerRef.getRefToken());
    }

    public void xdrDecode(XDRInputStream in) throws IOException
    {
        // The ref token is encoded before the world-wide name.
        m_ControllerRef.xdrDecode(in);
        m_SaId.xdrDecode(in);
    }

    public void xdrEncode(XDROutputStream out) throws IOException
    {
        m_ControllerRef.xdrEncode(out);
        m_SaId.xdrEncode(out);
    }

    private ControllerRef m_ControllerRef = new ControllerRef();
    private SAIdentifier m_SaId = new SAIdentifier();
}
