package app.buffer;

import java.util.ArrayDeque;

/** Keeps the last capacity depth samples; adding to a full buffer drops the oldest one. */
public final class CircularSampleBuffer {
    public final int capacity;
    public final ArrayDeque<Object> items;

    public CircularSampleBuffer(int capacity) {
        if (capacity <= 0) throw new IllegalArgumentException("capacity must be positive");
        this.capacity = capacity;
        this.items = new ArrayDeque<>(capacity);
    }

    public void add(Object sample) {
        if (items.size() == capacity) {
            items.removeFirst();
        }
        items.addLast(sample);
    }
}
