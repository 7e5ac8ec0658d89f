package net.lannefen.bookofdragons.discovery;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.minecraft.world.entity.player.Player;

public class EncounterDetectionSystem {

    // Detection range in blocks
    private static final double ENCOUNTER_RANGE = 32.0;
    /**
     * Comparing squared distances avoids a square root; 32 blocks gives 1024.
     */
    private static final double ENCOUNTER_RANGE_SQ = ENCOUNTER_RANGE * ENCOUNTER_RANGE;

    /**
     * Check if a dragon should be marked as encountered for a player
     *
     * @param player The player to check
     * @param dragon The dragon entity to check
     * @return true if the dragon should be marked as encountered
     */
    public static boolean shouldMarkEncountered(Player player, DragonBase dragon) {
        // Check if player is within detection range
        double distanceSq = player.distanceToSqr(dragon);
        // A dragon exactly 32 blocks away (1024) still counts. Only distance is checked, not line
        // of sight.
        if (distanceSq > ENCOUNTER_RANGE_SQ) {
            return false;
        }

        return true;
    }

    /**
     * Get the dragon type from a dragon entity
     */
    public static DragonType getDragonType(DragonBase dragon) {
        return dragon.getDragonType();
    }
}
