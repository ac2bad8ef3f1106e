/*
 * Routes registry-change system messages to listeners. shouldHandle accepts only SM_REGUPDATE
 * messages, and notifyListeners gives each registered listener the message payload as a key
 * string. Listeners join through addListener, which stores them in the inherited listeners
 * collection.
 */
package com.dallelor.system.messaging.registry;

import com.dallelor.system.SystemMsg;
import com.dallelor.system.messaging.MessageLoopHandler;
import com.dallelor.system.messaging.MessageLoopListener;
import com.dallelor.system.messaging.MessageLoopTypes;

public class RegistryMessageHandler extends MessageLoopHandler
{
    public RegistryMessageHandler()
    {
    }
    
    public void addListener(MessageLoopListener listener)
    {
        System.out.println("add registry listener");
        listeners.addElement(listener);
    }
    
    public boolean shouldHandle(SystemMsg msg)
    {
        // system message type for a registry change
        return (msg.type == MessageLoopTypes.SM_REGUPDATE);
    }
    
    public void notifyListeners(SystemMsg msg)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            // Each listener must implement RegistryMessageListener, or this cast throws
            // ClassCastException.
            RegistryMessageListener listener = (RegistryMessageListener)listeners.elementAt(i);
            
            // A fresh key string is built from the payload for every listener.
            String registryKey = new String(msg.msg);
            
            listener.registryMessageReceived(registryKey);
        }
    }
}
