package zaltevo.versioned.agent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The messages of the agent, read from AgentResource.properties beside this class.
 **/
public class AgentResource
{
    private static final Properties m_Strings = new Properties();

    static
    {
        // A missing or unreadable file fails the initialization of the class, so no message can be
        // read at all.
        try (InputStream in = AgentResource.class.getResourceAsStream("AgentResource.properties"))
        {
            m_Strings.load(in);
        }
        catch (IOException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Returns the message of the key.
     */
    public static String getString(String key)
    {
        // Null for a key that is not in the file.
        return m_Strings.getProperty(key);
    }
}
