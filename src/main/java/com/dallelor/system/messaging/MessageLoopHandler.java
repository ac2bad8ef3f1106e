/*
 * Abstract base for handlers that keep listeners in a shared Vector, decide whether a message is
 * theirs, and then notify those listeners.
 */
package com.dallelor.system.messaging;

import com.dallelor.system.SystemMsg;

import java.util.Vector;

public abstract class MessageLoopHandler {
	protected final Vector listeners = new Vector();

	public abstract void addListener (MessageLoopListener listener);
	public abstract boolean shouldHandle (SystemMsg msg);
	public abstract void notifyListeners (SystemMsg msg);
}
