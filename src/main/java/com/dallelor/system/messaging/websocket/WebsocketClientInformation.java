/*
 * Holds a pipe client's six sender bytes and formats them as an "a.b.c.d:port" string.
 */
package com.dallelor.system.messaging.websocket;

import com.dallelor.janoslib.io.AppLog;
import com.dallelor.system.ArrayUtils;

public class WebsocketClientInformation
{
	public byte[] sender;

	public byte[] getSender()
	{
		return sender;
	}

	public String getClientString()
	{
		return getClientString(sender);
	}

	public static String getClientString(byte[] sender)
	{
		try
		{
			// Masking with 0xFF reads each signed byte as 0 to 255, so byte -64 prints as 192.
			String ipAddress = (sender[0] & 0xFF) + "." + (sender[1] & 0xFF) + "." + (sender[2] & 0xFF) + "." + (sender[3] & 0xFF);
			int port = ArrayUtils.getShort(sender, 4) & 0xFFFF;

			return ipAddress + ":" + port;
		}
		catch (Exception ex)
		{
			AppLog.error("Error getting client string", ex);
		}

		// Reached only after an exception, such as a null or too-short array, which is logged
		// first.
		return "";
	}

}
