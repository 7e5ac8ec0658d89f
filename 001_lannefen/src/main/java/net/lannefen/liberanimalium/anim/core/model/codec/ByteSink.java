package net.lannefen.liberanimalium.anim.core.model.codec;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growing little-endian byte buffer for the compiled formats: fixed-width integers and floats,
 * LEB128 varints, zigzag varints, length-prefixed UTF-8 text and tagged sections.
 */
final class ByteSink {

    private byte[] data = new byte[64];
    private int size;

    private void ensure(int more) {
        if (size + more > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, size + more));
    }

    void u8(int v) {
        ensure(1);
        data[size++] = (byte) v;
    }

    void u16(int v) {
        u8(v);
        u8(v >>> 8);
    }

    void u32(int v) {
        u16(v);
        u16(v >>> 16);
    }

    void u64(long v) {
        u32((int) v);
        u32((int) (v >>> 32));
    }

    void f32(float v) {
        u32(Float.floatToRawIntBits(v));
    }

    void f64(double v) {
        u64(Double.doubleToRawLongBits(v));
    }

    /** An unsigned LEB128 varint of the int's 32 bits. */
    void varint(int v) {
        while ((v & ~0x7F) != 0) {
            u8((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        u8(v);
    }

    /** A signed value as a zigzag varint, so small negatives stay short. */
    void zigzag(int v) {
        varint((v << 1) ^ (v >> 31));
    }

    /** A varint byte length, then the UTF-8 bytes. */
    void text(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        varint(b.length);
        bytes(b);
    }

    void bytes(byte[] b) {
        ensure(b.length);
        System.arraycopy(b, 0, data, size, b.length);
        size += b.length;
    }

    /** A tagged section: the four-character id, the body's byte length, the body. */
    void section(String id, ByteSink body) {
        byte[] tag = id.getBytes(StandardCharsets.US_ASCII);
        if (tag.length != 4) throw new IllegalArgumentException("a section id is four characters: " + id);
        bytes(tag);
        u32(body.size);
        ensure(body.size);
        System.arraycopy(body.data, 0, data, size, body.size);
        size += body.size;
    }

    byte[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
