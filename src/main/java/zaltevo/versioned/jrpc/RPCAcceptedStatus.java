package zaltevo.versioned.jrpc;

/**
 * The status of an accepted reply: SUCCESS (0), PROG_UNAVAIL (1), PROG_MISMATCH (2),
 * PROC_UNAVAIL (3), GARBAGE_ARGS (4), SYSTEM_ERR (5).
 **/
public class RPCAcceptedStatus
{
    public static final int SUCCESS = 0;
    /**
     * Only with this status does a reply carry the supported version range.
     */
    public static final int PROG_MISMATCH = 2;

    public int getValue()
    {
        return m_Value;
    }

    public void setValue(int value)
    {
        m_Value = value;
    }

    /**
     * A new status reads as SUCCESS until it is set.
     */
    private int m_Value = SUCCESS;
}
