/*
 * Runs the system message loop. start creates the pump and launches a daemon thread named
 * "MessageLoop", which does not keep the JVM alive. That thread opens the pump and then blocks on
 * getMessage forever, dispatching each message to one handler. The handlers are tried in a fixed
 * order: registry, websocket pipe, then custom listeners, with only the first that claims a
 * message being notified. postMessage needs start to have run; before that the pump is null and
 * the resulting exception is only logged.
 */
package com.dallelor.system.messaging;

import com.dallelor.system.MessagePump;
import com.dallelor.system.SystemMsg;
import com.dallelor.system.messaging.registry.RegistryMessageHandler;
import com.dallelor.system.messaging.registry.RegistryMessageListener;
import com.dallelor.system.messaging.websocket.WebSocketPipeHandler;
import com.dallelor.system.messaging.websocket.WebSocketPipeListener;

public class MessageLoop {

	private final RegistryMessageHandler registryHandler = new RegistryMessageHandler();
	private final WebSocketPipeHandler websocketPipeHandler = new WebSocketPipeHandler();
	private final CustomMessageHandler customMessageHandler = new CustomMessageHandler();

	private MessagePump _messagePump;

	public void addRegistryListener (RegistryMessageListener listener) {
		registryHandler.addListener(listener);
	}

	public void addWebsocketPipeListeners (WebSocketPipeListener listener) {
		websocketPipeHandler.addListener(listener);
	}

	public void addCustomMessageListeners (int msgType, CustomMessageListener listener) {
		customMessageHandler.addListener(msgType, listener);
	}

	public void start () {
		System.out.println ("Initialize Message Pump");
		_messagePump = new MessagePump();

		Thread thd = new Thread(new Runnable() {
			public void run() {
				mainLoop();
			}
		});

		thd.setDaemon(true);
		thd.setName("MessageLoop");
		thd.start();
	}

	public void mainLoop () {
		_messagePump.open();
		System.out.println ("Message pump ready");
		// The loop never exits. An exception from one message is logged and the next message is
		// read, so one failing listener does not stop dispatch.
		while (true) {
			try {
				SystemMsg msg = _messagePump.getMessage();
				processMessage(msg);
			} catch (Exception ex) {
				System.out.println ("Error processing message pump: " + ex.toString());
			}
		}
	}

	private void processMessage (SystemMsg msg) {
		// Each message is handed back to the pump through postMessage before any listener sees it.
		_messagePump.postMessage(msg);

		if (registryHandler.shouldHandle(msg)) {
			registryHandler.notifyListeners(msg);
		} else if (websocketPipeHandler.shouldHandle(msg)) {
			websocketPipeHandler.notifyListeners(msg);
		} else if (msg.type >= MessageLoopTypes.SM_USER && customMessageHandler.shouldHandle(msg)) {
			customMessageHandler.notifyListeners(msg);
		} else {
			System.out.println ("Unhandled " + MessageLoopTypes.getMessageType(msg.type) + " message received");
		}
	}

	public void postMessage (SystemMsg msg) {
		try {
			_messagePump.postMessage(msg);
		} catch (Exception ex) {
			System.out.println ("Error posting message: " + ex.toString());
		}
	}
}
