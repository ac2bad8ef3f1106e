/*
 * Holds process-wide named values in one static table guarded by the class lock. The application
 * name and ID are stored under the keys "AppName" and "AppID". Their getters throw if the matching
 * setter has not been called first. Because Hashtable rejects null keys and values, setting a null
 * value throws NullPointerException.
 */
package com.dallelor.system;

import java.util.Hashtable;

public class Application {
	private static Hashtable Properties = new Hashtable();


	public synchronized static void setProperty (String name, Object value) {
		Properties.put(name, value);
	}

	public synchronized static Object getProperty (String name) {
		return Properties.get(name);
	}


	public static void setAppName (String appName) {
		setProperty ("AppName", appName);
	}

	public static String getAppName () throws Exception {
		Object appName = getProperty ("AppName");
		if (appName == null) throw new Exception ("Applicaiton name not defined.  Use Application.setAppName(String) to define the application name");
		return (String)appName;
	}


	public static void setAppID (int appID) {
		setProperty ("AppID", new Integer(appID));
	}

	public static int getAppID () throws Exception {
		Object appID = getProperty ("AppID");
		if (appID == null) throw new Exception ("Applicaiton ID not defined.  Use Application.setAppID(int) to define the application ID");
		return ((Integer)appID).intValue();
	}


	public static void sleepForever () {
		try {
			// Integer.MAX_VALUE milliseconds is roughly 24.8 days, so the method does return
			// eventually. An interrupt also ends it early, after printing the stack trace.
			Thread.sleep(Integer.MAX_VALUE);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}
}
