// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: only what this project calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    private static final String WRAPPER = "";

    protected NbtOps() {}

    @Override
    public Tag empty() { return EndTag.INSTANCE; }

    @Override
    public Tag createNumeric(Number n) { return DoubleTag.valueOf(n.doubleValue()); }

    @Override
    public Tag createByte(byte v) { return ByteTag.valueOf(v); }

    @Override
    public Tag createShort(short v) { return ShortTag.valueOf(v); }

    @Override
    public Tag createInt(int v) { return IntTag.valueOf(v); }

    @Override
    public Tag createLong(long v) { return LongTag.valueOf(v); }

    @Override
    public Tag createFloat(float v) { return FloatTag.valueOf(v); }

    @Override
    public Tag createDouble(double v) { return DoubleTag.valueOf(v); }

    @Override
    public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }

    @Override
    public Tag createString(String s) { return StringTag.valueOf(s); }

    /** Same-typed elements form a plain list; mixed ones are each wrapped in a compound under "". */
    @Override
    public Tag createList(Stream<Tag> values) {
        // Same-typed byte, int or long elements become a ListTag here; Minecraft's NbtOps packs
        // such a stream into a ByteArrayTag, IntArrayTag or LongArrayTag instead.
        List<Tag> items = values.collect(Collectors.toList());
        if (items.isEmpty()) return new ListTag();
        byte type = items.get(0).getId();
        boolean mixed = items.stream().anyMatch(t -> t.getId() != type);
        List<Tag> out = new ArrayList<>(items.size());
        for (Tag t : items) {
            if (mixed) {
                CompoundTag wrap = new CompoundTag();
                wrap.put(WRAPPER, t);
                out.add(wrap);
            } else {
                out.add(t);
            }
        }
        return new ListTag(out, mixed ? (byte) Tag.TAG_COMPOUND : type);
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach((k, v) -> {
            if (v.getId() != Tag.TAG_END) tag.put(k, v);
        });
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number");
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string");
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        List<Tag> out = new ArrayList<>();
        if (input instanceof ListTag list) {
            for (Tag t : list) {
                if (t instanceof CompoundTag c && c.size() == 1 && c.contains(WRAPPER)) out.add(c.get(WRAPPER));
                else out.add(t);
            }
            return DataResult.success(out);
        }
        if (input instanceof ByteArrayTag a) {
            for (byte b : a.getAsByteArray()) out.add(ByteTag.valueOf(b));
            return DataResult.success(out);
        }
        if (input instanceof IntArrayTag a) {
            for (int i : a.getAsIntArray()) out.add(IntTag.valueOf(i));
            return DataResult.success(out);
        }
        if (input instanceof LongArrayTag a) {
            for (long l : a.getAsLongArray()) out.add(LongTag.valueOf(l));
            return DataResult.success(out);
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (input instanceof CompoundTag c) {
            Map<String, Tag> out = new LinkedHashMap<>();
            for (String k : c.getAllKeys()) out.put(k, c.get(k));
            return DataResult.success(out);
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) {
            @SuppressWarnings("unchecked") U same = (U) input;
            return same;
        }
        if (input == null || input.getId() == Tag.TAG_END) return outOps.empty();
        return DynamicOps.convertWith(this, outOps, input, input instanceof NumericTag, false);
    }

    @Override
    public String toString() { return "NBT"; }
}
