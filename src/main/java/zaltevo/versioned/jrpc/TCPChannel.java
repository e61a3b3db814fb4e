package zaltevo.versioned.jrpc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Sends and receives RPC messages over a TCP socket with record marking (RFC 5531): each
 * fragment is led by 4 bytes, the top bit set on the last fragment and the low 31 bits its length.
 **/
public class TCPChannel
{
    /**
     * As an int this is negative, because the sign bit is the last-fragment flag.
     */
    private static final int LAST_FRAGMENT = 0x80000000;

    public TCPChannel(Socket socket) throws IOException
    {
        m_Socket = socket;
        m_In = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        m_Out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    public void close() throws IOException
    {
        m_Socket.close();
    }

    /**
     * Receives a message, a buffer for each of its fragments.
     */
    public XDRMessageIOV receiveMsg() throws IOException
    {
        XDRMessageIOV message = new XDRMessageIOV();
        int header;
        do
        {
            header = m_In.readInt();
            // Masking off the flag leaves the length: a header of 0x80000010 is a last fragment of
            // 16 bytes.
            byte[] fragment = new byte[header & ~LAST_FRAGMENT];
            m_In.readFully(fragment);
            message.addFullBuffer(fragment);
        }
        while ((header & LAST_FRAGMENT) == 0);
        return message;
    }

    /**
     * Sends the message as one fragment.
     */
    public synchronized void sendMsg(XDRMessageIOV message) throws IOException
    {
        // Synchronized so that messages sent by different threads do not interleave their bytes on
        // the socket.
        m_Out.writeInt(LAST_FRAGMENT | message.getMessageSize());
        new XDRInputStream(message).transferTo(m_Out);
        m_Out.flush();
    }

    /**
     * Sets how long a receive may wait, in seconds.
     */
    public void setTimeout(int seconds) throws IOException
    {
        // 0 seconds means no limit. A receive that waits longer throws SocketTimeoutException.
        m_Socket.setSoTimeout(seconds * 1000);
    }

    private Socket m_Socket;
    private DataInputStream m_In;
    private DataOutputStream m_Out;
}
