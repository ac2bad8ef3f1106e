package com.dallelor.system.messaging.registry;

import com.dallelor.system.messaging.MessageLoopListener;

public interface RegistryMessageListener extends MessageLoopListener
{
	/**
	 * Called once per type 64 message, with the payload as the key.
	 */
	public void registryMessageReceived(String registryKey);
}
