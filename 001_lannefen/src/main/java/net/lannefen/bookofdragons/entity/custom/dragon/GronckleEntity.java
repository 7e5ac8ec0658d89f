/*
 * A tamed dragon that turns hand-fed blocks into dropped Gronckle Iron. Each server-side feeding
 * of a recipe item increments a per-item counter in GronckleIronRecipe and sends a progress
 * message. Once every count is met, a countdown starts and is run down in tick, with smoke puffs
 * along the way. At zero it drops the iron and resets the recipe. The recipe counts and the
 * countdown are both written to and read from the entity's NBT.
 */
package net.lannefen.bookofdragons.entity.custom.dragon;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.bookofdragons.item.ModItems;
import net.lannefen.bookofdragons.network.Strip;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class GronckleEntity extends DragonBase {
    /**
     * Feeding progress for this dragon only; created in the constructor and recreated on load if
     * it is missing.
     */
    private GronckleIronRecipe ironRecipe;
    /**
     * Counts down from GronckleIronRecipe.IRON_CREATION_COOLDOWN_TICKS (6000 by default) to 0,
     * then goes back to -1.
     */
    private int ironCreationTimer = -1; // -1 = not started, >= 0 = countdown

    public GronckleEntity(EntityType<? extends TamableAnimal> pEntityType, Level pLevel) {
        super(pEntityType, pLevel);
        this.ironRecipe = new GronckleIronRecipe();
    }

    public static AttributeSupplier.Builder setAttributes() {
        return DragonBase.createFaunaAttributes();
    }

    @Override
    protected FaunaProfile buildProfile() {
        return dragonProfile().build();
    }

    @Override
    protected void registerSpeciesComponents(net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry caps) {
        registerJawsAndBreath(caps);
    }

    // ==================== ITEM FEEDING SYSTEM ====================

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack itemStack = player.getItemInHand(hand);

        // Only a tamed dragon on the server takes recipe items; any other item, and any
        // client-side call, falls through to the base interaction.
        if (!level().isClientSide() && isTame() && ironRecipe.isRecipeItem(itemStack)) {
            // Returns false when this item's count has already reached its requirement, in which
            // case the stack is left alone.
            boolean consumed = ironRecipe.feedItem(itemStack);

            if (consumed) {
                // Captured before shrinking, since the last item leaves an empty stack
                Item fedItem = itemStack.getItem();
                Component fedName = itemStack.getDisplayName();
                itemStack.shrink(1);
                playSound(SoundEvents.GENERIC_EAT, 1.0f, 1.0f);
                if (level() instanceof ServerLevel serverLevel) {
                    Vec3 mood = this.moodPoint();
                    serverLevel.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                            mood.x, mood.y, mood.z,
                            5, this.moodSpread(), this.moodSpread(), this.moodSpread(), 0.1);
                }

                // The progress shown is the count after this feeding; for example, the third
                // sandstone block reports 3 of 4.
                Strip.say(player, Component.translatable("gronckle.recipe.fed",
                                fedName,
                                ironRecipe.getProgress(fedItem),
                                ironRecipe.getRequired(fedItem)
                        ));

                // The countdown starts only if none is running, on the feeding that fills the last
                // requirement.
                if (ironRecipe.isRecipeComplete() && ironCreationTimer == -1) {
                    ironCreationTimer = GronckleIronRecipe.IRON_CREATION_COOLDOWN_TICKS;
                    Strip.say(player, Component.translatable("gronckle.recipe.complete.timer"));
                }

                return InteractionResult.SUCCESS;
            } else {
                Strip.say(player, Component.translatable("gronckle.recipe.enough", itemStack.getDisplayName()));
                // Reached when the item is a recipe item but its required count is already met.
                return InteractionResult.FAIL;
            }
        }

        return super.mobInteract(player, hand);
    }

    @Override
    public void tick() {
        super.tick();

        if (!level().isClientSide() && ironCreationTimer >= 0) {
            // Decrementing before the checks means that a start of 6000 yields smoke at 5900, 5800
            // and so on down to 0, which is 60 puffs, then creation on the tick that reaches 0.
            ironCreationTimer--;

            if (ironCreationTimer % 100 == 0 && level() instanceof ServerLevel serverLevel) {
                Vec3 mood = this.moodPoint();
                serverLevel.sendParticles(ParticleTypes.SMOKE,
                        mood.x, mood.y, mood.z,
                        3, this.moodSpread(), this.moodSpread(), this.moodSpread(), 0.02);
            }

            if (ironCreationTimer == 0) {
                createGronckleIron();
                // Going back to -1 stops the countdown; the recipe reset in createGronckleIron
                // lets feeding begin a new cycle.
                ironCreationTimer = -1;
            }
        }
    }

    private void createGronckleIron() {
        if (!level().isClientSide()) {
            // MIN_OUTPUT + nextInt(MAX - MIN + 1) yields 2, 3 or 4 with the defaults; MAX_OUTPUT
            // must be at least MIN_OUTPUT, or nextInt receives a bound of zero or less and throws.
            int outputAmount = GronckleIronRecipe.MIN_OUTPUT +
                    random.nextInt(GronckleIronRecipe.MAX_OUTPUT - GronckleIronRecipe.MIN_OUTPUT + 1);

            for (int i = 0; i < outputAmount; i++) {
                // Each ingot is its own item entity, spawned half a block up with a random
                // sideways speed within ±0.15 and an upward speed of 0.2, so the drops scatter.
                ItemStack ironStack = new ItemStack(ModItems.GRONCKLE_IRON.get(), 1);
                net.minecraft.world.entity.item.ItemEntity itemEntity =
                        new net.minecraft.world.entity.item.ItemEntity(
                                level(), getX(), getY() + 0.5, getZ(), ironStack
                        );

                itemEntity.setDeltaMovement(
                        (random.nextDouble() - 0.5) * 0.3,
                        0.2,
                        (random.nextDouble() - 0.5) * 0.3
                );

                level().addFreshEntity(itemEntity);
            }

            ironRecipe.reset();

            playSound(SoundEvents.PLAYER_BURP, 1.5f, 0.3f);
            playSound(SoundEvents.LAVA_POP, 2.0f, 1.2f);

            if (level() instanceof ServerLevel serverLevel) {
                serverLevel.sendParticles(ParticleTypes.LAVA,
                        getX(), getY() + 0.5, getZ(),
                        15, 0.5, 0.3, 0.5, 0.1);
                serverLevel.sendParticles(ParticleTypes.FLAME,
                        getX(), getY() + 0.5, getZ(),
                        10, 0.5, 0.3, 0.5, 0.1);
            }

            // 256 is the squared distance for 16 blocks, so only players within 16 blocks get the
            // result message.
            level().players().stream()
                    .filter(p -> p.distanceToSqr(this) < 256)
                    .forEach(p -> Strip.say(p, Component.translatable("gronckle.timer.complete", outputAmount)));
        }
    }

    // ==================== NBT SAVE/LOAD ====================

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);

        if (ironRecipe != null) {
            ironRecipe.saveToNBT(tag);
        }
        // The timer is always written, even at -1, so a reload keeps an idle dragon idle.
        tag.putInt("IronCreationTimer", ironCreationTimer);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);

        if (ironRecipe == null) {
            ironRecipe = new GronckleIronRecipe();
        }
        ironRecipe.loadFromNBT(tag);
        // A tag without this key reads as 0; the next tick then decrements it to -1 without
        // creating iron, since the zero check comes after the decrement.
        ironCreationTimer = tag.getInt("IronCreationTimer");
    }

    @Override
    public DragonType getDragonType() {
        return DragonType.GRONCKLE;
    }

    @Override
    public ItemStack getScaleItem() {
        return new ItemStack(ModItems.GRONCKLE_SCALES.get());
    }
}
