// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: only what this project calls.
// Wraps a netty ByteBuf (not a ByteBuf subclass); unwrap() gives the underlying buffer.
package net.minecraft.network;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.annotation.Nullable;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public class FriendlyByteBuf {
    public static final int DEFAULT_MAX_STRING_LENGTH = 32767;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public ByteBuf unwrap() { return source; }

    // ---- buffer state ----

    public int readableBytes() { return source.readableBytes(); }

    public boolean isReadable() { return source.isReadable(); }

    public int readerIndex() { return source.readerIndex(); }

    public FriendlyByteBuf readerIndex(int i) {
        source.readerIndex(i);
        return this;
    }

    public int writerIndex() { return source.writerIndex(); }

    public FriendlyByteBuf writerIndex(int i) {
        source.writerIndex(i);
        return this;
    }

    public FriendlyByteBuf clear() {
        source.clear();
        return this;
    }

    public FriendlyByteBuf skipBytes(int n) {
        source.skipBytes(n);
        return this;
    }

    public boolean release() { return source.release(); }

    public FriendlyByteBuf retain() {
        source.retain();
        return this;
    }

    public int refCnt() { return source.refCnt(); }

    // ---- primitives ----

    public FriendlyByteBuf writeBoolean(boolean v) {
        source.writeBoolean(v);
        return this;
    }

    public boolean readBoolean() { return source.readBoolean(); }

    public FriendlyByteBuf writeByte(int v) {
        source.writeByte(v);
        return this;
    }

    public byte readByte() { return source.readByte(); }

    public short readUnsignedByte() { return source.readUnsignedByte(); }

    public FriendlyByteBuf writeShort(int v) {
        source.writeShort(v);
        return this;
    }

    public short readShort() { return source.readShort(); }

    public int readUnsignedShort() { return source.readUnsignedShort(); }

    public FriendlyByteBuf writeInt(int v) {
        source.writeInt(v);
        return this;
    }

    public int readInt() { return source.readInt(); }

    public FriendlyByteBuf writeLong(long v) {
        source.writeLong(v);
        return this;
    }

    public long readLong() { return source.readLong(); }

    public FriendlyByteBuf writeFloat(float v) {
        source.writeFloat(v);
        return this;
    }

    public float readFloat() { return source.readFloat(); }

    public FriendlyByteBuf writeDouble(double v) {
        source.writeDouble(v);
        return this;
    }

    public double readDouble() { return source.readDouble(); }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        source.writeBytes(bytes);
        return this;
    }

    public FriendlyByteBuf readBytes(byte[] dst) {
        source.readBytes(dst);
        return this;
    }

    public FriendlyByteBuf writeBytes(ByteBuf bytes) {
        source.writeBytes(bytes);
        return this;
    }

    // ---- variable-length and composite values ----

    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            source.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        source.writeByte(v);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new IllegalStateException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf writeVarLong(long v) {
        while ((v & ~0x7FL) != 0L) {
            source.writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        source.writeByte((int) v);
        return this;
    }

    public long readVarLong() {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw new IllegalStateException("VarLong too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray() {
        // The length is not bounded here: Minecraft's readByteArray() rejects a length above
        // readableBytes() with a DecoderException before allocating, while this one allocates
        // first and then fails inside readBytes.
        byte[] out = new byte[readVarInt()];
        source.readBytes(out);
        return out;
    }

    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, DEFAULT_MAX_STRING_LENGTH); }

    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        // Throws IllegalStateException, where Minecraft throws netty's EncoderException here and
        // DecoderException for the length checks in readUtf, so handlers that catch those types
        // will not see these errors.
        if (s.length() > maxLength) throw new IllegalStateException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf() { return readUtf(DEFAULT_MAX_STRING_LENGTH); }

    public String readUtf(int maxLength) {
        int len = readVarInt();
        if (len > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + len + " > " + maxLength * 3 + ")");
        if (len < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        byte[] bytes = new byte[len];
        source.readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() { return new UUID(source.readLong(), source.readLong()); }

    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }

    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }

    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf(DEFAULT_MAX_STRING_LENGTH)); }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        source.writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() { return BlockPos.of(source.readLong()); }

    public void writeVec3(Vec3 v) {
        source.writeDouble(v.x);
        source.writeDouble(v.y);
        source.writeDouble(v.z);
    }

    public Vec3 readVec3() { return new Vec3(source.readDouble(), source.readDouble(), source.readDouble()); }

    /** Writes the tag (type byte + payload, the network layout); null writes an empty marker. */
    public FriendlyByteBuf writeNbt(@Nullable Tag tag) {
        try {
            NbtIo.writeAnyTag(tag == null ? EndTag.INSTANCE : tag, new ByteBufOutputStream(source));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    @Nullable
    public CompoundTag readNbt() {
        // Nothing caps the size here; Minecraft reads network NBT through a size-limited
        // NbtAccounter and reports a non-compound tag with a DecoderException rather than an
        // IllegalStateException.
        Tag tag = readNbtTag();
        if (tag == null || tag instanceof EndTag) return null;
        if (tag instanceof CompoundTag c) return c;
        throw new IllegalStateException("Not a compound tag: " + tag);
    }

    @Nullable
    public Tag readNbtTag() {
        try {
            return NbtIo.readAnyTag(new ByteBufInputStream(source));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
