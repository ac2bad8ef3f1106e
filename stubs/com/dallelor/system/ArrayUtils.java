/*
 * Stand-in for the unit's operating system: its array helpers.
 */
package com.dallelor.system;

public class ArrayUtils
{
    public static void arraycopy(Object src, int srcPos, Object dst, int dstPos, int length)
    {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    /**
     * Two bytes, big-endian.
     */
    public static short getShort(byte[] bytes, int offset)
    {
        return (short)(((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF));
    }
}
