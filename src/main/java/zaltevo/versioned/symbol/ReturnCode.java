package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.XDROutputStream;

import java.io.IOException;

/**
 * The outcome of a procedure: ReturnCode { int value; } 1 is success.
 **/
public class ReturnCode
{
    public ReturnCode(int value)
    {
        m_Value = value;
    }

    public void xdrEncode(XDROutputStream out) throws IOException
    {
        // Encoded as one XDR int. The test expects 1 from a bind to a known controller and 4
        // otherwise.
        out.writeInt(m_Value);
    }

    private int m_Value;
}
