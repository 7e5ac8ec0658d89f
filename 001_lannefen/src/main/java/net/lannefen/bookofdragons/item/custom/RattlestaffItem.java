/*
 * Implements a staff item that commands the holder's tamed dragons through a hold-and-release use.
 * use() starts an open-ended use on the main hand, and releaseUsing on the server turns the held
 * time into a click or a hold. A sneaking release edits the stack's list of bound dragons;
 * otherwise the dragons to command are gathered and a ray cast picks an entity, a block spot or
 * nothing, which leads to attack or stand-down, move, rest or roost assignment, or follow or stay.
 * The bound list is kept as UUID strings on the stack and read back on each use, and an empty list
 * lets every owned dragon in range obey. The nested Hand class poses the arm on the client while
 * the rattle animation started in use() runs.
 */
package net.lannefen.bookofdragons.item.custom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.lannefen.bookofdragons.advancement.DragonMilestones;
import net.lannefen.bookofdragons.client.event.ClientForgeEvents;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.network.Strip;
import net.lannefen.bookofdragons.sound.ModSounds;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.CommandComponent;
import net.lannefen.liberanimalium.chassis.component.command.Modifier;
import net.lannefen.liberanimalium.chassis.component.command.Stance;
import net.lannefen.liberanimalium.compat.StackData;
import net.lannefen.liberanimalium.platform.client.ArmPoses;
import net.lannefen.liberanimalium.platform.client.HandPose;
import net.lannefen.liberanimalium.roost.RoostBlockEntity;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class RattlestaffItem extends Item {
    /**
     * Stack data key for the list of bound dragon UUIDs written as strings; getBoundDragons reads
     * it and setBoundDragons replaces it.
     */
    private static final String TAG_BOUND_DRAGONS = "BoundDragons";
    /**
     * Ticks held before a release counts as a hold instead of a click; with the 72000-tick use
     * duration, a release with timeLeft 71990 or less is a hold.
     */
    private static final int HOLD_THRESHOLD_TICKS = 10;
    /**
     * Farthest a block hit may be and still become a destination; block hits between 16 and 32
     * blocks fall through to the nothing-targeted command.
     */
    private static final double MAX_BLOCK_RANGE = 16.0;
    private static final double MAX_ENTITY_RANGE = 32.0;
    /**
     * Distance the command search box reaches beyond the player's block on every side, so the box
     * is 97 blocks across.
     */
    private static final double COMMAND_RANGE = 48.0;
    /**
     * Length of the targeting ray and of the binding pick; it also caps the entity search when the
     * ray meets no block.
     */
    private static final double BIND_RANGE = 32.0;

    public RattlestaffItem(Properties properties) {
        super(properties);
    }

    public static final class Hand implements HandPose {
        /**
         * Copies the three rotations from the animation data onto whichever arm holds the staff;
         * when no data exists for the entity, the arm keeps its current rotation.
         */
        private static final HumanoidModel.ArmPose RATTLE_POSE = ArmPoses.custom("RATTLE_STAFF", false, (model, entity, arm) -> {
            float[] animData = ClientForgeEvents.getAnimationData(entity.getUUID());
            if (animData != null) {
                if (arm == HumanoidArm.RIGHT) {
                    model.rightArm.xRot = animData[0];
                    model.rightArm.yRot = animData[1];
                    model.rightArm.zRot = animData[2];
                } else {
                    model.leftArm.xRot = animData[0];
                    model.leftArm.yRot = animData[1];
                    model.leftArm.zRot = animData[2];
                }
            }
        });

        @Override
        public HumanoidModel.ArmPose getArmPose(LivingEntity entityLiving, InteractionHand hand, ItemStack itemStack) {
            // The custom pose applies only while the animation for this entity's UUID is active;
            // any other time the arm gets the EMPTY pose.
            if (ClientForgeEvents.isAnimationActive(entityLiving.getUUID())) {
                return RATTLE_POSE;
            }
            return HumanoidModel.ArmPose.EMPTY;
        }

        @Override
        public boolean applyHandTransform(PoseStack poseStack, LocalPlayer player, HumanoidArm arm, ItemStack itemInHand, float partialTick, float equipProcess, float swingProcess) {
            if (ClientForgeEvents.isAnimationActive(player.getUUID())) {
                // animTime counts up from 0 as the remaining ticks fall, measured against a
                // 20-tick run; for example, 15 ticks left and partialTick 0.5 give 5.5.
                int ticksRemaining = ClientForgeEvents.getAnimationTicks(player.getUUID());
                float animTime = (20 - ticksRemaining) + partialTick;
                // The sine turns the time into a shake between -3 and +3 degrees around the
                // negative Z axis, cycling about once every two ticks.
                float shake = (float) Math.sin(animTime * 3.0f) * 3.0f;
                poseStack.mulPose(Axis.ZN.rotationDegrees(shake));
            }
            return false;
        }
    }

    public int getUseDuration(ItemStack stack) {
        // Large enough that a hold never runs out in practice; releaseUsing subtracts timeLeft
        // from this value to get the ticks actually held.
        return 72000;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // Delegates so that both signatures report the same duration.
        return getUseDuration(stack);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack itemStack = player.getItemInHand(hand);
        // Only the main hand starts a charge; an off-hand staff passes so the main-hand item is
        // left to act.
        if (hand == InteractionHand.OFF_HAND) {
            return InteractionResultHolder.pass(itemStack);
        }
        if (level.isClientSide) {
            // On the client the animation is started under the player's UUID, which is the key
            // Hand uses to look up pose and shake.
            ClientForgeEvents.startRattlestaffAnimation(player.getUUID());
        }
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(itemStack);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // Only a player's release on the server acts; the client release and non-player users
        // return at once.
        if (!(entity instanceof Player player) || level.isClientSide) return;
        // Ticks held; for example, a release with timeLeft 71995 means 5 ticks, which is a click.
        int useDuration = getUseDuration(stack) - timeLeft;
        boolean isHoldCommand = useDuration >= HOLD_THRESHOLD_TICKS;
        // Sneaking turns the release into binding management, which skips the command sound and
        // the cooldown below.
        if (player.isShiftKeyDown()) {
            handleBindingRelease(player, stack, level, isHoldCommand);
            return;
        }
        List<DragonBase> dragonsToCommand = getDragonsToCommand(player, stack, level);
        // Nothing to command: with no bindings no owned dragon is in range, otherwise only the
        // bound ones are missing from range.
        if (dragonsToCommand.isEmpty()) {
            List<UUID> boundDragons = getBoundDragons(stack);
            if (boundDragons.isEmpty()) {
                Strip.say(player, Component.translatable("item.bookofdragons.rattlestaff.no_dragons_near"));
            } else {
                Strip.say(player, Component.translatable("item.bookofdragons.rattlestaff.no_bound_dragons_near"));
            }
            return;
        }
        TargetResult target = getTarget(player);
        if (target.entity != null) {
            // Attack the targeted entity on a hold, stand down toward it on a click.
            executeEntityCommand(player, dragonsToCommand, target.entity, isHoldCommand, level);
        } else if (target.blockPos != null) {
            // A held cast onto a roost assigns the dragons to it.
            BlockPos hit = BlockPos.containing(target.blockPos).below();

            // target.blockPos is the bottom centre of the space above the hit block, so
            // containing(...).below() gets the hit block back; only a hold onto a roost block
            // entity assigns the dragons to it.
            if (isHoldCommand && level.getBlockEntity(hit) instanceof RoostBlockEntity roost) {
                assignRoost(player, dragonsToCommand, roost);
            } else {
                // Otherwise the block is a destination; a hold makes them rest there.
                executeMoveTo(player, dragonsToCommand, target.blockPos, isHoldCommand, level);
            }
        } else {
            // Nothing targeted: a click makes the dragons follow, a hold makes them stay.
            executeDirectCommand(player, dragonsToCommand, isHoldCommand, level);
        }
        // Sound and a 20-tick cooldown follow every command branch, at a lower pitch for a hold,
        // but not the early returns for sneaking or for no dragons.
        level.playSound(null, player.getX(), player.getY(), player.getZ(), (ModSounds.RATTLESTAFF_USE.get()), SoundSource.PLAYERS, 0.5F, isHoldCommand ? 0.7F : 1.0F);
        player.getCooldowns().addCooldown(this, 20);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // A sneaking right-click on a dragon with the main-hand staff toggles its binding on the
        // server and reports SUCCESS on both sides; any other case passes.
        if (hand == InteractionHand.OFF_HAND) {
            return InteractionResult.PASS;
        }
        if (target instanceof DragonBase dragon) {
            if (player.isShiftKeyDown()) {
                if (!player.level().isClientSide) {
                    ItemStack heldStack = player.getItemInHand(hand);
                    handleDragonBinding(player, dragon, heldStack, player.level());
                }
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        }
        return InteractionResult.PASS;
    }

    /**
     * Outcome of the targeting ray: getTarget sets at most one field, and both null means nothing
     * usable was targeted.
     */
    private static class TargetResult {
        @Nullable final LivingEntity entity;
        @Nullable final Vec3 blockPos;

        TargetResult(@Nullable LivingEntity entity, @Nullable Vec3 blockPos) {
            this.entity = entity;
            this.blockPos = blockPos;
        }
    }

    private TargetResult getTarget(Player player) {
        Vec3 eyePos = player.getEyePosition();
        Vec3 lookVec = player.getViewVector(1.0f);
        // Traces block outlines, ignoring fluids, from the eyes out to BIND_RANGE along the look
        // direction.
        BlockHitResult blockHit = player.level().clip(new ClipContext(eyePos, eyePos.add(lookVec.scale(BIND_RANGE)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // Distance to the first block hit, or the full range on a miss; passing it to the entity
        // search stops entities behind that block from being picked.
        double wall = blockHit.getType() == HitResult.Type.BLOCK
                ? eyePos.distanceTo(blockHit.getLocation()) : BIND_RANGE;
        Optional<LivingEntity> entityHit = getTargetedEntity(player, wall);
        if (entityHit.isPresent()) {
            LivingEntity entity = entityHit.get();
            // Looking at one of the player's own tame dragons counts as targeting nothing, so the
            // release becomes follow or stay instead of an order aimed at that dragon.
            if (entity instanceof DragonBase dragon && dragon.isTame() && dragon.isOwnedBy(player)) {
                return new TargetResult(null, null);
            }
            return new TargetResult(entity, null);
        }
        // The block counts as a destination only when the entity search found nothing and the hit
        // lies within MAX_BLOCK_RANGE.
        if (blockHit.getType() == HitResult.Type.BLOCK && wall <= MAX_BLOCK_RANGE) {
            BlockPos hitPos = blockHit.getBlockPos();
            // The destination is the bottom centre of the block above the hit block, that is,
            // standing on top of it.
            return new TargetResult(null, Vec3.atBottomCenterOf(hitPos.above()));
        }
        return new TargetResult(null, null);
    }

    /**
     * Sweeps the player's box along the look vector, grown by one block, then clips each living
     * candidate's box, grown by its pick radius, against the eye-to-end segment and keeps the
     * nearest hit.
     */
    private Optional<LivingEntity> getTargetedEntity(Player player, double range) {
        Vec3 eyePos = player.getEyePosition();
        Vec3 lookVec = player.getViewVector(1.0f);
        Vec3 endPos = eyePos.add(lookVec.scale(range));
        AABB searchBox = player.getBoundingBox().expandTowards(lookVec.scale(range)).inflate(1.0);
        // The LivingEntity check here is what makes the cast to LivingEntity below always succeed.
        Predicate<Entity> filter = e -> e instanceof LivingEntity && e != player && !e.isSpectator();
        LivingEntity closest = null;
        // Starting at range means only hits strictly nearer than the range end can win, and ties
        // keep the candidate found first.
        double closestDist = range;
        for (Entity entity : player.level().getEntities(player, searchBox, filter)) {
            AABB entityBox = entity.getBoundingBox().inflate(entity.getPickRadius());
            Optional<Vec3> intersection = entityBox.clip(eyePos, endPos);
            if (intersection.isPresent()) {
                double dist = eyePos.distanceTo(intersection.get());
                if (dist < closestDist) {
                    closest = (LivingEntity) entity;
                    closestDist = dist;
                }
            }
        }
        return Optional.ofNullable(closest);
    }

    private Optional<DragonBase> getTargetedDragonForBinding(Player player) {
        // The binding pick uses the full BIND_RANGE with no block ray, so blocks between the
        // player and a dragon do not limit it.
        Optional<LivingEntity> entity = getTargetedEntity(player, BIND_RANGE);
        if (entity.isPresent() && entity.get() instanceof DragonBase dragon) {
            return Optional.of(dragon);
        }
        return Optional.empty();
    }

    private void executeEntityCommand(Player player, List<DragonBase> dragons, LivingEntity targetEntity, boolean attack, Level level) {
        int count = 0;
        for (DragonBase dragon : dragons) {
            // The target itself is skipped when it is one of the commanded dragons, and count then
            // excludes it.
            if (dragon == targetEntity) continue;
            // The last argument is true for a click (stand down) and false for a hold (attack).
            dragon.urge(player, targetEntity, !attack);
            count++;
        }
        if (level instanceof ServerLevel serverLevel) {
            // Particles appear at the target's moodPoint when it is a FaunaBase, otherwise at the
            // top centre of its bounding box.
            Vec3 at = targetEntity instanceof FaunaBase animal
                    ? animal.moodPoint()
                    : new Vec3(targetEntity.getX(), targetEntity.getY() + targetEntity.getBbHeight(), targetEntity.getZ());
            if (attack) {
                serverLevel.sendParticles(ParticleTypes.ANGRY_VILLAGER, at.x, at.y, at.z, 5, 0.3, 0.3, 0.3, 0.02);
            } else {
                serverLevel.sendParticles(ParticleTypes.HEART, at.x, at.y, at.z, 3, 0.3, 0.3, 0.3, 0.02);
            }
        }
        String messageKey = attack ? "rattlestaff.attack" : "rattlestaff.stand_down";
        // The message carries the number of dragons urged and the target's name, red for attack
        // and green for stand-down.
        Strip.say(player, Component.translatable("item.bookofdragons." + messageKey, count, targetEntity.getName()).withStyle(attack ? ChatFormatting.RED : ChatFormatting.GREEN));
    }

    /**
     * The cast ray landed on the ground: order the flock there, spreading them
     * in a spiral around the target. A click guards the spot; a hold rests there.
     */
    private void executeMoveTo(Player player, List<DragonBase> dragons, Vec3 targetPos, boolean sitAfterArrival, Level level) {
        Modifier modifier = sitAfterArrival ? Modifier.REST : Modifier.GUARD;
        // Spacing between spiral spots: at least 1, widened to the widest dragon plus 0.5; for
        // example, widths 1.2 and 3.0 give 3.5.
        double room = 1.0;

        for (DragonBase d : dragons) {
            room = Math.max(room, d.getBbWidth() + 0.5);
        }

        int obeyed = 0;
        // Each dragon's list index picks its spot, so the first dragon takes the mark itself and
        // the rest spiral outward.
        for (int i = 0; i < dragons.size(); i++) {
            Vec3 post = spotAround(level, targetPos, i, room);

            // Every dragon is told to STAY at its own post, with REST or GUARD deciding what it
            // does there; refusals are counted for the reply.
            if (order(dragons.get(i), Stance.STAY, modifier, post)) obeyed++;
        }

        if (level instanceof ServerLevel serverLevel) {
            // Marker particles rise from half a block above the target spot.
            serverLevel.sendParticles(ParticleTypes.END_ROD, targetPos.x, targetPos.y + 0.5, targetPos.z, 10, 0.3, 0.5, 0.3, 0.02);
        }

        String commandType = sitAfterArrival ? "rattlestaff.move_and_sit" : "rattlestaff.move_to";

        tell(player, Component.translatable("item.bookofdragons." + commandType, obeyed)
                .withStyle(sitAfterArrival ? ChatFormatting.GOLD : ChatFormatting.GREEN), dragons.size() - obeyed);
    }

    /**
     * The cast ray landed on nothing near: stay or follow.
     */
    private void executeDirectCommand(Player player, List<DragonBase> dragons, boolean sitCommand, Level level) {
        // No post is passed here, and each stance brings its own default modifier.
        Stance stance = sitCommand ? Stance.STAY : Stance.FOLLOW;
        int obeyed = 0;

        for (DragonBase dragon : dragons) {
            if (order(dragon, stance, stance.defaultModifier(), null)) obeyed++;
        }

        String messageKey = sitCommand ? "command.bookofdragons.sitting" : "command.bookofdragons.following";

        tell(player, Component.translatable("item.bookofdragons.rattlestaff.command_all", obeyed, Component.translatable(messageKey))
                .withStyle(sitCommand ? ChatFormatting.GOLD : ChatFormatting.GREEN), dragons.size() - obeyed);
    }

    /**
     * Hand the order to a dragon's CommandComponent. Returns whether the
     * component took it; a dragon without one counts as refusing.
     */
    private static boolean order(DragonBase dragon, Stance stance, Modifier modifier, @Nullable Vec3 post) {
        // A missing CommandComponent makes the short-circuit return false without calling
        // orderFromStaff.
        CommandComponent cc = dragon.componentRegistry.get(CommandComponent.class);
        return cc != null && cc.orderFromStaff(stance, modifier, post, null);
    }

    /**
     * Assign every dragon to the roost; an assignment counts as taken when
     * the roost returns no refusal.
     */
    private void assignRoost(Player player, List<DragonBase> dragons, RoostBlockEntity roost) {
        int taken = 0;

        for (DragonBase dragon : dragons) {
            // A null result from assign is treated as success; any other value counts toward the
            // refusals.
            if (roost.assign(dragon) == null) taken++;
        }

        if (player.level() instanceof ServerLevel serverLevel) {
            BlockPos at = roost.getBlockPos();
            // Particles appear one block above the centre of the roost block.
            serverLevel.sendParticles(ParticleTypes.HAPPY_VILLAGER, at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5, 10, 0.4, 0.4, 0.4, 0.02);
        }

        tell(player, Component.translatable("item.bookofdragons.rattlestaff.roost", taken)
                .withStyle(ChatFormatting.GREEN), dragons.size() - taken);
    }

    /** Send the answer, appending how many dragons refused the order. */
    private static void tell(Player player, MutableComponent answer, int refused) {
        // The refusal note is appended only for a positive count, so a reply where all obeyed
        // carries no red suffix.
        if (refused > 0) {
            answer = answer.append(" ").append(Component.translatable("item.bookofdragons.rattlestaff.refused", refused)
                    .withStyle(ChatFormatting.RED));
        }

        Strip.say(player, answer);
    }

    /** Where the i-th of the flock goes: the mark itself, then an outward spiral;
     *  falls back to the mark when no standable spot is found nearby. */
    private static Vec3 spotAround(Level level, Vec3 place, int i, double room) {
        // Index 0 always takes the mark itself.
        if (i == 0) return place;

        // About 137.5 degrees in radians; with the radius growing as the square root of i, spots
        // pack evenly. For example, i=4 and room 2 give radius 4 at angle 9.6 radians.
        double angle = i * 2.399963; // the golden angle
        double radius = room * Math.sqrt(i);
        BlockPos spot = BlockPos.containing(place.x + Math.cos(angle) * radius, place.y, place.z + Math.sin(angle) * radius);

        // Tries the spiral column at the same height, then one up, one down, two up, two down; a
        // spot must have an empty collision shape above a block with a collision shape.
        for (int dy : new int[] {0, 1, -1, 2, -2}) {
            BlockPos at = spot.above(dy);

            if (level.getBlockState(at).getCollisionShape(level, at).isEmpty()
                    && !level.getBlockState(at.below()).getCollisionShape(level, at.below()).isEmpty()) {
                return Vec3.atBottomCenterOf(at);
            }
        }

        // With no standable spot, the dragon is sent to the mark, so several may share it.
        return place;
    }

    private void handleDragonBinding(Player player, DragonBase dragon, ItemStack stack, Level level) {
        // Only the player's own tame dragons can be bound or unbound; others get a not_owner
        // message.
        if (!dragon.isTame() || !dragon.isOwnedBy(player)) {
            Strip.say(player, Component.translatable("item.bookofdragons.rattlestaff.not_owner"));
            return;
        }
        UUID dragonUUID = dragon.getUUID();
        List<UUID> boundDragons = getBoundDragons(stack);
        // Binding toggles: a bound UUID is removed and an unbound one added, and the whole list is
        // written back either way; the unbind sound is lower pitched.
        if (boundDragons.contains(dragonUUID)) {
            boundDragons.remove(dragonUUID);
            setBoundDragons(stack, boundDragons);
            Strip.say(player, Component.translatable("item.bookofdragons.rattlestaff.unbound", dragon.getName()).withStyle(ChatFormatting.RED));
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5F, 0.5F);
        } else {
            boundDragons.add(dragonUUID);
            setBoundDragons(stack, boundDragons);
            // The milestone is reached only when binding, not when unbinding.
            DragonMilestones.reach(player, "bound", dragon);
            Strip.say(player, Component.translatable("item.bookofdragons.rattlestaff.bound", dragon.getName()).withStyle(ChatFormatting.GREEN));
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5F, 1.2F);
        }
    }

    private void handleBindingRelease(Player player, ItemStack stack, Level level, boolean wasHeld) {
        // A dragon in the pick toggles its binding whether the release was a click or a hold; only
        // with no dragon picked does the hold flag matter.
        Optional<DragonBase> targetedDragon = getTargetedDragonForBinding(player);
        if (targetedDragon.isPresent()) {
            handleDragonBinding(player, targetedDragon.get(), stack, level);
            return;
        }
        List<UUID> boundDragons = getBoundDragons(stack);
        // With no dragon picked, a hold clears every binding and reports how many were cleared,
        // while a click only reports the count.
        if (wasHeld) {
            if (boundDragons.isEmpty()) {
                Strip.say(player, Component.translatable("item.bookofdragons.rattlestaff.no_bindings").withStyle(ChatFormatting.GRAY));
            } else {
                int count = boundDragons.size();
                boundDragons.clear();
                setBoundDragons(stack, boundDragons);
                Strip.say(player, Component.translatable("item.bookofdragons.rattlestaff.all_unbound", count).withStyle(ChatFormatting.RED));
                level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5F, 0.3F);
            }
        } else {
            if (boundDragons.isEmpty()) {
                Strip.say(player, Component.translatable("item.bookofdragons.rattlestaff.no_bindings").withStyle(ChatFormatting.GRAY));
            } else {
                Strip.say(player, Component.translatable("item.bookofdragons.rattlestaff.bindings_count", boundDragons.size()).withStyle(ChatFormatting.GOLD));
            }
        }
    }

    private List<DragonBase> getDragonsToCommand(Player player, ItemStack stack, Level level) {
        List<UUID> boundDragons = getBoundDragons(stack);
        AABB area = new AABB(player.blockPosition()).inflate(COMMAND_RANGE);
        // Only tame dragons owned by the player inside the box are gathered, so bound dragons
        // outside range are never commanded.
        List<DragonBase> nearbyDragons = level.getEntitiesOfClass(DragonBase.class, area, d -> d.isTame() && d.isOwnedBy(player));
        // With no bindings, every owned dragon nearby obeys; otherwise the nearby list is narrowed
        // to bound UUIDs.
        if (boundDragons.isEmpty()) {
            return nearbyDragons;
        }
        return nearbyDragons.stream().filter(d -> boundDragons.contains(d.getUUID())).toList();
    }

    private List<UUID> getBoundDragons(ItemStack stack) {
        List<UUID> result = new ArrayList<>();
        CompoundTag tag = StackData.read(stack);
        // A stack with no data or no list under the key yields an empty list, which elsewhere
        // means all dragons are commanded.
        if (tag != null && tag.contains(TAG_BOUND_DRAGONS, Tag.TAG_LIST)) {
            ListTag list = tag.getList(TAG_BOUND_DRAGONS, Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) {
                try {
                    // Strings that do not parse as UUIDs are skipped, so a bad entry shrinks the
                    // list without failing the read.
                    result.add(UUID.fromString(list.getString(i)));
                } catch (IllegalArgumentException ignored) {}
            }
        }
        return result;
    }

    private void setBoundDragons(ItemStack stack, List<UUID> dragons) {
        // Writes a fresh list each time, replacing whatever was stored, so callers pass the full
        // new list.
        StackData.edit(stack, tag -> {
            ListTag list = new ListTag();
            for (UUID uuid : dragons) {
                list.add(StringTag.valueOf(uuid.toString()));
            }
            tag.put(TAG_BOUND_DRAGONS, list);
        });
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag isAdvanced) {
        Level level = context.level();
        List<UUID> boundDragons = getBoundDragons(stack);
        // With no bindings the tooltip says the staff commands all dragons; otherwise it gives the
        // bound count.
        if (boundDragons.isEmpty()) {
            tooltipComponents.add(Component.translatable("item.bookofdragons.rattlestaff.tooltip.all_dragons").withStyle(ChatFormatting.GRAY));
        } else {
            tooltipComponents.add(Component.translatable("item.bookofdragons.rattlestaff.tooltip.bound_count", boundDragons.size()).withStyle(ChatFormatting.GOLD));
            // Names are listed only for advanced tooltips or while Shift is held; otherwise a hint
            // to hold Shift is shown.
            if (isAdvanced.isAdvanced() || Screen.hasShiftDown()) {
                if (level != null) {
                    for (UUID uuid : boundDragons) {
                        Entity entity = null;
                        // Names are looked up only in a client level, by scanning its rendered
                        // entities for a matching UUID; elsewhere the entity stays null.
                        if (level.isClientSide) {
                            ClientLevel clientLevel = (ClientLevel) level;
                            for (Entity e : clientLevel.entitiesForRendering()) {
                                if (e.getUUID().equals(uuid)) {
                                    entity = e;
                                    break;
                                }
                            }
                        }
                        if (entity != null) {
                            tooltipComponents.add(Component.literal("  • ").append(entity.getName()).withStyle(ChatFormatting.YELLOW));
                        } else {
                            // Dragons not found show the first 8 characters of the UUID string
                            // followed by an ellipsis.
                            String shortUUID = uuid.toString().substring(0, 8) + "...";
                            tooltipComponents.add(Component.literal("  • ").append(Component.translatable("item.bookofdragons.rattlestaff.tooltip.unloaded", shortUUID)).withStyle(ChatFormatting.DARK_GRAY));
                        }
                    }
                }
            } else {
                tooltipComponents.add(Component.translatable("item.bookofdragons.rattlestaff.tooltip.hold_shift").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            }
        }
        // The three usage lines are added for every stack, bound or not, before the superclass's
        // own lines.
        tooltipComponents.add(Component.translatable("item.bookofdragons.rattlestaff.tooltip.usage_click").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        tooltipComponents.add(Component.translatable("item.bookofdragons.rattlestaff.tooltip.usage_hold").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        tooltipComponents.add(Component.translatable("item.bookofdragons.rattlestaff.tooltip.shift_bind").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        super.appendHoverText(stack, context, tooltipComponents, isAdvanced);
    }
}
