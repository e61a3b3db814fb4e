package zaltevo.versioned.jrpc;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Reads XDR data (RFC 4506) from an XDRMessageIOV, across its buffers.
 **/
public class XDRInputStream extends DataInputStream
{
    public XDRInputStream(XDRMessageIOV message)
    {
        // Reading past the end of the message throws EOFException, as DataInputStream does.
        super(new SequenceInputStream(buffers(message)));
    }

    /**
     * Returns a stream for each buffer of the message, over the bytes that belong to it.
     */
    private static Enumeration buffers(XDRMessageIOV message)
    {
        Vector streams = new Vector();
        int left = message.getMessageSize();
        // Stops once the message size is reached, so the unused tail of the last buffer is never
        // read.
        for (int i = 0; left > 0; i++)
        {
            byte[] buffer = message.getBuffer(i);
            int length = Math.min(buffer.length, left);
            streams.addElement(new ByteArrayInputStream(buffer, 0, length));
            left -= length;
        }
        return streams.elements();
    }

    /**
     * Reads variable-length opaque data: the length, the bytes and their padding.
     */
    public byte[] readOpaque() throws IOException
    {
        // A length of 5 reads 5 bytes and skips 3, and a length of 8 skips none.
        byte[] data = new byte[readInt()];
        readFully(data);
        skipBytes((4 - data.length % 4) % 4);
        return data;
    }
}
