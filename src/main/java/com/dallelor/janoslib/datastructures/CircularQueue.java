/*
 * Fixed-size FIFO ring buffer of objects: enqueue stores at _head and dequeue reads at _tail, and
 * each index wraps to 0 at the capacity. Every method except capacity locks the queue instance, so
 * a producer thread and a consumer thread can share it. A full enqueue, or a dequeue or peek on an
 * empty queue, throws IOException rather than blocking.
 */
package com.dallelor.janoslib.datastructures;

import java.io.IOException;

public class CircularQueue
{
    private Object[] _items;
    private int _head = 0;
    private int _tail = 0;
    private int _capacity;

    public CircularQueue(int capacity)
    {
        _capacity = capacity;
        _items = new Object[capacity];
    }

    public boolean isFull()
    {
        synchronized(this) {
            if (_head > _tail) {
                // One slot stays unused, so a full queue never has _head == _tail, which is what
                // empty means; with capacity 100, _head 99 and _tail 0 is full at 99 items.
                return _head - _tail == _capacity - 1;

            } else {
                return _tail == _head + 1;
            }
        }
    }

    public boolean isEmpty()
    {
        synchronized(this) {
            return (_head == _tail);
        }
    }

    public int size()
    {
        synchronized(this) {
            if (_head >= _tail) {
                return _head - _tail;
            } else {
                return _capacity - _tail + _head;
            }
        }
    }

    public int capacity()
    {
        return _capacity;
    }

    public synchronized void enqueue(Object o) throws IOException
    {
        if (!isFull()) {
            _items[_head++] = o;
            if (_head >= _capacity) {
                _head = 0;
            }
            
        } else {
            throw new IOException("Queue is full");
        }
    }

    public synchronized Object dequeue() throws IOException
    {
        if (!isEmpty()) {
            Object o = _items[_tail++];
            if (_tail >= _capacity) {
                _tail = 0;
            }
            return o;
        } else {
            throw new IOException("Queue is empty");
        }
    }

    public synchronized Object peek() throws IOException
    {
        if (!isEmpty()) {
            return _items[_tail];
        } else {
            throw new IOException("Queue is empty");
        }
    }
}
