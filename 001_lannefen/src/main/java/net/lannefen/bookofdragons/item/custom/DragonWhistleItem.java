/*
 * Binds a whistle to one of the player's dragons and summons that dragon when blown. There are two
 * ways to bind: using the whistle on a dragon the player owns, or sneak-using an unbound whistle,
 * which picks the first dragon DragonRegistryData lists as stored for the player. Sneak-using a
 * bound whistle unbinds it. A plain server-side use checks ownership against the loaded dragon or
 * the registry and requires an open-sky Overworld spot. It then plays the whistle, hands the
 * summons to WhistleStable and starts a cooldown. The binding lives in the stack's custom data,
 * and both interaction paths first clear any saved chunk position through forgetForcedChunk.
 */
package net.lannefen.bookofdragons.item.custom;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.bookofdragons.advancement.DragonMilestones;
import net.lannefen.bookofdragons.datagen.data.DragonRegistryData;
import net.lannefen.bookofdragons.datagen.data.DragonRegistryEntry;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.DragonNames;
import net.lannefen.bookofdragons.network.Strip;
import net.lannefen.bookofdragons.sound.ModSounds;
import net.lannefen.liberanimalium.compat.StackData;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.world.ChunkTickets;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.NotNull;

public class DragonWhistleItem extends Item {
    /**
     * Keys into the stack's custom data. The UUID is stored as its string form and the name as
     * given. The position and dimension keys are only read and then removed by forgetForcedChunk.
     */
    private static final String TAG_BOUND_DRAGON_UUID = "BoundDragonUUID";
    private static final String TAG_BOUND_DRAGON_NAME = "BoundDragonName";
    private static final String TAG_DRAGON_POS_X = "DragonPosX";
    private static final String TAG_DRAGON_POS_Y = "DragonPosY";
    private static final String TAG_DRAGON_POS_Z = "DragonPosZ";
    private static final String TAG_DRAGON_DIMENSION = "DragonDimension";

    /**
     * Use time in ticks, one second at 20 ticks per second. finishUsingItem returns the stack
     * unchanged when the time runs out, so holding the whistle only plays the TOOT_HORN animation
     * and consumes nothing.
     */
    private static final int USE_DURATION = 20;

    private static final ChunkTickets CHUNK_TICKETS = Services.chunkTickets(
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "dragon_whistle")
    );

    public DragonWhistleItem(Properties pProperties) {
        super(pProperties);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return USE_DURATION;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.TOOT_HORN;
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (!(target instanceof DragonBase dragon)) return InteractionResult.PASS;
        if (player.level().isClientSide()) return InteractionResult.SUCCESS;

        // Only the owner of a tamed dragon can bind. Every other case, including an untamed
        // dragon, falls through to the not_owner message.
        if (dragon.isTame() && dragon.isOwnedBy(player)) {
            ItemStack heldStack = player.getItemInHand(hand);

            // Any saved chunk position is cleared before the binding is inspected, even when
            // binding then fails.
            forgetForcedChunk(heldStack, player.level());

            UUID bound = getBoundDragonUUID(heldStack);

            // A whistle bound to another dragon must be unbound with sneak-use first. Using it
            // again on its own dragon just repeats the bound message without reaching the
            // milestone a second time.
            if (bound != null && !bound.equals(dragon.getUUID())) {
                say(player, "already_bound", ChatFormatting.YELLOW);
                return InteractionResult.FAIL;
            }

            if (bound == null) {
                setBoundDragon(heldStack, dragon.getUUID(), DragonNames.of(dragon));

                DragonMilestones.reach(player, "bound", dragon);
            }

            Strip.say(player, Component.translatable("item.bookofdragons.dragon_whistle.bound", dragon.getName())
                    .withStyle(ChatFormatting.GREEN));

            return InteractionResult.SUCCESS;
        }

        say(player, "not_owner", ChatFormatting.RED);
        
        return InteractionResult.FAIL;
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> use(@NotNull Level level, Player player, @NotNull InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        if (level.isClientSide()) {
            // The client starts the hold animation only for a plain use on a bound whistle. A
            // sneak-use or an unbound whistle still returns success.
            if (!player.isShiftKeyDown() && hasBoundDragon(stack)) player.startUsingItem(hand);

            return InteractionResultHolder.success(stack);
        }

        ServerPlayer server = (ServerPlayer) player;

        forgetForcedChunk(stack, level);

        DragonRegistryData registry = DragonRegistryData.get(server.getServer());
        
        if (player.isShiftKeyDown()) {
            if (hasBoundDragon(stack)) {
                clearBoundDragon(stack);

                say(player, "unbound", ChatFormatting.GOLD);

                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5F, 0.5F);
            } else {
                // With no binding, sneak-use always takes entry 0 of the player's stored list.
                // Unbinding and sneak-using again therefore selects the same dragon unless the
                // list has changed.
                List<DragonRegistryData.Stored> kept = registry.storedOf(player.getUUID());

                if (kept.isEmpty()) {
                    say(player, "none_stored", ChatFormatting.GRAY);
                } else {
                    DragonRegistryData.Stored next = kept.get(0);

                    setBoundDragon(stack, next.dragon(), next.name());

                    Strip.say(player, Component.translatable("item.bookofdragons.dragon_whistle.bound", DragonNames.shown(next.name()))
                            .withStyle(ChatFormatting.GREEN));
                }
            }

            return InteractionResultHolder.success(stack);
        }

        UUID id = getBoundDragonUUID(stack);

        if (id == null) {
            say(player, "tooltip.unbound", ChatFormatting.GRAY);

            return InteractionResultHolder.fail(stack);
        }

        DragonBase live = WhistleStable.find(server.getServer(), id);
        DragonRegistryEntry entry = registry.getDragon(id);

        // Ownership is settled in this order. A loaded dragon must be tame and owned by the
        // player. If it is not loaded but stored, it must appear in the player's stored list.
        // Otherwise the registry entry's owner must match, and an id with no registry entry at all
        // is accepted. For example, an id that is neither loaded nor in the registry gives mine =
        // true.
        boolean mine = live != null
                ? (live.isTame() && live.isOwnedBy(player))
                : registry.isStored(id)
                    ? registry.storedOf(player.getUUID()).stream().anyMatch(s -> s.dragon().equals(id))
                    : entry == null || player.getUUID().equals(entry.getOwnerUUID());

        if (!mine) {
            // A failed ownership check also removes the binding, so the next plain use reports the
            // whistle as unbound.
            clearBoundDragon(stack);

            say(player, "not_yours", ChatFormatting.RED);

            return InteractionResultHolder.fail(stack);
        }

        if (!isValidSummonLocation(level, player)) {
            say(player, "not_outside", ChatFormatting.RED);

            return InteractionResultHolder.fail(stack);
        }

        whistle(level, player);

        WhistleStable.Call call = WhistleStable.call(server, (ServerLevel) level, id);
        WhistleStable.tell(server, call, getBoundDragonName(stack));

        // 100 ticks is five seconds at 20 ticks per second. It is applied only after a call goes
        // out; the failed uses above add no cooldown.
        player.getCooldowns().addCooldown(this, 100);
        player.startUsingItem(hand);

        return InteractionResultHolder.consume(stack);
    }

    @Override
    public @NotNull ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        return stack;
    }

    private static void whistle(Level level, Player player) {
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.DRAGON_WHISTLE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private static void say(Player player, String key, ChatFormatting style) {
        Strip.say(player, Component.translatable("item.bookofdragons.dragon_whistle." + key).withStyle(style));
    }

    /**
     * Any dimension other than the Overworld fails before the sky test. Inside the Overworld, a
     * clear view of the sky from either the player's feet block or the block above it is enough.
     */
    private boolean isValidSummonLocation(Level level, Player player) {
        if (!level.dimension().equals(Level.OVERWORLD)) return false;

        BlockPos playerPos = player.blockPosition();

        return level.canSeeSky(playerPos) || level.canSeeSky(playerPos.above());
    }

    private boolean hasBoundDragon(ItemStack stack) {
        CompoundTag tag = StackData.read(stack);

        // Only checks that the key exists. A stack whose UUID string does not parse therefore
        // counts as bound here and in the tooltip, while getBoundDragonUUID returns null for it.
        return tag != null && tag.contains(TAG_BOUND_DRAGON_UUID);
    }

    @Nullable
    private UUID getBoundDragonUUID(ItemStack stack) {
        CompoundTag tag = StackData.read(stack);

        if (tag != null && tag.contains(TAG_BOUND_DRAGON_UUID)) {
            try {
                // A malformed UUID string yields null instead of an exception, so use() treats the
                // stack as unbound.
                return UUID.fromString(tag.getString(TAG_BOUND_DRAGON_UUID));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        return null;
    }

    @Nullable
    private String getBoundDragonName(ItemStack stack) {
        CompoundTag tag = StackData.read(stack);

        if (tag != null && tag.contains(TAG_BOUND_DRAGON_NAME)) return tag.getString(TAG_BOUND_DRAGON_NAME);

        return null;
    }

    private void setBoundDragon(ItemStack stack, UUID dragonUUID, String dragonName) {
        // Both keys are written in one edit, and binding a new dragon overwrites the previous
        // pair.
        StackData.edit(stack, tag -> {
            tag.putString(TAG_BOUND_DRAGON_UUID, dragonUUID.toString());
            tag.putString(TAG_BOUND_DRAGON_NAME, dragonName);
        });
    }

    private void clearBoundDragon(ItemStack stack) {
        StackData.editIfPresent(stack, tag -> {
            tag.remove(TAG_BOUND_DRAGON_UUID);
            tag.remove(TAG_BOUND_DRAGON_NAME);
        });
    }

    private void forgetForcedChunk(ItemStack stack, Level level) {
        if (level.isClientSide()) return;

        CompoundTag tag = StackData.read(stack);
        
        // The dimension key gates the whole step; without it, no position is read and nothing is
        // removed.
        if (tag == null || !tag.contains(TAG_DRAGON_DIMENSION)) return;

        BlockPos savedPos = new BlockPos(
                tag.getInt(TAG_DRAGON_POS_X),
                tag.getInt(TAG_DRAGON_POS_Y),
                tag.getInt(TAG_DRAGON_POS_Z)
        );

        ResourceKey<Level> dimensionKey = ResourceKey.create(
                Registries.DIMENSION,
                ResourceLocation.parse(tag.getString(TAG_DRAGON_DIMENSION))
        );

        // If the saved dimension is not loaded on this server, no ticket call is made. The
        // position keys are still removed below, so a saved position is acted on at most once.
        ServerLevel targetLevel = ((ServerLevel) level).getServer().getLevel(dimensionKey);

        if (targetLevel != null) {
            // ChunkPos divides block coordinates by 16, rounding down. A saved X of 100 and Z of
            // -5 gives chunk (6, -1).
            ChunkPos chunkPos = new ChunkPos(savedPos);
            CHUNK_TICKETS.force(targetLevel, savedPos, chunkPos.x, chunkPos.z, false, true);
        }

        StackData.edit(stack, kept -> {
            kept.remove(TAG_DRAGON_POS_X);
            kept.remove(TAG_DRAGON_POS_Y);
            kept.remove(TAG_DRAGON_POS_Z);
            kept.remove(TAG_DRAGON_DIMENSION);
        });
    }
    
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag isAdvanced) {
        // A bound stack shows the dragon's name only when the name key exists, and always shows
        // the unbind hint. An unbound stack gets a single gray line. The default lines are added
        // after these custom ones.
        if (hasBoundDragon(stack)) {
            String dragonName = getBoundDragonName(stack);

            if (dragonName != null) {
                tooltipComponents.add(Component.translatable("item.bookofdragons.dragon_whistle.tooltip.bound", DragonNames.shown(dragonName))
                        .withStyle(ChatFormatting.GREEN));
            }

            tooltipComponents.add(Component.translatable("item.bookofdragons.dragon_whistle.tooltip.shift_unbind")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        } else {
            tooltipComponents.add(Component.translatable("item.bookofdragons.dragon_whistle.tooltip.unbound")
                    .withStyle(ChatFormatting.GRAY));
        }
        
        super.appendHoverText(stack, context, tooltipComponents, isAdvanced);
    }
}
