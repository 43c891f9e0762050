/*
 * Collects items under a lock and hands them to a listener in batches. put adds an item and, once
 * the count reaches the size, passes a copy of the batch and starts an empty list; flush does the
 * same with whatever is held, even an empty list.
 */
package com.lanvoza.transport.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Buffer<T>
{
    private final Lock lock = new ReentrantLock();
    private      List<T> items;
    private final int                bufferSize_;
    private final OnFullListener<T> fullListener;

    public Buffer(final int bufferSize, final OnFullListener<T> fullListener)
    {
        bufferSize_ = bufferSize;
        items = new ArrayList<>(bufferSize);
        this.fullListener = fullListener;
    }

    public void put(T item)
    {
        lock.lock();
        try
        {
            items.add(item);
            if (items.size() == bufferSize_)
            {
                // The listener runs while the lock is held, so it gets its own copy, and other put
                // or flush calls wait until it returns.
                fullListener.flush(new ArrayList<>(items));
                items = new ArrayList<>(bufferSize_);
            }
        } finally
        {
            lock.unlock();
        }
    }

    public void flush()
    {
        lock.lock();
        try
        {
            fullListener.flush(new ArrayList<>(items));
            items = new ArrayList<>(bufferSize_);
        } finally
        {
            lock.unlock();
        }
    }

    public interface OnFullListener<T>
    {
        void flush(List<T> items);
    }
}
