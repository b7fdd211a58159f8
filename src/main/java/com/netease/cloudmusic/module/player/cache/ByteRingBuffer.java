/*
 * Holds bytes in a fixed-size array used as a circular queue, with readIndex following writeIndex
 * and size counting the bytes held between them. writeByte appends one byte, and when the buffer
 * is full it first drops the oldest byte through readByte, so the newest capacity bytes are kept.
 * readByte consumes from the read side and zeroes each slot it frees. peekAt reads without
 * consuming, relative to a head index that the caller passes in.
 */
package com.netease.cloudmusic.module.player.cache;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * The ByteRingBuffer class is a circular byte queue.
 */
public class ByteRingBuffer {
    private byte[] buffer;
    private int readIndex = 0;
    private int writeIndex = 0;
    private int size;
    private final int capacity;

    /**
     * Rejects zero or negative sizes; the capacity then stays fixed for the life of the buffer.
     */
    public ByteRingBuffer(final int bufferSize) {
        if (bufferSize <= 0) {
            throw new IllegalArgumentException("The size must be greater than 0");
        }
        buffer = new byte[bufferSize];
        capacity = buffer.length;
    }

    public int getSize() {return size;}

    public int getCapacity() {return capacity;}

    public boolean isEmpty() {return getSize() == 0;}

    public boolean isFull() {return getSize() == capacity;}

    public void clear() {
        this.readIndex = 0;
        this.writeIndex = 0;
        this.size = 0;
        Arrays.fill(this.buffer, 0, this.buffer.length, (byte) 0);
    }

    /**
     * Copies count bytes from the start of source to writeIndex in one block, and writeIndex wraps
     * to 0 only once it reaches capacity, so the block must fit before the end of the array. With
     * toStack the bytes are added to size; otherwise readIndex jumps to the new write position and
     * size is left unchanged.
     */
    public boolean write(byte[] source, int count, boolean toStack) {
        System.arraycopy(source, 0, this.buffer, writeIndex, count);
        writeIndex += count;
        if (writeIndex >= this.capacity) {
            writeIndex = 0;
        }

        if (toStack) {
            size += count;
        } else {
            readIndex = writeIndex;
        }

        return true;
    }

    public boolean writeByte(byte value) {
        if (isFull()) {
            readByte();
        }

        buffer[writeIndex++] = value;
        size++;
        if (writeIndex >= this.capacity) {
            writeIndex = 0;
        }
        return true;
    }

    /**
     * The offset must lie in [0, length), and the slot wraps modulo capacity: with capacity 8,
     * head 6 and offset 3 it reads slot 1.
     */
    public byte peekAt(int offset, int length, int head) {
        if (offset < 0 || offset >= length) {
            throw new NoSuchElementException(String.format("The specified index (%1$d) is outside the available range [0, %2$d)", offset, length));
        }

        int position = (head + offset) % capacity;
        return buffer[position];
    }

    public int getReadIndex() {return readIndex;}

    public int getWriteIndex() {return writeIndex;}

    public byte readByte() {
        if (isEmpty()) {
            throw new NoSuchElementException("queue is empty");
        }
        byte result = buffer[readIndex];
        // The slot is zeroed as it is consumed, matching what clear leaves behind.
        buffer[readIndex++] = 0;
        size--;
        if (readIndex >= this.capacity) {
            readIndex = 0;
        }
        return result;
    }
}
