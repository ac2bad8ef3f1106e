/*
 * Checks small library pieces: the version text of both JanosLib classes, the two CircularQueue
 * classes, and the sharing of the property table between the two Application classes. The queues
 * are checked for order across the wrap and for losing nothing under four threads at once. It also
 * checks how MinimumVersion ranks os.version against a beta requirement.
 */
package com.dallelor;

import com.dallelor.janoslib.system.MinimumVersion;
import com.dallelor.system.Application;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class LibraryPiecesTest
{
    @Test
    void versionsReadWithoutTheirMarkers()
    {
        // Unqualified JanosLib resolves to the class in this package, a different class from the
        // janoslib one checked next; both versions are expected without marker characters.
        assertEquals("1.0.4.374", JanosLib.getVersion());
        assertEquals("1.9.711", com.dallelor.janoslib.JanosLib.getVersion());
    }

    @Test
    void circularQueueKeepsOrderAcrossTheWrap() throws IOException
    {
        // Built with 3, the queue is expected to report full after two items, so the third enqueue
        // throws until a dequeue frees a slot, and "c" then goes in behind "b".
        com.dallelor.janoslib.datastructures.CircularQueue queue = new com.dallelor.janoslib.datastructures.CircularQueue(3);
        queue.enqueue("a");
        queue.enqueue("b");
        assertTrue(queue.isFull());
        assertThrows(IOException.class, () -> queue.enqueue("c"));
        assertEquals("a", queue.dequeue());
        queue.enqueue("c");
        assertEquals(2, queue.size());
        assertEquals("b", queue.peek());
        assertEquals("b", queue.dequeue());
        assertEquals("c", queue.dequeue());
        assertThrows(IOException.class, () -> queue.dequeue());
    }

    @Test
    void olderCircularQueueKeepsOrderAcrossTheWrap() throws IOException
    {
        com.dallelor.java.util.CircularQueue queue = new com.dallelor.java.util.CircularQueue(3);
        queue.enqueue("a");
        queue.enqueue("b");
        assertThrows(IOException.class, () -> queue.enqueue("c"));
        assertEquals("a", queue.dequeue());
        queue.enqueue("c");
        assertEquals(2, queue.size());
        assertEquals("b", queue.dequeue());
        assertEquals("c", queue.peek());
        assertEquals("c", queue.dequeue());
        // Here the empty case is checked on peek, which throws IOException just as dequeue does.
        assertThrows(IOException.class, () -> queue.peek());
    }

    private interface QueueStep
    {
        void run() throws IOException;
    }

    /**
     * Two threads enqueue and two dequeue at once; every item counted in must be counted out or
     * still queued.
     */
    private static void assertNoItemIsLostByConcurrentUse(QueueStep enqueue, QueueStep dequeue, IntSupplier size) throws InterruptedException
    {
        // Counts only operations that returned without IOException: the even threads add 1 for
        // each enqueue and the odd threads subtract 1 for each dequeue. Once all four have joined,
        // the balance must equal the number of items left.
        AtomicInteger balance = new AtomicInteger();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            QueueStep step = (t % 2 == 0) ? enqueue : dequeue;
            int change = (t % 2 == 0) ? 1 : -1;
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 1000000; i++) {
                    try {
                        step.run();
                        balance.addAndGet(change);
                    } catch (IOException ex) {
                        // full or empty
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // join orders every thread's work before this read, so size sees the final contents.
        assertEquals(balance.get(), size.getAsInt());
    }

    @Test
    void circularQueuesLoseNothingUnderConcurrentUse() throws InterruptedException
    {
        com.dallelor.janoslib.datastructures.CircularQueue queue = new com.dallelor.janoslib.datastructures.CircularQueue(3);
        assertNoItemIsLostByConcurrentUse(() -> queue.enqueue("a"), () -> queue.dequeue(), queue::size);
        com.dallelor.java.util.CircularQueue older = new com.dallelor.java.util.CircularQueue(3);
        assertNoItemIsLostByConcurrentUse(() -> older.enqueue("a"), () -> older.dequeue(), older::size);
    }

    @Test
    void applicationPropertiesAreSharedAndTheNameMustBeSet() throws Exception
    {
        // The imported Application is the base class, and its getAppName is expected to throw
        // before any name is set; the name set here must then be read back through the janoslib
        // subclass.
        assertThrows(Exception.class, () -> Application.getAppName());
        Application.setAppName("Slaves");
        Application.setAppID(7);
        assertEquals("Slaves", com.dallelor.janoslib.system.Application.getAppName());
        assertEquals(7, Application.getAppID());
    }

    @Test
    void minimumVersionRanksABetaBelowItsRelease()
    {
        // Against the required 1.3-b10, 1.3 is a release and so ranks above beta 10, and 1.3-b9 is
        // an earlier beta. 1.2.9 loses at the second number, and 1.10 wins because the parts
        // compare as numbers, 10 against 3.
        String[][] cases = { { "1.3", "true" }, { "1.3-b10", "true" }, { "1.3-b9", "false" }, { "1.2.9", "false" }, { "1.10", "true" } };
        for (String[] osVersion : cases) {
            // The property stays set after the test, at 1.10 from the last case.
            System.setProperty("os.version", osVersion[0]);
            assertEquals(Boolean.parseBoolean(osVersion[1]), MinimumVersion.atLeast("SysLog", "1.3-b10"), osVersion[0]);
        }
    }
}
