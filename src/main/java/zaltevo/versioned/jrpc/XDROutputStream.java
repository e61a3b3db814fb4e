package zaltevo.versioned.jrpc;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes XDR data (RFC 4506) into a message.
 **/
public class XDROutputStream extends DataOutputStream
{
    public XDROutputStream()
    {
        super(new ByteArrayOutputStream());
    }

    /**
     * Returns what has been written, as a message of one buffer.
     */
    public XDRMessageIOV getMessage()
    {
        XDRMessageIOV message = new XDRMessageIOV();
        // toByteArray copies, so later writes do not change a message already returned.
        message.addFullBuffer(((ByteArrayOutputStream) out).toByteArray());
        return message;
    }

    /**
     * Writes variable-length opaque data: the length, the bytes and zero padding to 4 bytes.
     */
    public void writeOpaque(byte[] data) throws IOException
    {
        writeInt(data.length);
        write(data);
        // Zero bytes up to the next multiple of 4: 5 data bytes get 3.
        write(new byte[(4 - data.length % 4) % 4]);
    }
}
