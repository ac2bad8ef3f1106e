package com.dallelor.janoslib.system;

import com.dallelor.system.JANOS;

public class RegistryHelper
{
    /**
     * @return true or false as the key reads, else the default.
     */
    public static boolean getRegistryKey(String key, boolean defaultValue)
    {
        String value = JANOS.getRegistryString(key, "");
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }
}
