package com.dallelor.janoslib.debug;

public class DEBUG
{
    /**
     * The build's debug switch.
     */
    public static final boolean ON = false;
}
