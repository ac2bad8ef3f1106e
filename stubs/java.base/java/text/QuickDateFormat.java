/*
 * Stand-in for the unit's java.text.QuickDateFormat, which its own Java runtime provides.
 * It formats through SimpleDateFormat and is patched into java.base at build and run time.
 */
package java.text;

import java.util.Date;

public class QuickDateFormat
{
    private final SimpleDateFormat _format;

    public QuickDateFormat(String pattern)
    {
        _format = new SimpleDateFormat(pattern);
    }

    public synchronized String format(long millis)
    {
        return _format.format(new Date(millis));
    }
}
