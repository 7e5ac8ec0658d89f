/*
 * Lets a player wash a dragon by holding a sponge in the main hand and a water bucket in the off
 * hand. Each Washable component the dragon registers is asked to wash. If any of them reports a
 * change, a splash sound and splash particles are sent from the server. claims uses the same
 * scrubbing test, so a sponge is claimed only while the off hand holds water.
 */
package net.lannefen.bookofdragons.entity.component.interaction;

import net.lannefen.bookofdragons.entity.component.Washable;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.interaction.IFaunaInteractionHandler;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class WashingInteractionHandler implements IFaunaInteractionHandler {
    /** Splash particles sent when washed. */
    private static final int SPLASHES = 40;

    @Override
    public InteractionResult handle(FaunaBase dragon, Player player, InteractionHand hand) {
        // Off-hand calls, and players who are not scrubbing, get PASS so that other handlers can
        // still act.
        if (hand != InteractionHand.MAIN_HAND || !scrubbing(player)) return InteractionResult.PASS;

        boolean washed = false;
        for (Washable washable : dragon.componentRegistry.getAll(Washable.class)) {
            // The non-short-circuit |= makes every Washable run wash even after an earlier one has
            // returned true.
            washed |= washable.wash(player);
        }
        // Sound and particles are sent only from a ServerLevel, but the SUCCESS result below still
        // depends only on washed.
        if (washed && dragon.level() instanceof ServerLevel level) {
            level.playSound(null, dragon.getX(), dragon.getY(), dragon.getZ(),
                    SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 0.6f, 1.2f);
            // Particles are centred at half the bounding-box height and spread over 0.4 of its
            // width; a dragon 2 wide gets a horizontal spread of 0.8.
            level.sendParticles(ParticleTypes.SPLASH,
                    dragon.getX(), dragon.getY() + dragon.getBbHeight() * 0.5, dragon.getZ(),
                    SPLASHES, dragon.getBbWidth() * 0.4, dragon.getBbHeight() * 0.3, dragon.getBbWidth() * 0.4, 0.1);
        }
        // CONSUME when nothing washed means the sponge use is still taken, but no sound or
        // particles are made.
        return washed ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    @Override
    public boolean claims(FaunaBase dragon, Player player, ItemStack stack) {
        return stack.is(Items.SPONGE) && scrubbing(player);
    }

    /** A sponge in the main hand with a water bucket in the off hand. */
    public static boolean scrubbing(Player player) {
        return player.getMainHandItem().is(Items.SPONGE) && player.getOffhandItem().is(Items.WATER_BUCKET);
    }
}
