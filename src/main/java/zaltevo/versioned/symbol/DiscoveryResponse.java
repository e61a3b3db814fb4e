/*
 * Carries the controller descriptors returned by discovery, encoded as a count word followed by
 * each descriptor in order. The no-argument constructor starts with an empty array so an instance
 * can be decoded into; decoding replaces the array with a new one of the length read.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;

import java.io.IOException;

/**
 * The controllers found: DiscoveryResponse { ControllerDescriptor controllers<>; }
 **/
public class DiscoveryResponse
{
    public DiscoveryResponse()
    {
        this(new ControllerDescriptor[0]);
    }

    public DiscoveryResponse(ControllerDescriptor[] controllers)
    {
        m_Controllers = controllers;
    }

    public ControllerDescriptor[] getControllers()
    {
        return m_Controllers;
    }

    public void xdrDecode(XDRInputStream in) throws IOException
    {
        // The count word sizes the array; a count of 0 gives an empty list and reads nothing more.
        m_Controllers = new ControllerDescriptor[in.readInt()];
        for (int i = 0; i < m_Controllers.length; i++)
        {
            m_Controllers[i] = new ControllerDescriptor();
            m_Controllers[i].xdrDecode(in);
        }
    }

    public void xdrEncode(XDROutputStream out) throws IOException
    {
        out.writeInt(m_Controllers.length);
        for (int i = 0; i < m_Controllers.length; i++)
        {
            m_Controllers[i].xdrEncode(out);
        }
    }

    private ControllerDescriptor[] m_Controllers;
}
