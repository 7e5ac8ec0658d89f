package net.lannefen.bookofdragons.entity.component.interaction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayProfile;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.interaction.IFaunaInteractionHandler;
import net.lannefen.liberanimalium.fauna.know.Courtship;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A species-keyed gift channel: a held item matching the dragon's
 * {@link SpeciesGameplayProfile.SpeciesChannel} awards a small {@code GIFT}
 * bond to a tame dragon, gated by a per-player cooldown. Dragons without a
 * channel leave this handler inert.
 */
public class SpeciesChannelInteractionHandler implements IFaunaInteractionHandler {

    /** Per-player last-gift tick, for the {@link SpeciesGameplayProfile.SpeciesChannel#cooldown()} gate. */
    private final Map<UUID, Long> lastUse = new HashMap<>();

    /**
     * The gates run in order: channel, matching item, tame, then cooldown. Only the cooldown gate
     * answers CONSUME. The others PASS.
     */
    @Override
    public InteractionResult handle(FaunaBase dragon, Player player, InteractionHand hand) {
        SpeciesGameplayProfile.SpeciesChannel channel =
                dragon instanceof DragonBase d ? d.speciesChannel() : null;
        if (channel == null) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        // Not the gift item -> let the rest of the interact chain decide.
        if (stack.isEmpty() || !channel.match().test(dragon, player)) return InteractionResult.PASS;
        // Only a tame dragon takes the gift.
        if (!dragon.isTame()) return InteractionResult.PASS;
        long now = dragon.level().getGameTime();
        Long last = lastUse.get(player.getUUID());
        // A player's first gift always passes. With a cooldown of 100 and the last gift at 1000, a
        // try at 1050 is refused and one at 1100 goes through.
        if (last != null && now - last < channel.cooldown()) {
            // The timestamp is not moved, so the cooldown still counts from the last accepted
            // gift.
            return InteractionResult.CONSUME; // too soon
        }
        lastUse.put(player.getUUID(), now);
        award(dragon, player, channel, now);
        dragon.level().broadcastEntityEvent(dragon, (byte) 7);
        return InteractionResult.SUCCESS;
    }

    /** Bank a {@code GIFT} bond, scaled down the more familiar the player already is. */
    private static void award(FaunaBase dragon, Player player,
            SpeciesGameplayProfile.SpeciesChannel channel, long now) {
        // Familiarity 0 gives scale 1.0. Familiarity 0.1 gives 2 repeats, so 1/3. Familiarity 0.5
        // gives 10 repeats, so 1/11.
        float scale = 1f / (1f + repeatsFor(dragon, player)); // 1.0 first, then less and less
        dragon.kept(player.getUUID(),
                Courtship.Act.GIFT, scale);
    }

    /** Familiarity with this player expressed in steps of 0.05, so each gift counts for less. */
    private static int repeatsFor(FaunaBase dragon, Player player) {
        // With no mind the gift counts at full scale.
        if (dragon.faunaMind() == null) return 0;
        float familiarity = dragon.faunaMind().knowledge().social().of(player.getUUID()).familiarity();
        // For example, 0.12 / 0.05 = 2.4, which rounds to 2.
        return Math.round(familiarity / 0.05F);
    }

    @Override
    public boolean claims(FaunaBase dragon, Player player, ItemStack stack) {
        SpeciesGameplayProfile.SpeciesChannel channel =
                dragon instanceof DragonBase d ? d.speciesChannel() : null;
        // Mirrors the match test in handle but not the tame check, so a claimed interaction can
        // still PASS.
        return channel != null && channel.match().test(dragon, player);
    }
}
