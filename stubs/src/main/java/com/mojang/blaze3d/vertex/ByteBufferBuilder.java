// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.ByteBufferBuilder: growable off-heap byte store.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class ByteBufferBuilder implements AutoCloseable {
    private long pointer;
    private int capacity;
    private int writeOffset;
    private int nextResultOffset;
    private int openResults;
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
        this.capacity = Math.max(1, capacity);
        this.pointer = NativeMemory.allocate(this.capacity);
    }

    public long reserve(int bytes) {
        if (closed) throw new IllegalStateException("Buffer has been freed");
        int offset = writeOffset;
        int needed = offset + bytes;
        if (needed > capacity) {
            int grown = Math.max(needed, capacity + (capacity >> 1) + 1);
            pointer = NativeMemory.reallocate(pointer, grown);
            capacity = grown;
        }
        writeOffset = needed;
        return pointer + offset;
    }

    public Result build() {
        int offset = nextResultOffset;
        int size = writeOffset - offset;
        if (size == 0) return null;
        nextResultOffset = writeOffset;
        openResults++;
        return new Result(offset, size);
    }

    public void clear() {
        if (openResults > 0) return;
        discard();
    }

    public void discard() {
        writeOffset = 0;
        nextResultOffset = 0;
    }

    long pointer() {
        return pointer;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            NativeMemory.free(pointer);
            pointer = 0L;
        }
    }

    public class Result implements AutoCloseable {
        private final int offset;
        private final int capacity;
        private boolean closed;

        Result(int offset, int capacity) {
            this.offset = offset;
            this.capacity = capacity;
        }

        public ByteBuffer byteBuffer() {
            if (closed || ByteBufferBuilder.this.closed) throw new IllegalStateException("Buffer has been freed");
            // Returns a heap copy of the bytes, unlike Minecraft's ByteBufferBuilder, whose Result
            // wraps the native memory itself. Writes to this buffer therefore never reach the
            // builder, and later writes to the builder never show in it.
            return NativeMemory.view(pointer + offset, capacity);
        }

        long address() {
            return pointer + offset;
        }

        int size() {
            return capacity;
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                if (--openResults <= 0) {
                    openResults = 0;
                    discard();
                }
            }
        }
    }
}
