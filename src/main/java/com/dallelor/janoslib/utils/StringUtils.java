package com.dallelor.janoslib.utils;

import java.util.regex.Pattern;

public class StringUtils
{
    /**
     * Splits on the literal delimiter and keeps empty parts: "a, , b" split on "," gives
     * "a", " ", " b", and "a,," gives "a", "", "".
     */
    public static String[] split(String text, String delimiter)
    {
        return text.split(Pattern.quote(delimiter), -1);
    }
}
