package com.dallelor.janoslib.system;

public class ExceptionHandler
{
    /**
     * @return the exception's text followed by its stack frames, one a line.
     */
    public static String getRelevantStackTrace(Exception ex)
    {
        StringBuilder sb = new StringBuilder(ex.toString());
        for (StackTraceElement frame : ex.getStackTrace()) {
            sb.append("\r\n    at ").append(frame);
        }
        return sb.toString();
    }
}
