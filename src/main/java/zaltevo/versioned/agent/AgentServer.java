package zaltevo.versioned.agent;

import zaltevo.trace.Trace;
import zaltevo.versioned.symbol.ControllerDescriptor;
import zaltevo.versioned.symbol.DiscoveryResponse;
import zaltevo.versioned.symbol.ProcedureTimeout;

import java.net.ServerSocket;
import java.util.Vector;

/**
 * The agent: finds the UTM LUNs of this host and the controller behind each, then takes
 * TCP connections, each served by a SYMbolAgent. It also holds the messages that its
 * parts display.
 **/
public class AgentServer
{
    public static final int DEFAULT_PORT = 2463;
    public static final int SYMBOL_PROGRAM = 1398361410;
    public static final int SYMBOL_VERSION = 1;
    public static final int DISCOVER_CONTROLLERS = 1;

    /**
     * Filled during the device search and emptied by outputAllMessages. It is shared by all
     * threads, hence the synchronized access.
     */
    private static Vector m_Messages = new Vector();

    /**
     * Queues a message, to be printed by outputAllMessages.
     */
    public static synchronized void appendMessage(int level, String message)
    {
        m_Messages.addElement(message);
    }

    /**
     * Prints a message at once.
     */
    public static void displayMessage(int level, String message)
    {
        System.out.println(message);
    }

    /**
     * Returns every distinct controller found at start.
     */
    public synchronized DiscoveryResponse getDiscoveryResponse()
    {
        // Vector.contains compares with equals, so a controller reached through several LUNs is
        // listed once, at its first place.
        Vector controllers = new Vector();
        for (int i = 0; i < m_Controllers.size(); i++)
        {
            if (!controllers.contains(m_Controllers.elementAt(i)))
            {
                controllers.addElement(m_Controllers.elementAt(i));
            }
        }
        ControllerDescriptor[] array = new ControllerDescriptor[controllers.size()];
        controllers.copyInto(array);
        return new DiscoveryResponse(array);
    }

    /**
     * Returns the UTM LUNs of the controller, in the order they were found; none if it is unknown.
     */
    public synchronized UTMDeviceDescriptor[] getUTMDeviceDescriptors(ControllerDescriptor controller)
    {
        Vector devices = new Vector();
        // m_Controllers and m_UTMDevices run in step: the controller at index i answers on the LUN
        // at index i.
        for (int i = 0; i < m_Controllers.size(); i++)
        {
            if (controller.equals(m_Controllers.elementAt(i)))
            {
                devices.addElement(m_UTMDevices.elementAt(i));
            }
        }
        UTMDeviceDescriptor[] array = new UTMDeviceDescriptor[devices.size()];
        devices.copyInto(array);
        return array;
    }

    /**
     * Starts the agent on the port given as the first argument, or the default port.
     */
    public static void main(String[] args) throws Exception
    {
        AgentServer server = new AgentServer();
        UTMDeviceDescriptor[] utmDevices = UTMDevice.getAllUTMDevices();
        // The queued device lines are printed before the socket opens, so a client that reads them
        // all can then connect.
        outputAllMessages();

        for (int i = 0; i < utmDevices.length; i++)
        {
            server.addUTMDevice(utmDevices[i]);
        }

        // A first argument that is not a number stops the agent here.
        ServerSocket serverSocket = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        // One timeout table serves every session.
        ProcedureTimeout procedureTimeout = new ProcedureTimeout();
        while (true)
        {
            // One thread per connection. The sessions share this server, whose lookups are
            // synchronized.
            new Thread(new SYMbolAgent(serverSocket.accept(), server, procedureTimeout)).start();
        }
    }

    /**
     * Prints the queued messages and empties the queue.
     */
    public static synchronized void outputAllMessages()
    {
        for (int i = 0; i < m_Messages.size(); i++)
        {
            System.out.println(m_Messages.elementAt(i));
        }
        m_Messages.removeAllElements();
    }

    /**
     * Asks the controller behind the UTM LUN for its descriptor, and keeps the two together.
     * A LUN whose controller does not answer is left out.
     */
    private synchronized void addUTMDevice(UTMDeviceDescriptor utmDevice)
    {
        RPCClientUTM client = null;
        try
        {
            client = new RPCClientUTM(utmDevice, SYMBOL_PROGRAM, SYMBOL_VERSION);
            DiscoveryResponse response = new DiscoveryResponse();
            // A response with no controllers throws on the index below, and the LUN is then left
            // out like one that does not answer.
            response.xdrDecode(client.call(DISCOVER_CONTROLLERS));
            // Only the first controller of the reply is kept. Both vectors grow only after the
            // call succeeds, which keeps them in step.
            m_Controllers.addElement(response.getControllers()[0]);
            m_UTMDevices.addElement(utmDevice);
        }
        catch (Exception e)
        {
            Trace.println(1, "AgentServer: No controller answers on " + utmDevice.getUTMDeviceName() + ": " + e);
        }
        finally
        {
            if (client != null)
            {
                // Closed whether or not the controller answered.
                client.close();
            }
        }
    }

    private Vector m_UTMDevices = new Vector();
    private Vector m_Controllers = new Vector();
}
