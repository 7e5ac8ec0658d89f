package net.lannefen.bookofdragons.entity.base.dragon;

import net.lannefen.liberanimalium.fauna.api.Check;
import net.lannefen.liberanimalium.fauna.api.Checks;
import net.lannefen.liberanimalium.fauna.api.Delivery;

/**
 * the checks the dragons use, each an id and an engagement, registered when this class loads.
 */
public final class DragonChecks {

    /** a hunt, fed by prey. */
    public static final Check HUNT = Checks.register(Check.of("bookofdragons:hunt", Check.Engagement.FEEDING).fedBy(Delivery.PREY));
    /**
     * each line registers at class initialization, so none of these checks exists in Checks until
     * register() or some other use of this class has run.
     */
    public static final Check SPAR = Checks.register(Check.of("bookofdragons:spar", Check.Engagement.SPAR));
    public static final Check FOLLOW = Checks.register(Check.of("bookofdragons:follow", Check.Engagement.TAG));
    public static final Check DEFEND = Checks.register(Check.of("bookofdragons:defend", Check.Engagement.DEFEND));
    public static final Check REST = Checks.register(Check.of("bookofdragons:rest", Check.Engagement.REST));
    public static final Check WALK = Checks.register(Check.of("bookofdragons:walk", Check.Engagement.WALK));
    public static final Check HUNT_TOGETHER = Checks.register(Check.of("bookofdragons:hunt_together", Check.Engagement.HUNT_TOGETHER));
    public static final Check GIFT = Checks.register(Check.of("bookofdragons:gift", Check.Engagement.GIFT));

    private DragonChecks() {
    }

    /** force the constants to load. */
    public static void register() {
    }
}
