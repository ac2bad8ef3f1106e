/*
 * Callbacks for pipe open and close events, each given the client's address-and-port bytes.
 */
package com.dallelor.system.messaging.websocket;

import com.dallelor.system.messaging.MessageLoopListener;

public interface WebSocketPipeListener extends MessageLoopListener
{
	public void webSocketPipeOpened(WebsocketClientInformation sender);
	public void webSocketPipeClosed(WebsocketClientInformation sender);
}
