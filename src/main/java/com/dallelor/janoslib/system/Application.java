package com.dallelor.janoslib.system;

import com.dallelor.janoslib.JanosLib;
import com.dallelor.janoslib.io.AppLog;

/**
 * The application's name and banner, on top of the process-wide property table.
 */
public class Application extends com.dallelor.system.Application
{
    /**
     * The AssemblyBase fields are static, so creating the AssemblyInfo has already set them.
     */
    public static void setAppInfo(AssemblyBase appInfo)
    {
        setAppName(AssemblyBase.NAME);
    }

    /**
     * @return the application name, or null until it is set.
     */
    public static String getAppName()
    {
        return (String) getProperty("AppName");
    }

    public static void logBanner()
    {
        // The version reads as JanosLib.getVersion reads its own: without '+', '/' and '*'.
        AppLog.vital(getAppName() + " v" + AssemblyBase.VERSION.replaceAll("[+/*]", "") + ", " + AssemblyBase.BUILD_TIME);
        AppLog.vital("JanosLib v" + JanosLib.getVersion());
    }
}
