/*
 * Defines the numeric system message types and maps a type to a readable label for logging.
 * getMessageType returns a fixed label for each named constant. Any other value at or above
 * SM_USER gives "User Defined Type N", and everything else gives "Type N".
 */
package com.dallelor.system.messaging;

public class MessageLoopTypes {

	public final static int SM_SHUTDOWN = 1;
	public final static int SM_PROBE = 2;

	public final static int SM_GCRUN = 0x0010;
	public final static int SM_REGUPDATE = 0x0040;

	public final static int SM_WEBSTARTUP = 0x0060;
	public final static int SM_WEBSHUTDOWN = 0x0061;

	public final static int SM_PROTCMDMSG = 0x0070;
	public final static int SM_PROTCMDRESP = 0x0071;

	public final static int SM_PIPEOPEN = 0x80;
	public final static int SM_PIPECLOSE = 0x81;

	/**
	 * Lower bound for application-defined message types. For example, 2000 is labelled "User
	 * Defined Type 2000" and is eligible for custom listeners, while 5 is labelled "Type 5".
	 */
	public final static int SM_USER = 1024;

	public static String getMessageType (int type) {
		switch (type) {
			case SM_SHUTDOWN: return "Shutdown";
			case SM_PROBE: return "Probe";

			case SM_GCRUN: return "GC Run";
			case SM_REGUPDATE: return "Registry Update";

			case SM_WEBSTARTUP: return "Web Server Startup";
			case SM_WEBSHUTDOWN: return "Web Server Shutdown";

			case SM_PROTCMDMSG: return "Protocol Command Message";
			case SM_PROTCMDRESP: return "Protocol Command Reesponse";

			case SM_PIPEOPEN: return "Pipe Opened";
			case SM_PIPECLOSE: return "Pipe Closed";
		}
		if (type >= SM_USER) return "User Defined Type " + String.valueOf(type);
		return "Type " + String.valueOf(type);
	}
}
