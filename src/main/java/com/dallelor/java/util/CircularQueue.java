/*
 * A fixed-size ring buffer of objects. _head is the next slot to write and _tail the next slot to
 * read, both wrapping to 0 at capacity. One slot is always left unused, so head equal to tail
 * means empty and at most capacity-1 items fit. Every state check and change synchronizes on the
 * instance, and overflow or underflow throws IOException.
 */
package com.dallelor.java.util;

import java.io.IOException;

public class CircularQueue {
    private Object[] _items;
    private int _head = 0;
    private int _tail = 0;

    private int _capacity;

    public CircularQueue (int capacity) {
        _capacity = capacity;
        _items = new Object[capacity];
    }

    public boolean isFull() {
        synchronized (this) {
            // Full means head is one slot behind tail around the ring. For example, with capacity
            // 4, head 3 and tail 0 gives 3 == 3, which is full.
            if (_head > _tail) return (_head-_tail) == (_capacity-1);
            else return (_tail == (_head+1));
        }
    }

    public boolean isEmpty() {
        synchronized (this) {
            return _head == _tail;
        }
    }

    public int size () {
        synchronized (this) {
            // When head has wrapped below tail, the items run from tail to the end and then from 0
            // to head. For example, capacity 4, tail 3 and head 1 give 1 + 1 = 2.
            if (_head >= _tail) return (_head-_tail);
            else return (_capacity-_tail) + _head;
        }
    }

    public int capacity () {
        return _capacity;
    }

    public synchronized void enqueue (Object item) throws IOException {
        if (!isFull()) {
            _items[_head++] = item;
            if (_head >= _capacity) _head = 0;
        } else {
            throw new IOException ("Queue is full");
        }
    }

    public synchronized Object dequeue () throws IOException {
        if (!isEmpty()) {
            Object item = _items[_tail++];
            if (_tail >= _capacity) _tail = 0;
            return item;
        } else {
            throw new IOException ("Queue is empty");
        }
    }

    public synchronized Object peek () throws IOException {
        if (!isEmpty()) {
            // Returns the next item without advancing _tail.
            return _items[_tail];
        } else {
            throw new IOException ("Queue is empty");
        }
    }
}
