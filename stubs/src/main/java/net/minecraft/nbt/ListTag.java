// Stand-in for Minecraft's net.minecraft.nbt.ListTag: only what this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), (byte) TAG_END); }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    @Override
    public byte getId() { return TAG_LIST; }

    public int getElementType() { return type; }

    @Override
    public void write(DataOutput out) throws IOException {
        byte t = list.isEmpty() ? TAG_END : type;
        out.writeByte(t);
        out.writeInt(list.size());
        for (Tag tag : list) tag.write(out);
    }

    private boolean accepts(Tag tag) {
        if (tag.getId() == TAG_END) return false;
        if (type == TAG_END) {
            type = tag.getId();
            return true;
        }
        return type == tag.getId();
    }

    @Override
    public Tag get(int i) { return list.get(i); }

    @Override
    public int size() { return list.size(); }

    @Override
    public Tag set(int i, Tag tag) {
        Tag old = list.get(i);
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        list.set(i, tag);
        return old;
    }

    @Override
    public void add(int i, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        list.add(i, tag);
    }

    @Override
    public boolean add(Tag tag) {
        // A mismatched or end tag is dropped and false returned; Minecraft's add(Tag) throws
        // UnsupportedOperationException for such a tag instead.
        if (!accepts(tag)) return false;
        return list.add(tag);
    }

    @Override
    public Tag remove(int i) {
        Tag old = list.remove(i);
        if (list.isEmpty()) type = TAG_END;
        return old;
    }

    @Override
    public void clear() {
        list.clear();
        type = TAG_END;
    }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof ListTag l ? l : new ListTag();
    }

    public String getString(int i) {
        if (i < 0 || i >= list.size()) return "";
        Tag t = list.get(i);
        return t instanceof StringTag ? t.getAsString() : t.toString();
    }

    public int getInt(int i) {
        // This and the short, float and double getters convert any numeric element, so getInt on a
        // list of doubles holding 2.7 gives 2; Minecraft's ListTag returns 0 unless the element is
        // exactly the requested tag type.
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsInt() : 0;
    }

    public short getShort(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsShort() : 0;
    }

    public float getFloat(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsFloat() : 0.0F;
    }

    public double getDouble(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof NumericTag n ? n.getAsDouble() : 0.0;
    }

    public int[] getIntArray(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof IntArrayTag a ? a.getAsIntArray() : new int[0];
    }

    public long[] getLongArray(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof LongArrayTag a ? a.getAsLongArray() : new long[0];
    }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag t : list) copy.add(t.copy());
        return new ListTag(copy, type);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(list.get(i));
        }
        return sb.append(']').toString();
    }

    @Override
    public boolean equals(Object o) { return this == o || (o instanceof ListTag l && l.list.equals(list)); }

    @Override
    public int hashCode() { return list.hashCode(); }
}
