/*
 * Reports the library version by removing marker characters from a stored version string.
 */
package com.dallelor.janoslib;

public class JanosLib
{
    // The version should be of the standard x.x.x+-/*ignore text.
    private static final String VERSION = "1.9./*//*/711";

    public static String getVersion()
    {
        StringBuilder sb = new StringBuilder();

        for (int i=0; i<VERSION.length(); i++) {
            char c = VERSION.charAt(i);
            // Drops every '+', '/' and '*', so the stored value yields "1.9.711".
            if (c != '+' && c != '/' && c != '*') {
                sb.append(c);
            }
        }

        return sb.toString();
    }
}
