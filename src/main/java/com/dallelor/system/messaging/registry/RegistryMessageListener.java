package com.dallelor.system.messaging.registry;

import com.dallelor.system.messaging.MessageLoopListener;

public interface RegistryMessageListener extends MessageLoopListener
{
	/**
	 * Called once per SM_REGUPDATE message, with the payload as the key.
	 */
	public void registryMessageReceived(String registryKey);
}
