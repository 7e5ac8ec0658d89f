/*
 * Decodes a ByteSink buffer: little-endian integers and floats, varints, zigzag values,
 * length-prefixed UTF-8 text and tagged sections. Each read moves one cursor forward. Callers must
 * read fields in the order the writer wrote them. Every read first checks the remaining length
 * through need, so truncated data throws instead of reading out of range.
 */
package net.lannefen.liberanimalium.anim.core.model.codec;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Reads what {@link ByteSink} writes. Reading past the end throws {@link IllegalArgumentException}. */
final class ByteSource {

    private final byte[] data;
    private int at;

    ByteSource(byte[] data) {
        this.data = data;
    }

    private void need(int n) {
        // A varint length of 2^31 or more comes back negative, which the n < 0 test rejects;
        // comparing with data.length - at keeps at + n from overflowing.
        if (n < 0 || n > data.length - at) throw new IllegalArgumentException("the data ends early");
    }

    int u8() {
        need(1);
        return data[at++] & 0xFF;
    }

    int u16() {
        return u8() | (u8() << 8);
    }

    int u32() {
        return u16() | (u16() << 16);
    }

    long u64() {
        return (u32() & 0xFFFFFFFFL) | ((long) u32() << 32);
    }

    float f32() {
        return Float.intBitsToFloat(u32());
    }

    double f64() {
        return Double.longBitsToDouble(u64());
    }

    int varint() {
        int v = 0;
        // Five bytes of seven bits cover all 32 bits, and a sixth continuation byte throws. For
        // example 0xAC, 0x02 gives 44 | 2 << 7 = 300.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = u8();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
        throw new IllegalArgumentException("a varint runs on");
    }

    int zigzag() {
        int v = varint();
        // Undoes the zigzag map: 3 becomes -2 and 4 becomes 2.
        return (v >>> 1) ^ -(v & 1);
    }

    String text() {
        int n = varint();
        need(n);
        String s = new String(data, at, n, StandardCharsets.UTF_8);
        at += n;
        return s;
    }

    byte[] bytes(int n) {
        need(n);
        byte[] out = Arrays.copyOfRange(data, at, at + n);
        at += n;
        return out;
    }

    /** The rest of the data split into its tagged sections, by id; a repeated id keeps the last. */
    Map<String, ByteSource> sections() {
        Map<String, ByteSource> out = new LinkedHashMap<>();
        while (at < data.length) {
            String id = new String(bytes(4), StandardCharsets.US_ASCII);
            int length = u32();
            out.put(id, new ByteSource(bytes(length)));
        }
        return out;
    }
}
