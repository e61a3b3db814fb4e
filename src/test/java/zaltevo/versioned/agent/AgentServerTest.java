/*
 * Runs the agent as a separate process on a copied device folder and talks to it over loopback TCP
 * with hand-built ONC RPC records, so the checks are made on wire bytes. Each test gets a fresh
 * agent from startAgent; start also fills m_Started with the agent's first six output lines and
 * opens m_Socket. Tests that need another trace level start a second agent after clearing
 * m_Socket. The call helper frames a request, reads the whole reply record and checks its accepted
 * header before handing back the results.
 */
package zaltevo.versioned.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent, started as the README does on a copy of the sample devices, used over loopback
 * TCP as a management client uses it.
 **/
public class AgentServerTest
{
    private static final int PROGRAM = 1398361410;
    private static final String CONTROLLER_A = "0700000000000000000000000000000001";
    private static final String CONTROLLER_B = "0700000000000000000000000000000002";
    private static final String WWN = "600a0b800011aa22000000004f3c2000";

    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();

    private File m_Devices;
    private File m_Errors;
    private Process m_Agent;
    private String m_Started;
    private Socket m_Socket;

    @Before
    public void startAgent() throws Exception
    {
        // Each test works on its own copy in a per-test temporary folder, so the file deleted by
        // the relay test does not reach the others.
        m_Devices = DeviceIdentifierTest.copyDevices(m_Folder);
        m_Errors = m_Folder.newFile();
        m_Agent = start("-Dzaltevo.trace=0", m_Errors);
    }

    @After
    public void stopAgent() throws IOException
    {
        m_Agent.destroy();
    }

    /**
     * Starts an agent on a free port, reads the six lines it prints and connects to it.
     */
    private Process start(String option, File errors) throws Exception
    {
        // Binding to port 0 lets the system pick a free port; the socket is closed at once so the
        // agent can bind that port.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        Process agent = DeviceIdentifierTest.start("AgentServer", m_Devices, errors, option, Integer.toString(port));
        BufferedReader out = new BufferedReader(new InputStreamReader(agent.getInputStream()));
        m_Started = "";
        // readLine blocks until the agent prints each line; main prints its messages before
        // opening its server socket, so the connect that follows may still be refused.
        for (int i = 0; i < 6; i++)
        {
            m_Started += out.readLine() + "\n";
        }
        // Retries every 100 ms for up to 200 tries, about 20 seconds, and fails early if the agent
        // process has died. The loop runs only while m_Socket is null or unconnected, which is why
        // tests starting a second agent set m_Socket to null first.
        for (int tries = 0; m_Socket == null || !m_Socket.isConnected(); tries++)
        {
            try
            {
                m_Socket = new Socket("127.0.0.1", port);
            }
            catch (IOException e)
            {
                assertTrue("the agent does not listen", tries < 200 && agent.isAlive());
                Thread.sleep(100);
            }
        }
        return agent;
    }

    private static byte[] hex(String text)
    {
        // Two hex digits per byte, so "0a0b" gives {10, 11}; an odd trailing digit is dropped.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static void writeOpaque(DataOutputStream out, byte[] data) throws IOException
    {
        out.writeInt(data.length);
        out.write(data);
        // Pads with zeros to a multiple of 4, as XDR opaque data needs: 5 bytes get 3 padding
        // bytes, 8 get none.
        out.write(new byte[(4 - data.length % 4) % 4]);
    }

    private static byte[] readOpaque(DataInputStream in) throws IOException
    {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        in.skipBytes((4 - data.length % 4) % 4);
        return data;
    }

    private static byte[] descriptor(String controller) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Lays the bytes out as ControllerDescriptor.xdrEncode does: the controller token, then
        // the array name, each as opaque data.
        writeOpaque(new DataOutputStream(bytes), hex(controller));
        writeOpaque(new DataOutputStream(bytes), hex(WWN));
        return bytes.toByteArray();
    }

    /**
     * Sends a call, in as many record fragments as given, checks that its reply is accepted with
     * the status given, and returns the rest of the reply, after the status.
     */
    private DataInputStream call(int program, int version, int procedure, byte[] args, int fragments, int status)
        throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream call = new DataOutputStream(bytes);
        int xid = (int) System.nanoTime();
        // The call header in RFC 5531 order: xid, CALL (0), RPC version 2, program, version,
        // procedure, an empty credential of flavor 0, then a verifier of flavor 1 with a 4-byte
        // body. The xid comes from nanoTime and the reply must echo it.
        for (int word : new int[] {xid, 0, 2, program, version, procedure, 0, 0, 1, 4, 7})
        {
            call.writeInt(word);
        }
        call.write(args);
        byte[] message = bytes.toByteArray();

        DataOutputStream out = new DataOutputStream(m_Socket.getOutputStream());
        // Splits the record into fragments of equal size, the last taking any remainder and
        // carrying the top bit: a 44-byte discover call in 2 fragments goes as 22 bytes, then 22
        // bytes marked last.
        int size = message.length / fragments;
        for (int i = 0; i < fragments; i++)
        {
            int length = i < fragments - 1 ? size : message.length - i * size;
            out.writeInt(i < fragments - 1 ? length : 0x80000000 | length);
            out.write(message, i * size, length);
        }
        out.flush();

        DataInputStream in = new DataInputStream(m_Socket.getInputStream());
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int header;
        // Reads fragments until one has the top bit set, which makes the header int negative, so
        // header >= 0 means more follow; the low 31 bits give each length.
        do
        {
            header = in.readInt();
            reply.write(in.readNBytes(header & 0x7fffffff));
        }
        while (header >= 0);
        in = new DataInputStream(new ByteArrayInputStream(reply.toByteArray()));
        // The accepted reply header: the same xid, REPLY (1), MSG_ACCEPTED (0), the verifier
        // flavor (not checked) and its opaque body, then the accept status. The returned stream is
        // positioned just after the status.
        assertEquals(xid, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals(0, in.readInt());
        in.readInt();
        readOpaque(in);
        assertEquals(status, in.readInt());
        return in;
    }

    @Test
    public void startActivatesTheUTMLunsAndListens() throws Exception
    {
        String d = m_Devices.getPath();
        // Expects one line per device file in this order, with only the utm files activated, and
        // at trace level 0 nothing on standard error.
        assertEquals(d + "/disk: Skipping\n" + d + "/utm-a1: Activating\n" + d + "/utm-a2: Activating\n"
                     + d + "/utm-b1: Activating\n" + d + "/volume-accounts: Skipping\n"
                     + d + "/volume-zero-id: Skipping\n", m_Started);
        assertEquals("", Files.readString(m_Errors.toPath()));
    }

    @Test
    public void traceShowsTheUTMExchange() throws Exception
    {
        File errors = m_Folder.newFile();
        // Cleared so start connects to the new agent instead of keeping the socket to the one from
        // startAgent.
        m_Socket = null;
        start("-Dzaltevo.trace=3", errors).destroy();
        String trace = Files.readString(errors.toPath());
        // "0000: " right after the title line is the first row of a Trace.printBuffer dump, so at
        // level 3 the command's bytes are dumped.
        assertTrue(trace, trace.contains("UTMDevice: Issuing the token write command to block 0x20\n0000: "));
        assertTrue(trace, trace.contains("UTMDevice: Command is complete."));
    }

    @Test
    public void discoverListsBothControllers() throws Exception
    {
        // Discover (procedure 1) is sent in two fragments to show the agent joins them; each
        // controller is expected once, both with the same array name, although three LUNs were
        // activated.
        DataInputStream in = call(PROGRAM, 1, 1, new byte[0], 2, 0);
        assertEquals(2, in.readInt());
        assertArrayEquals(hex(CONTROLLER_A), readOpaque(in));
        assertArrayEquals(hex(WWN), readOpaque(in));
        assertArrayEquals(hex(CONTROLLER_B), readOpaque(in));
        assertArrayEquals(hex(WWN), readOpaque(in));
    }

    @Test
    public void bindAnswersOneForAKnownControllerAndFourOtherwise() throws Exception
    {
        // Procedure 2 with a descriptor answers 1 (success, as ReturnCode has it) for a controller
        // that was found and 4 for a token matching none.
        assertEquals(1, call(PROGRAM, 1, 2, descriptor(CONTROLLER_B), 1, 0).readInt());
        assertEquals(4, call(PROGRAM, 1, 2, descriptor("07"), 1, 0).readInt());
    }

    @Test
    public void relayEchoesThroughTheBoundControllerAndFailsOver() throws Exception
    {
        byte[] args = new byte[1000];
        for (int i = 0; i < args.length; i++)
        {
            // A 1000-byte varying pattern, so an echo that drops or reorders bytes fails the
            // compare.
            args[i] = (byte) (i * 7);
        }
        assertEquals(1, call(PROGRAM, 1, 2, descriptor(CONTROLLER_A), 1, 0).readInt());
        for (int pass = 0; pass < 2; pass++)
        {
            // Procedure 30 goes through the controller bound just before, and the arguments must
            // come back unchanged; utm-a1 is deleted after the first pass, and the second pass
            // must still return the same bytes.
            DataInputStream in = call(PROGRAM, 1, 30, args, 1, 0);
            assertArrayEquals(args, in.readAllBytes());
            new File(m_Devices, "utm-a1").delete();
        }
    }

    @Test
    public void aReplyTheClientCannotTakeIsNotRunAgainOnTheNextPath() throws Exception
    {
        File errors = m_Folder.newFile();
        m_Socket = null;
        Process agent = start("-Dzaltevo.trace=2", errors);
        assertEquals(1, call(PROGRAM, 1, 2, descriptor(CONTROLLER_A), 1, 0).readInt());
        DataOutputStream out = new DataOutputStream(m_Socket.getOutputStream());
        // One last-fragment record of 9040 bytes: ten header words (40 bytes) for xid 5, CALL, RPC
        // version 2, the program, version 1, procedure 30 and two empty auths, then 9000 bytes of
        // arguments. The socket is then closed without reading, so the reply cannot be delivered.
        for (int word : new int[] {0x80000000 | 9040, 5, 0, 2, PROGRAM, 1, 30, 0, 0, 0, 0})
        {
            out.writeInt(word);
        }
        out.write(new byte[9000]);
        m_Socket.close();
        String trace = "";
        // Polls the trace file for up to about 10 seconds, until the agent logs "closing".
        for (int tries = 0; tries < 100 && !trace.contains("closing"); tries++)
        {
            Thread.sleep(100);
            trace = Files.readString(errors.toPath());
        }
        agent.destroy();
        // Counts "Obtained token" after the first "proc: 30"; exactly one means the procedure ran
        // once and was not repeated after its reply could not be sent.
        assertEquals(trace, 1, trace.substring(trace.indexOf("proc: 30")).split("Obtained token").length - 1);
    }

    @Test(expected = EOFException.class)
    public void relayWithoutBindClosesTheSession() throws Exception
    {
        // Without a bind first, the agent closes the connection, so reading the reply header
        // reaches end of stream.
        call(PROGRAM, 1, 30, new byte[4], 1, 0);
    }

    @Test
    public void headerChecksAnswerProgramUnavailableAndVersionMismatch() throws Exception
    {
        // A wrong program gets accept status 1 with nothing after it; a wrong version gets status
        // 2 followed by the lowest and highest versions supported, both 1.
        assertEquals(0, call(PROGRAM + 1, 1, 1, new byte[0], 1, 1).available());
        DataInputStream in = call(PROGRAM, 2, 1, new byte[0], 1, 2);
        assertEquals(1, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals(0, in.available());
    }
}
