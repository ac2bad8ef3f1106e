/*
 * Routes messages to user-registered listeners by message type, with one listener per type; adding
 * a second listener for the same type replaces the first. shouldHandle scans the registered types
 * and logs each comparison. notifyListeners invokes the listener registered for the message's
 * type, so at most one listener is called.
 */
package com.dallelor.system.messaging;

import com.dallelor.system.SystemMsg;

import java.util.Enumeration;
import java.util.Hashtable;

public class CustomMessageHandler {
	protected final Hashtable listeners = new Hashtable();

	public void addListener(int msgType, CustomMessageListener listener) {
		System.out.println ("Add custom listener for " + msgType);
		listeners.put(new Integer(msgType), listener);
	}

	public boolean shouldHandle(SystemMsg msg) {
		Enumeration e = listeners.keys();
		while (e.hasMoreElements()) {
			Integer msgType = (Integer)e.nextElement();
			System.out.println ("Should handle " + msgType + "?" + (msg.type == msgType.intValue()));
			if (msg.type == msgType.intValue()) return true;
		}
		return false;
	}

	public void notifyListeners(SystemMsg msg) {
		Enumeration e = listeners.keys();
		while (e.hasMoreElements()) {
			Integer msgType = (Integer)e.nextElement();
			if (msg.type == msgType.intValue()) {
				CustomMessageListener listener = (CustomMessageListener)listeners.get(msgType);
				listener.messageReceived(msg);
			}
		}
	}
}
