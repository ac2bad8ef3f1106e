/*
 * Turns web socket pipe open and close system messages into listener callbacks. shouldHandle
 * accepts only SM_PIPEOPEN and SM_PIPECLOSE messages. For each listener, notifyListeners copies
 * the first six payload bytes, wraps them in a WebsocketClientInformation, and calls the open or
 * close method that matches the message type.
 */
package com.dallelor.system.messaging.websocket;

import com.dallelor.system.ArrayUtils;
import com.dallelor.system.SystemMsg;
import com.dallelor.system.messaging.MessageLoopHandler;
import com.dallelor.system.messaging.MessageLoopListener;
import com.dallelor.system.messaging.MessageLoopTypes;

public class WebSocketPipeHandler extends MessageLoopHandler
{
	/**
	 * Fixed capacity of 10, so an eleventh registerMessageId call throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int[] _messageIds;

	private int _registeredMessageCount;

	public WebSocketPipeHandler()
	{
		_messageIds = new int[10];
		_registeredMessageCount = 0;
	}

	public void addListener(MessageLoopListener listener)
	{
		System.out.println("add web socket pipe listener");
		listeners.addElement(listener);
	}

	public boolean shouldHandle(SystemMsg msg)
	{
		// system message types for web socket pipe opened (128) and closed (129)
		return (msg.type == MessageLoopTypes.SM_PIPEOPEN || msg.type == MessageLoopTypes.SM_PIPECLOSE);
	}

	public void registerMessageId(int id)
	{
		_messageIds[_registeredMessageCount++] = id;
	}

	public void notifyListeners(SystemMsg msg)
	{
		for (int i = 0; i < listeners.size(); i++)
		{
			// Listeners must implement WebSocketPipeListener, or this cast throws
			// ClassCastException.
			WebSocketPipeListener listener = (WebSocketPipeListener) listeners.elementAt(i);

			// Copied for each listener, so no two listeners share one sender array.
			byte[] sender = getSenderInformation(msg);

			WebsocketClientInformation clientInformation;

			switch (msg.type)
			{
				case MessageLoopTypes.SM_PIPEOPEN:
					clientInformation = new WebsocketClientInformation();
					clientInformation.sender = sender;

					listener.webSocketPipeOpened(clientInformation);
					break;
				case MessageLoopTypes.SM_PIPECLOSE:
					clientInformation = new WebsocketClientInformation();
					clientInformation.sender = sender;

					listener.webSocketPipeClosed(clientInformation);
					break;
			}
		}
	}

	private byte[] getSenderInformation(SystemMsg msg)
	{
		// Six bytes: four IPv4 address bytes followed by a two-byte port, as
		// WebsocketClientInformation.getClientString reads them.
		byte[] sender = new byte[6];
		ArrayUtils.arraycopy(msg.msg, 0, sender, 0, 6);
		return sender;
	}
}
