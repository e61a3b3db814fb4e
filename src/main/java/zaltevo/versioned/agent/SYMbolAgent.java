/*
 * Per-connection handler that serves RPC calls from one TCP client and relays them to storage
 * controllers. run reads each message from the TCPChannel, checks that it is an RPC version 2 call
 * for the expected program and version, then dispatches. Discovery is answered from AgentServer,
 * procedure 2 binds the session by opening every UTMDevice path to a controller, and any other
 * procedure is forwarded over those paths. The paths in m_UTMDevice are shared by binding,
 * forwarding and cleanup, so forwarding works only after a bind. The loop ends on abort or any
 * exception, and then the channel and all paths are closed.
 */
package zaltevo.versioned.agent;

import zaltevo.trace.Trace;
import zaltevo.versioned.jrpc.RPCAcceptedReply;
import zaltevo.versioned.jrpc.RPCAcceptedStatus;
import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.RPCMsg;
import zaltevo.versioned.jrpc.TCPChannel;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDRMessageIOV;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.symbol.ControllerDescriptor;
import zaltevo.versioned.symbol.DiscoveryResponse;
import zaltevo.versioned.symbol.ProcedureTimeout;
import zaltevo.versioned.symbol.ReturnCode;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

public class SYMbolAgent implements Runnable
{
    static final int TIMEOUT_SECONDS = 300;
    Socket m_Socket;
    TCPChannel m_TCPChannel;
    AgentServer m_AgentServer;
    /**
     * Open paths to the bound controller, with the most recently successful one first; null until
     * the first bind.
     */
    Vector m_UTMDevice;
    /**
     * Checked at the top of each loop pass, so setting it stops the agent only after the current
     * request has been handled.
     */
    boolean m_Abort = false;

    /**
     * Procedure timeouts.
     */
    ProcedureTimeout m_ProcedureTimeout;

    /**
     * Constructor.
     */
    public SYMbolAgent(Socket socket, AgentServer agentServer, ProcedureTimeout procedureTimeout) throws IOException
    {
        m_AgentServer = agentServer;
        m_ProcedureTimeout = procedureTimeout;
        m_Socket = socket;
        m_TCPChannel = new TCPChannel(m_Socket);
        // Applies TIMEOUT_SECONDS to the channel that run reads every request from.
        m_TCPChannel.setTimeout(TIMEOUT_SECONDS);
    }

    /**
     * abort.
     */
    public void abort()
    {
        // Only sets the flag, so a thread blocked in receiveMsg keeps waiting until that call
        // returns.
        m_Abort = true;
    }

    /**
     * bindToController.
     * Process the bind to controller procedure.
     */
    private void bindToController(XDRInputStream in, RPCMsg outMsg) throws RPCError, IOException
    {
        ReturnCode ret = null;
        ControllerDescriptor desc = null;
        UTMDeviceDescriptor[] utmDeviceDesc = null;

        desc = new ControllerDescriptor();
        desc.xdrDecode(in);
        // An empty result selects the error reply below and leaves any earlier binding in place.
        utmDeviceDesc = m_AgentServer.getUTMDeviceDescriptors(desc);
        if (utmDeviceDesc.length != 0)
        {
            Trace.println(2, "UTMDevice name = " + utmDeviceDesc[0].getUTMDeviceName());

            ret = new ReturnCode(1);
            // Paths opened by an earlier bind on this session are closed before they are replaced.
            for (int i = 0; m_UTMDevice != null && i < m_UTMDevice.size(); i++)
            {
                ((UTMDevice) m_UTMDevice.elementAt(i)).close();
            }
            m_UTMDevice = new Vector(utmDeviceDesc.length);
            for (int i = 0; i < utmDeviceDesc.length; i++)
            {
                try
                {
                    m_UTMDevice.addElement(new UTMDevice(utmDeviceDesc[i]));
                }
                catch (IOException ioe)
                {
                    // A single failed open is ignored. Only when the last descriptor fails and
                    // nothing has opened does the error propagate, which ends run without sending
                    // a reply. For example, with three descriptors where only the second opens,
                    // one path is kept.
                    if(i == utmDeviceDesc.length - 1 && m_UTMDevice.size() == 0)
                    {
                        throw ioe;
                    }
                }
            }
            Trace.println(3, "There are " + m_UTMDevice.size()
                          + " paths to controller "
                          + Trace.bytesToString(desc.getControllerRef().getRefToken()));
        }
        else
        {
            Trace.println(2, "Invalid ControllerDescriptor, ControllerRef="
                        + Trace.bytesToString(desc.getControllerRef().getRefToken())
                        + ", SaID="
                        + Trace.bytesToString(desc.getSaId().getWorldWideName()));
            ret = new ReturnCode(4);
        }

        // The reply is the prepared RPC header followed by the return code, and it is sent in both
        // cases.
        XDROutputStream out = new XDROutputStream();
        outMsg.xdrEncode(out);
        ret.xdrEncode(out);
        m_TCPChannel.sendMsg(out.getMessage());
    }

    /**
     * discoverControllers
     */
    private void discoverControllers(RPCMsg outMsg) throws RPCError, IOException
    {
        // The discovery answer comes entirely from AgentServer; the call's arguments are not read.
        DiscoveryResponse ret = m_AgentServer.getDiscoveryResponse();
        XDROutputStream out = new XDROutputStream();
        outMsg.xdrEncode(out);
        ret.xdrEncode(out);
        m_TCPChannel.sendMsg(out.getMessage());
    }

    /**
     * passRequestToController.
     */
    private void passRequestToController(XDRMessageIOV iov, int procNum) throws RPCError, IOException
    {
        // Stays null until a controller answers, which lets the catch block tell a device failure
        // apart from a failure to send the reply.
        XDRMessageIOV response = null;

        if (m_UTMDevice != null)
        {
            // Paths are tried in list order, so the head path gets the first try at each request.
            for(int i = 0; i < m_UTMDevice.size();i++)
            {
                UTMDevice utmDevice = (UTMDevice) m_UTMDevice.elementAt(i);
                try
                {
                    // The whole original request, RPC header included, is forwarded unchanged with
                    // the timeout configured for this procedure number.
                    response = utmDevice.doUTMTransaction(iov,
                                        m_ProcedureTimeout.getProcTimeout(procNum));

                    m_TCPChannel.sendMsg(response);

                    // Moving the answering path to index 0 makes it the first try next time. For
                    // example, with paths [A,B,C], if A fails and B answers, the order becomes
                    // [B,A,C].
                    if(i != 0)
                    {
                        //Put the winner at the head of the list.
                        try
                        {
                            m_UTMDevice.removeElementAt(i);
                            m_UTMDevice.insertElementAt(utmDevice, 0);
                        }
                        catch(ArrayIndexOutOfBoundsException e)
                        {
                            Trace.println(2, "SymbolAgent caught ArrayIndexOutOfBoundsException " +
                                                     "when moving path to head of queue.");
                            Trace.printStackTrace(2, e);
                        }
                    }
                    return;
                }
                catch (IOException ioe)
                {
                    // Throw the exception if its the last one, or if the controller has already
                    // answered and only the reply to the client failed
                    if(i == m_UTMDevice.size() - 1 || response != null)
                    {
                        throw ioe;
                    }
                }
                catch (java.lang.Exception e)
                {
                    // Non-I/O failures are traced and the next path is tried; on the last path the
                    // loop simply ends.
                    Trace.println(2, "SymbolAgent caught Exception");
                    Trace.printStackTrace(2, e);
                }
            }
            Trace.println(2, "Unable to pass request to controller");
            // Reached only when every path failed with a non-I/O exception; this IOException ends
            // run.
            throw new IOException();
        }
        else
        {
            Trace.println(2, "m_UTMDevice is null");
            // With no bind there are no paths, so no reply is sent and the session stops after
            // this request.
            m_Abort = true;
        }
    }

    /**
     * verify rpc program number and version number
     * @return 0 success, 1 program number mismatch, 2 version mismatch
     */
    private int verifyHeader(RPCMsg inMsg, RPCAcceptedReply replyHeader)
    {
        // Only the program and version numbers are checked here; the procedure number is
        // dispatched later in run.
        int ret = 0;
        if (inMsg.getBody().getCallMsg().getProgramNo() != AgentServer.SYMBOL_PROGRAM) 
        {
            ret = 1;
        }
        else if (inMsg.getBody().getCallMsg().getVersionNo() != AgentServer.SYMBOL_VERSION) 
        {
            // On a version mismatch, the reply advertises SYMBOL_VERSION as both the lowest and
            // the highest supported version.
            replyHeader.getBody().getVersions().setLow(AgentServer.SYMBOL_VERSION);
            replyHeader.getBody().getVersions().setHigh(AgentServer.SYMBOL_VERSION);
            ret = 2;
        }
        return ret;
    }


    /**
     * run.
     */
    public void run()
    {
        XDRMessageIOV request = null;

        try
        {
            while (!m_Abort)
            {
                Trace.println(2, "SYMbolAgent ready to receive RPC request");
                request = m_TCPChannel.receiveMsg();
                XDRInputStream in = new XDRInputStream(request);
                RPCMsg inMsg = new RPCMsg();
                inMsg.xdrDecode(in);

                // verify that it is an RPC call of the expected RPC version
                if (inMsg.getBody().getMsgType().getValue() != RPCMsg.CALL ||
                    inMsg.getBody().getCallMsg().getRpcVersion() != 2)
                {
                    // Messages that are not RPC version 2 calls are dropped without a reply, and
                    // the loop waits for the next one.
                    continue;
                }

                RPCMsg outMsg = new RPCMsg();
                RPCAcceptedReply replyHeader = outMsg.getBody().getReplyMsg().getAcceptedReply();
                RPCAcceptedStatus status = replyHeader.getBody().getStatus();

                // The reply reuses the caller's xid so the client can match it to its call.
                // SUCCESS is the default and is overwritten only when the header check fails.
                outMsg.setXid(inMsg.getXid());
                outMsg.getBody().getMsgType().setValue(RPCMsg.REPLY);
                status.setValue(RPCAcceptedStatus.SUCCESS);
                // -- The replyHeader verifier is only used for accepted reply.
                replyHeader.setVerifier(inMsg.getBody().getCallMsg().getVerifier());

                int retVal = verifyHeader(inMsg, replyHeader); // get id and version

                if (retVal != 0) 
                {
                    // The check result, 1 or 2, is used directly as the accepted-reply status, and
                    // the reply carries no result body.
                    status.setValue(retVal);
                    // return the error about no such program or incorrect version 
                    XDROutputStream out = new XDROutputStream();
                    outMsg.xdrEncode(out);
                    m_TCPChannel.sendMsg(out.getMessage());
                    continue;
                }

                int procNum = inMsg.getBody().getCallMsg().getProcedure();

                Trace.println(2, "SYMbolAgent received RPC request from " + m_Socket.getInetAddress() + ", proc: " + procNum);
                switch(procNum)
                {
                    case AgentServer.DISCOVER_CONTROLLERS:
                        discoverControllers(outMsg);
                        break;
                    // Procedure 2 decodes its ControllerDescriptor from the same stream, which is
                    // already positioned past the RPC header.
                    case 2:
                    {
                        bindToController(in, outMsg);
                        Trace.println(2, "Returned for bindToController ");
                        break;
                    }
                    default:
                        // All other procedures, unknown ones included, go to the controller, and
                        // the controller's response is sent back as-is without a header built
                        // here.
                        passRequestToController(request, procNum);
                        break;
                }
            }
        }
        catch (RPCError e)
        {
        }
        catch (Exception e)
        {
            // Any other failure, including an IOException from a path or the channel, is traced
            // and ends the session.
            Trace.printStackTrace(2, e);
            System.gc();
            Trace.println(2, "Thread cound = " + Thread.activeCount());
        }

        Trace.println(2, "SymbolAgent caught exception and closing");

        try
        {
            // Cleanup runs however the loop ended, and any exception thrown while closing is
            // swallowed by the catch below.
            m_TCPChannel.close();
            if (m_UTMDevice != null)
            {
                Enumeration e = m_UTMDevice.elements();
                while(e.hasMoreElements())
                {
                    UTMDevice utmDevice = (UTMDevice) e.nextElement();
                    utmDevice.close();
                }
            }
        }
        catch (Exception e)
        {
        }
    }
}
