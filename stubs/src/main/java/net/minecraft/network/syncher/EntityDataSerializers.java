// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializers: only what this project calls.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = simple((b, v) -> b.writeByte(v), FriendlyByteBuf::readByte);
    public static final EntityDataSerializer<Integer> INT = simple((b, v) -> b.writeVarInt(v), FriendlyByteBuf::readVarInt);
    public static final EntityDataSerializer<Long> LONG = simple((b, v) -> b.writeVarLong(v), FriendlyByteBuf::readVarLong);
    public static final EntityDataSerializer<Float> FLOAT = simple((b, v) -> b.writeFloat(v), FriendlyByteBuf::readFloat);
    public static final EntityDataSerializer<String> STRING = simple((b, v) -> b.writeUtf(v), b -> b.readUtf());
    public static final EntityDataSerializer<Boolean> BOOLEAN = simple((b, v) -> b.writeBoolean(v), FriendlyByteBuf::readBoolean);
    /**
     * Only the flattened text from getString is sent and decoded as a literal, so styling and
     * structure are lost; Minecraft's serializer writes the whole component.
     */
    public static final EntityDataSerializer<Component> COMPONENT = simple((b, v) -> b.writeUtf(v.getString()), b -> Component.literal(b.readUtf()));
    /**
     * Same plain-text flattening for a present component, unlike Minecraft, which keeps the full
     * component.
     */
    public static final EntityDataSerializer<Optional<Component>> OPTIONAL_COMPONENT = simple(
            (b, v) -> {
                b.writeBoolean(v.isPresent());
                v.ifPresent(c -> b.writeUtf(c.getString()));
            },
            b -> b.readBoolean() ? Optional.of(Component.literal(b.readUtf())) : Optional.empty());
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = simple(FriendlyByteBuf::writeBlockPos, FriendlyByteBuf::readBlockPos);
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS = simple(
            (b, v) -> {
                b.writeBoolean(v.isPresent());
                v.ifPresent(b::writeBlockPos);
            },
            b -> b.readBoolean() ? Optional.of(b.readBlockPos()) : Optional.empty());
    public static final EntityDataSerializer<Direction> DIRECTION = simple(FriendlyByteBuf::writeEnum, b -> b.readEnum(Direction.class));
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = simple(
            (b, v) -> {
                b.writeBoolean(v.isPresent());
                v.ifPresent(b::writeUUID);
            },
            b -> b.readBoolean() ? Optional.of(b.readUUID()) : Optional.empty());
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = EntityDataSerializer.forValueType(
            StreamCodec.<RegistryFriendlyByteBuf, CompoundTag>of((b, v) -> b.writeNbt(v), b -> {
                CompoundTag t = b.readNbt();
                return t == null ? new CompoundTag() : t;
            }),
            CompoundTag::copy);
    public static final EntityDataSerializer<Vector3f> VECTOR3 = EntityDataSerializer.forValueType(
            StreamCodec.<RegistryFriendlyByteBuf, Vector3f>of((b, v) -> {
                b.writeFloat(v.x());
                b.writeFloat(v.y());
                b.writeFloat(v.z());
            }, b -> new Vector3f(b.readFloat(), b.readFloat(), b.readFloat())),
            Vector3f::new);
    public static final EntityDataSerializer<Quaternionf> QUATERNION = EntityDataSerializer.forValueType(
            StreamCodec.<RegistryFriendlyByteBuf, Quaternionf>of((b, v) -> {
                b.writeFloat(v.x());
                b.writeFloat(v.y());
                b.writeFloat(v.z());
                b.writeFloat(v.w());
            }, b -> new Quaternionf(b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat())),
            Quaternionf::new);
    public static final EntityDataSerializer<Pose> POSE = simple(FriendlyByteBuf::writeEnum, b -> b.readEnum(Pose.class));
    /** Items are only copied in this stand-in; they are not written to buffers. */
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = EntityDataSerializer.forValueType(
            StreamCodec.<RegistryFriendlyByteBuf, ItemStack>of(
                    (b, v) -> { throw new UnsupportedOperationException("ItemStack is not sent over buffers in this stand-in"); },
                    b -> { throw new UnsupportedOperationException("ItemStack is not sent over buffers in this stand-in"); }),
            ItemStack::copy);

    private EntityDataSerializers() {}

    private static <T> EntityDataSerializer<T> simple(java.util.function.BiConsumer<RegistryFriendlyByteBuf, T> writer,
                                                      java.util.function.Function<RegistryFriendlyByteBuf, T> reader) {
        return EntityDataSerializer.forValueType(StreamCodec.of(writer, reader));
    }
}
