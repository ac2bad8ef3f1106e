package com.dallelor.system.messaging;

/**
 * Lets handlers take any listener kind through one shared parameter type.
 */
public interface MessageLoopListener {
	// Marker interface for message loop listeners
}
