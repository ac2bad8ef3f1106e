/*
 * Stand-in for the unit's operating system: a message pump. Every message the system sends
 * reaches each open pump; a posted message reaches every other open pump.
 */
package com.dallelor.system;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class MessagePump
{
    private static final List<MessagePump> OPEN_PUMPS = new CopyOnWriteArrayList<>();

    private final LinkedBlockingQueue<SystemMsg> _messages = new LinkedBlockingQueue<>();

    public void open()
    {
        OPEN_PUMPS.add(this);
    }

    /**
     * Blocks until a message arrives.
     */
    public SystemMsg getMessage() throws InterruptedException
    {
        return _messages.take();
    }

    public void postMessage(SystemMsg msg)
    {
        for (MessagePump pump : OPEN_PUMPS) {
            if (pump != this) {
                pump._messages.add(msg);
            }
        }
    }

    /**
     * A message from the system itself, delivered to every open pump.
     */
    static void systemMessage(SystemMsg msg)
    {
        new MessagePump().postMessage(msg);
    }
}
