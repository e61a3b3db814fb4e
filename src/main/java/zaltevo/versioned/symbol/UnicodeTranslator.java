package zaltevo.versioned.symbol;

import java.nio.charset.StandardCharsets;

/**
 * Turns the UTF-16BE labels that arrays report into Strings.
 **/
public class UnicodeTranslator
{
    public static String getString(byte[] bytes)
    {
        // Malformed input, such as an odd last byte, becomes a replacement character instead of
        // throwing.
        return new String(bytes, StandardCharsets.UTF_16BE);
    }
}
