package zaltevo.trace;

/**
 * Trace prints diagnostic lines to standard error. A call prints when its level is at or
 * below the level set by the system property zaltevo.trace (default 0: nothing prints).
 * The lines printed by one thread between startGroup and endGroup come out together.
 **/
public class Trace
{
    /**
     * Integer.getInteger falls back to 0 when the property is unset or is not a number. The level
     * is read once, when the class loads.
     */
    private static final int m_Level = Integer.getInteger("zaltevo.trace", 0).intValue();

    /**
     * Holds this thread's open group buffer, or null when no group is open. Each thread sees only
     * its own buffer.
     */
    private static final ThreadLocal m_Group = new ThreadLocal();

    private static final String m_HexDigits = "0123456789abcdef";

    /**
     * Returns the bytes as hex digits, two a byte.
     */
    public static String bytesToString(byte[] bytes)
    {
        StringBuffer s = new StringBuffer(2 * bytes.length);
        for (int i = 0; i < bytes.length; i++)
        {
            // The shift keeps the byte's sign, so the mask is needed: a byte of -1 gives 15 twice,
            // "ff".
            s.append(m_HexDigits.charAt((bytes[i] >> 4) & 0xF));
            s.append(m_HexDigits.charAt(bytes[i] & 0xF));
        }
        return s.toString();
    }

    /**
     * Ends the group and prints its lines.
     */
    public static void endGroup(int level)
    {
        StringBuffer group = (StringBuffer) m_Group.get();
        // Cleared before printing, so that later lines go straight to standard error.
        m_Group.set(null);
        if (group != null)
        {
            System.err.print(group);
        }
    }

    /**
     * Prints the buffer under the title, 16 bytes in hex a line, each line led by its offset.
     */
    public static void printBuffer(int level, String title, byte[] buffer)
    {
        if (level > m_Level)
        {
            return;
        }
        // The title leads, and with an empty title the first line gets no separator before it. A
        // 20-byte buffer gives "0000: " with 16 bytes, then "0010: " with 4.
        StringBuffer s = new StringBuffer(title);
        for (int i = 0; i < buffer.length; i += 16)
        {
            byte[] line = new byte[Math.min(16, buffer.length - i)];
            System.arraycopy(buffer, i, line, 0, line.length);
            if (s.length() > 0)
            {
                s.append(System.lineSeparator());
            }
            s.append(String.format("%04x: %s", i, bytesToString(line)));
        }
        println(level, s.toString());
    }

    /**
     * Prints the format with its one argument, as String.format does.
     */
    public static void printf(int level, String format, Object arg)
    {
        if (level <= m_Level)
        {
            println(level, String.format(format, arg));
        }
    }

    /**
     * Prints a line, or adds it to this thread's open group.
     */
    public static void println(int level, String text)
    {
        if (level > m_Level)
        {
            return;
        }
        StringBuffer group = (StringBuffer) m_Group.get();
        if (group == null)
        {
            System.err.println(text);
        }
        else
        {
            group.append(text).append(System.lineSeparator());
        }
    }

    /**
     * Prints the stack trace of the throwable.
     */
    public static void printStackTrace(int level, Throwable t)
    {
        if (level <= m_Level)
        {
            // Throwable.printStackTrace writes to standard error at once, outside any open group.
            t.printStackTrace();
        }
    }

    /**
     * Starts a group: this thread's lines are kept until endGroup.
     */
    public static void startGroup(int level)
    {
        if (level <= m_Level)
        {
            m_Group.set(new StringBuffer());
        }
    }
}
