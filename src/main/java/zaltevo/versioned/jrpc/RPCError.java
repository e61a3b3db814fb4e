package zaltevo.versioned.jrpc;

/**
 * RPCError is thrown when an RPC reply does not answer the call, or refuses it.
 **/
public class RPCError extends Exception
{
    /**
     * The message says which check failed. The caller gets no fields of the reply.
     */
    public RPCError(String message)
    {
        super(message);
    }
}
