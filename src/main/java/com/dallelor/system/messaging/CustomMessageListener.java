/*
 * Callback interface for user-defined message types; messageReceived gets each matching message.
 */
package com.dallelor.system.messaging;

import com.dallelor.system.SystemMsg;

public interface CustomMessageListener extends MessageLoopListener {
	public void messageReceived (SystemMsg msg);
}
