// Helper of the Blaze3D stand-in (not a host type): raw off-heap memory for vertex buffers.
package com.mojang.blaze3d.vertex;

import java.lang.reflect.Field;

final class NativeMemory {
    static final sun.misc.Unsafe UNSAFE;

    static {
        try {
            Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            UNSAFE = (sun.misc.Unsafe) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private NativeMemory() {}

    static long allocate(long bytes) {
        long p = UNSAFE.allocateMemory(Math.max(1, bytes));
        UNSAFE.setMemory(p, Math.max(1, bytes), (byte) 0);
        return p;
    }

    static long reallocate(long address, long bytes) {
        return UNSAFE.reallocateMemory(address, Math.max(1, bytes));
    }

    static void free(long address) {
        if (address != 0L) UNSAFE.freeMemory(address);
    }

    static void copy(long from, long to, long bytes) {
        UNSAFE.copyMemory(from, to, bytes);
    }

    static java.nio.ByteBuffer view(long address, int bytes) {
        // A heap copy: the stand-in never hands raw memory to a GPU, so a copy is enough to read it.
        byte[] data = new byte[bytes];
        for (int i = 0; i < bytes; i++) data[i] = UNSAFE.getByte(address + i);
        return java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.nativeOrder());
    }
}
