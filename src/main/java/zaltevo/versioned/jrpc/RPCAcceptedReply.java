package zaltevo.versioned.jrpc;

import java.io.IOException;

/**
 * The accepted reply to a call: the verifier and the status, with the versions supported
 * when the status is PROG_MISMATCH.
 **/
public class RPCAcceptedReply
{
    public Body getBody()
    {
        return m_Body;
    }

    public void setVerifier(RPCMsg.OpaqueAuth verifier)
    {
        m_Verifier = verifier;
    }

    void xdrDecode(XDRInputStream in) throws IOException
    {
        // The wire order is the verifier, then the status, then the version range only when the
        // status is PROG_MISMATCH. Encoding writes the same order.
        m_Verifier.xdrDecode(in);
        m_Body.getStatus().setValue(in.readInt());
        if (m_Body.getStatus().getValue() == RPCAcceptedStatus.PROG_MISMATCH)
        {
            // Low comes before high.
            m_Body.getVersions().setLow(in.readInt());
            m_Body.getVersions().setHigh(in.readInt());
        }
    }

    void xdrEncode(XDROutputStream out) throws IOException
    {
        m_Verifier.xdrEncode(out);
        out.writeInt(m_Body.getStatus().getValue());
        if (m_Body.getStatus().getValue() == RPCAcceptedStatus.PROG_MISMATCH)
        {
            // Read directly, since the nested class's private fields are visible here.
            out.writeInt(m_Body.getVersions().m_Low);
            out.writeInt(m_Body.getVersions().m_High);
        }
    }

    /**
     * Decoding fills these objects in place rather than replacing them.
     */
    private RPCMsg.OpaqueAuth m_Verifier = new RPCMsg.OpaqueAuth();
    private Body m_Body = new Body();

    /**
     * The status and the versions that go with PROG_MISMATCH.
     */
    public static class Body
    {
        public RPCAcceptedStatus getStatus()
        {
            return m_Status;
        }

        public Versions getVersions()
        {
            return m_Versions;
        }

        private RPCAcceptedStatus m_Status = new RPCAcceptedStatus();
        private Versions m_Versions = new Versions();
    }

    /**
     * The lowest and highest versions of the program supported.
     */
    public static class Versions
    {
        public void setHigh(int high)
        {
            m_High = high;
        }

        public void setLow(int low)
        {
            m_Low = low;
        }

        private int m_Low;
        private int m_High;
    }
}
