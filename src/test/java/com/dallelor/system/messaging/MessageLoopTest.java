/*
 * Starts a MessageLoop with listeners and drives it from a separate MessagePump. Types 128 and 129
 * must reach the pipe listener as opened and closed, and 1030 must reach its custom listener. A
 * message the loop posts must come back out on that pump. Captured console output shows when the
 * loop is ready and when it reports a message unhandled.
 */
package com.dallelor.system.messaging;

import com.dallelor.system.MessagePump;
import com.dallelor.system.SystemMsg;
import com.dallelor.system.messaging.websocket.WebSocketPipeListener;
import com.dallelor.system.messaging.websocket.WebsocketClientInformation;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import static com.dallelor.TestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

public class MessageLoopTest
{
    @Test
    void messagesReachTheirListenersAndPostedOnesOtherPumps() throws Exception
    {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        List<String> events = new CopyOnWriteArrayList<>();
        MessageLoop loop = new MessageLoop();
        loop.addWebsocketPipeListeners(new WebSocketPipeListener() {
            public void webSocketPipeOpened(WebsocketClientInformation sender)
            {
                events.add("opened " + sender.getClientString());
            }

            public void webSocketPipeClosed(WebsocketClientInformation sender)
            {
                events.add("closed " + sender.getClientString());
            }
        });
        loop.addCustomMessageListeners(1030, msg -> events.add("user " + new String(msg.msg)));
        loop.addCustomMessageListeners(MessageLoopTypes.SM_PROTCMDMSG, msg -> events.add("below SM_USER"));
        loop.start();
        await("pump ready", () -> console.toString().contains("Message pump ready"));

        MessagePump system = new MessagePump();
        system.open();
        // The first four bytes form the address and the last two a big-endian port: 0xC3 0x50 is
        // 50000, and 0 80 is 80.
        system.postMessage(new SystemMsg(128, new byte[] { 10, 0, 0, 7, (byte) 0xC3, 0x50 }));
        system.postMessage(new SystemMsg(129, new byte[] { 10, 0, 0, 7, 0, 80 }));
        system.postMessage(new SystemMsg(1030, "hello".getBytes()));
        // The listener for this type is never expected to run: the loop reports the message
        // unhandled instead. Waiting for that report, since this message is posted last, lets the
        // events check follow.
        system.postMessage(new SystemMsg(MessageLoopTypes.SM_PROTCMDMSG, new byte[0]));
        await("unhandled", () -> console.toString().contains("Unhandled Protocol Command Message message received"));
        assertEquals(List.of("opened 10.0.0.7:50000", "closed 10.0.0.7:80", "user hello"), events);

        loop.postMessage(new SystemMsg(1031, new byte[0]));
        // The 5-second limit stops the busy loop if message 1031 never arrives.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            while (system.getMessage().type != 1031) {
                // skips the messages the loop passed on before it dispatched them
            }
        });
    }
}
