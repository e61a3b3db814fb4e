package zaltevo.versioned.jrpc;

import java.io.IOException;

/**
 * An RPC client of one program and version. A subclass carries the messages, in transact.
 **/
public abstract class RPCClientGeneric
{
    /**
     * Seeded from the low 32 bits of the clock, so that xids differ from one run to the next.
     */
    private static int m_LastXid = (int) System.currentTimeMillis();

    public RPCClientGeneric(int programNo, int versionNo)
    {
        m_ProgramNo = programNo;
        m_VersionNo = versionNo;
    }

    /**
     * Calls the procedure, with no arguments, and returns a stream on the results of its reply.
     *
     * @exception RPCError if the reply is not an accepted and successful reply to this call.
     */
    public XDRInputStream call(int procedureID) throws RPCError, IOException
    {
        RPCMsg call = new RPCMsg();
        call.setXid(nextXid());
        call.getBody().getCallMsg().setProcedure(m_ProgramNo, m_VersionNo, procedureID);
        XDROutputStream out = new XDROutputStream();
        // The call ends after its verifier, since the procedure takes no arguments.
        call.xdrEncode(out);

        XDRInputStream in = new XDRInputStream(transact(out.getMessage(), procedureID));
        RPCMsg reply = new RPCMsg();
        reply.xdrDecode(in);
        // A reply to another xid, or a message that is not a reply, is refused before its status
        // is looked at.
        if (reply.getXid() != call.getXid() || reply.getBody().getMsgType().getValue() != RPCMsg.REPLY)
        {
            throw new RPCError("The reply does not answer call " + call.getXid());
        }
        if (reply.getBody().getReplyMsg().getReplyStat() != RPCMsg.MSG_ACCEPTED)
        {
            throw new RPCError("The call was denied");
        }
        int status = reply.getBody().getReplyMsg().getAcceptedReply().getBody().getStatus().getValue();
        if (status != RPCAcceptedStatus.SUCCESS)
        {
            throw new RPCError("The call was accepted with status " + status);
        }
        // The stream now stands at the first byte of the results.
        return in;
    }

    /**
     * Shared by every client in the process. The increment wraps from the largest int to the
     * smallest without error.
     */
    private static synchronized int nextXid()
    {
        return ++m_LastXid;
    }

    /**
     * Sends the request and returns the reply.
     */
    public abstract XDRMessageIOV transact(XDRMessageIOV request, int procedureID) throws RPCError, IOException;

    private int m_ProgramNo;
    private int m_VersionNo;
}
