/*
 * Stand-in for the unit's operating system: a system message, its type and its payload.
 */
package com.dallelor.system;

public class SystemMsg
{
    public int type;
    public byte[] msg;

    public SystemMsg(int type, byte[] msg)
    {
        this.type = type;
        this.msg = msg;
    }
}
