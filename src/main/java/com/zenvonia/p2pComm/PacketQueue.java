/*
 * An unbounded first-in, first-out queue of DataPacket shared between threads, with every access
 * to the LinkedList taken under one ReentrantLock. AudioPlayer's writeData adds packets and its
 * PlayThread removes them; dequeue never blocks and returns null when the queue is empty.
 */
package com.zenvonia.p2pComm;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PacketQueue {
    private List<DataPacket> packets;
    private Lock lock;

    public PacketQueue() {
        this.packets = new LinkedList<DataPacket>();
        this.lock = new ReentrantLock();
    }

    public void clear() {
        this.lock.lock();
        try {
            this.packets.clear();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Always returns true, since the list has no capacity limit.
     */
    public boolean enqueue(DataPacket packet) {
        boolean result = false;
        this.lock.lock();
        try {
            this.packets.add(packet);
            result = true;
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    /**
     * Wraps the caller's array by reference, without copying it.
     */
    public boolean enqueue(byte[] data, int len, int offset) {
        DataPacket packet = new DataPacket();
        packet.data = data;
        packet.length = len;
        packet.offset = offset;

        return enqueue(packet);
    }

    /**
     * The count can change as soon as the lock is released, so callers get only a snapshot.
     */
    public int size() {
        this.lock.lock();
        try {
            return this.packets.size();
        } finally {
            this.lock.unlock();
        }
    }

    public DataPacket dequeue() {
        DataPacket dp = null;

        this.lock.lock();
        try {
            boolean empty = this.packets.isEmpty();
            // Removing the head of a LinkedList takes constant time; on an empty queue dp stays
            // null.
            if (!empty)
                dp = this.packets.remove(0);
        } finally {
            this.lock.unlock();
        }

        return dp;
    }
}
