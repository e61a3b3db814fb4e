/*
 * Builds and reads the header of an ONC RPC message in wire order: the xid, then the message type,
 * then either the call header or the reply status with its accepted reply. Each nested class
 * encodes and decodes its own fields, and the parent calls them in the order the protocol lays
 * them out. This leaves the stream at the call's arguments or the reply's results for the caller
 * to read or write next. A new message is a call with RPC version 2 and empty authentication until
 * setters change it.
 */
package zaltevo.versioned.jrpc;

import java.io.IOException;

/**
 * An ONC RPC version 2 message (RFC 5531): a call, or a reply. A reply is encoded and
 * decoded as far as its accepted part; the results or the call's arguments follow it.
 **/
public class RPCMsg
{
    /**
     * CALL and REPLY are the msg_type values; MSG_ACCEPTED is the reply_stat value that says an
     * accepted reply follows.
     */
    public static final int CALL = 0;
    public static final int REPLY = 1;
    public static final int MSG_ACCEPTED = 0;

    public Body getBody()
    {
        return m_Body;
    }

    public int getXid()
    {
        return m_Xid;
    }

    public void setXid(int xid)
    {
        m_Xid = xid;
    }

    public void xdrDecode(XDRInputStream in) throws IOException
    {
        // The xid comes first on the wire, before the body; decoding overwrites this object's
        // fields in place, so reusing an instance replaces what it held.
        m_Xid = in.readInt();
        m_Body.xdrDecode(in);
    }

    public void xdrEncode(XDROutputStream out) throws IOException
    {
        out.writeInt(m_Xid);
        m_Body.xdrEncode(out);
    }

    private int m_Xid;
    private Body m_Body = new Body();

    /**
     * The message type, CALL or REPLY, and the body of that type.
     */
    public static class Body
    {
        public CallMsg getCallMsg()
        {
            return m_CallMsg;
        }

        public MsgType getMsgType()
        {
            return m_MsgType;
        }

        public ReplyMsg getReplyMsg()
        {
            return m_ReplyMsg;
        }

        void xdrDecode(XDRInputStream in) throws IOException
        {
            // The type is read before a branch is chosen, and any value other than CALL, not only
            // REPLY, is decoded as a reply; a caller that needs a reply must check the type
            // itself, as RPCClientGeneric.call does.
            m_MsgType.setValue(in.readInt());
            if (m_MsgType.getValue() == CALL)
            {
                m_CallMsg.xdrDecode(in);
            }
            else
            {
                m_ReplyMsg.xdrDecode(in);
            }
        }

        void xdrEncode(XDROutputStream out) throws IOException
        {
            // The type written decides which body follows; since MsgType starts as CALL, a reply
            // is only encoded after setValue(REPLY).
            out.writeInt(m_MsgType.getValue());
            if (m_MsgType.getValue() == CALL)
            {
                m_CallMsg.xdrEncode(out);
            }
            else
            {
                m_ReplyMsg.xdrEncode(out);
            }
        }

        private MsgType m_MsgType = new MsgType();
        private CallMsg m_CallMsg = new CallMsg();
        private ReplyMsg m_ReplyMsg = new ReplyMsg();
    }

    /**
     * The message type: CALL (0) or REPLY (1).
     */
    public static class MsgType
    {
        public int getValue()
        {
            return m_Value;
        }

        public void setValue(int value)
        {
            m_Value = value;
        }

        private int m_Value = CALL;
    }

    /**
     * The body of a call, up to its arguments.
     */
    public static class CallMsg
    {
        public int getProcedure()
        {
            return m_Procedure;
        }

        public int getProgramNo()
        {
            return m_ProgramNo;
        }

        public int getRpcVersion()
        {
            return m_RpcVersion;
        }

        public OpaqueAuth getVerifier()
        {
            return m_Verifier;
        }

        public int getVersionNo()
        {
            return m_VersionNo;
        }

        /**
         * Sets the program, version and procedure called.
         */
        public void setProcedure(int programNo, int versionNo, int procedure)
        {
            m_ProgramNo = programNo;
            m_VersionNo = versionNo;
            m_Procedure = procedure;
        }

        void xdrDecode(XDRInputStream in) throws IOException
        {
            // The order here must match xdrEncode and the call layout: RPC version, program,
            // version and procedure as four integers, then the credential and the verifier.
            m_RpcVersion = in.readInt();
            m_ProgramNo = in.readInt();
            m_VersionNo = in.readInt();
            m_Procedure = in.readInt();
            m_Credential.xdrDecode(in);
            m_Verifier.xdrDecode(in);
        }

        void xdrEncode(XDROutputStream out) throws IOException
        {
            out.writeInt(m_RpcVersion);
            out.writeInt(m_ProgramNo);
            out.writeInt(m_VersionNo);
            out.writeInt(m_Procedure);
            m_Credential.xdrEncode(out);
            m_Verifier.xdrEncode(out);
        }

        /**
         * A decoded call keeps whatever RPC version the peer sent; nothing here checks it against
         * 2.
         */
        private int m_RpcVersion = 2;
        private int m_ProgramNo;
        private int m_VersionNo;
        private int m_Procedure;
        /**
         * Both default to flavor 0 with an empty body, which encodes as two zero words each, eight
         * bytes in all.
         */
        private OpaqueAuth m_Credential = new OpaqueAuth();
        private OpaqueAuth m_Verifier = new OpaqueAuth();
    }

    /**
     * The body of a reply: whether the call was accepted, and the accepted reply. A denied
     * reply is not decoded further than that.
     */
    public static class ReplyMsg
    {
        public RPCAcceptedReply getAcceptedReply()
        {
            return m_AcceptedReply;
        }

        public int getReplyStat()
        {
            return m_ReplyStat;
        }

        void xdrDecode(XDRInputStream in) throws IOException
        {
            // Only an accepted reply is read further; for any other status decoding stops after
            // the status word and m_AcceptedReply keeps the values it had.
            m_ReplyStat = in.readInt();
            if (m_ReplyStat == MSG_ACCEPTED)
            {
                m_AcceptedReply.xdrDecode(in);
            }
        }

        void xdrEncode(XDROutputStream out) throws IOException
        {
            out.writeInt(m_ReplyStat);
            m_AcceptedReply.xdrEncode(out);
        }

        private int m_ReplyStat = MSG_ACCEPTED;
        private RPCAcceptedReply m_AcceptedReply = new RPCAcceptedReply();
    }

    /**
     * Authentication data: its flavor (0 is none) and body.
     */
    public static class OpaqueAuth
    {
        void xdrDecode(XDRInputStream in) throws IOException
        {
            // The flavor word, then the body as opaque data: a length word, the bytes and zero
            // padding to a multiple of 4, so a 5-byte body takes 4 + 4 + 5 + 3 = 16 bytes with its
            // flavor.
            m_Flavor = in.readInt();
            m_Body = in.readOpaque();
        }

        void xdrEncode(XDROutputStream out) throws IOException
        {
            out.writeInt(m_Flavor);
            out.writeOpaque(m_Body);
        }

        private int m_Flavor = 0;
        private byte[] m_Body = new byte[0];
    }
}
