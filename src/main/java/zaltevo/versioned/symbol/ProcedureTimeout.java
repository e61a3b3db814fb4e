package zaltevo.versioned.symbol;

/**
 * How long, in seconds, a controller may take to answer each procedure.
 **/
public class ProcedureTimeout
{
    private static final int DEFAULT_TIMEOUT = 40;

    /**
     * Every procedure has the default timeout.
     */
    public int getProcTimeout(int procedure)
    {
        // The procedure is not looked at, and every call gets 40 seconds.
        return DEFAULT_TIMEOUT;
    }
}
