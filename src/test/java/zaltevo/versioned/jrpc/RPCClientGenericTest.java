package zaltevo.versioned.jrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import org.junit.Test;

/**
 * The reply checks that the agent's start rests on to leave out a LUN whose controller does
 * not answer.
 **/
public class RPCClientGenericTest
{
    /**
     * Calls through a transport that answers with the xid moved by xidChange and the status
     * given, then the result 5; returns the RPCError thrown, or null.
     */
    private RPCError callAnswered(final int xidChange, final int status) throws IOException
    {
        RPCClientGeneric client = new RPCClientGeneric(1, 1)
        {
            public XDRMessageIOV transact(XDRMessageIOV request, int procedureID) throws IOException
            {
                RPCMsg reply = new RPCMsg();
                // The xid is the first word of the request; moving it by a nonzero xidChange makes
                // the reply answer another call.
                reply.setXid(new XDRInputStream(request).readInt() + xidChange);
                reply.getBody().getMsgType().setValue(RPCMsg.REPLY);
                reply.getBody().getReplyMsg().getAcceptedReply().getBody().getStatus().setValue(status);
                XDROutputStream out = new XDROutputStream();
                reply.xdrEncode(out);
                // The result follows the reply header, so a call that accepts the reply reads 5
                // next.
                out.writeInt(5);
                return out.getMessage();
            }
        };
        try
        {
            assertEquals(5, client.call(3).readInt());
            return null;
        }
        catch (RPCError e)
        {
            return e;
        }
    }

    @Test
    public void callGivesTheResultsOfASuccessfulReplyToItOnly() throws IOException
    {
        assertNull(callAnswered(0, RPCAcceptedStatus.SUCCESS));
        // A reply to another xid, or with a status other than SUCCESS, must throw.
        assertNotNull(callAnswered(1, RPCAcceptedStatus.SUCCESS));
        assertNotNull(callAnswered(0, RPCAcceptedStatus.PROG_MISMATCH));
    }
}
