package com.dallelor.janoslib.system;

/**
 * The application's identity, set by the static block of its AssemblyInfo subclass.
 */
public class AssemblyBase
{
    public static String NAME;
    public static String UUID;
    public static String VERSION;
    public static String BUILD_TIME;
}
