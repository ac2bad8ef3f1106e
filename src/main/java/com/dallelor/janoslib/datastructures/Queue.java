package com.dallelor.janoslib.datastructures;

import java.util.LinkedList;

/**
 * Unbounded first-in first-out queue, shared between threads. Callers may wait on it and notify
 * it, as its methods lock the queue itself.
 */
public class Queue
{
    private final LinkedList<Object> _items = new LinkedList<>();

    public synchronized void enqueue(Object o)
    {
        _items.addLast(o);
    }

    /**
     * @return the oldest item, removed, or null when the queue is empty.
     */
    public synchronized Object dequeue()
    {
        return _items.pollFirst();
    }

    /**
     * @return the oldest item, left in place, or null when the queue is empty.
     */
    public synchronized Object peek()
    {
        return _items.peekFirst();
    }

    public synchronized boolean isEmpty()
    {
        return _items.isEmpty();
    }
}
