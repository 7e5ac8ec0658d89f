/*
 * Lets a dragon set off its own lingering gas-breath projectiles. On activation the server plays
 * an ignition sound and sparks. It then scans a box around the dragon for live projectiles whose
 * attack id is the gas breath and runs the gas-ignition attack's impacts on each through detonate,
 * drawing visuals through showBlast. One blasts list is shared across the sweep, so projectiles
 * close together show a single blast. If anything was lit, nearby clients are told to clear
 * gas-breath particles around the dragon.
 */
package net.lannefen.bookofdragons.entity.ability;

import java.util.ArrayList;
import java.util.List;

import net.lannefen.liberanimalium.attack.AttackManager;
import net.lannefen.liberanimalium.attack.data.AttackDefinition;
import net.lannefen.liberanimalium.attack.data.ImpactConfig;
import net.lannefen.liberanimalium.attack.entity.AttackProjectileEntity;
import net.lannefen.liberanimalium.attack.impact.ImpactEffect;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.ability.AbilityMoment;
import net.lannefen.liberanimalium.chassis.ability.AbstractFaunaAbility;
import net.lannefen.liberanimalium.network.ClearAttackParticlesMessage;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.lannefen.liberanimalium.sound.FaunaSoundHelper;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Ignites the dragon's own gas breath, detonating every {@code bookofdragons:gas_breath}
 * projectile near it at once.
 */
public class GasIgniteAbility extends AbstractFaunaAbility {

    /**
     * Cooldown in ticks, two seconds at the standard 20 ticks per second; onActivate sets it at
     * the end of every activation.
     */
    private static final int     COOLDOWN      = 40;
    private static final int     IGNITE_WINDOW = 30;
    /**
     * Horizontal half-width of the search box, so the box spans 32 blocks in x and z while its
     * vertical half-height is a fixed 8; also the radius sent in the particle-clearing message.
     */
    private static final double  IGNITE_RANGE = 16.0;
    private static final String GAS_BREATH_ID = "bookofdragons:gas_breath";
    /**
     * Minimum distance between shown blasts in one sweep; it is compared squared, so 3.0 becomes
     * 9.0.
     */
    private static final double BLAST_SPACING = 3.0;

    @Override public String getId()         { return "gas_ignite"; }
    @Override public int    getCooldownTicks() { return COOLDOWN; }

    @Override public float  getExhaustionCost() { return 1.0F; }

    @Override public String getActivationAnimation() { return ""; }
    @Override public int    getAnimationLengthTicks() { return 12; }

    @Override public boolean bypassesAffectionRequirement() { return true; }

    @Override
    public void onActivate(FaunaBase dragon, @Nullable Player activator) {
        super.onActivate(dragon, activator);
        Vec3 dragonPos = dragon.position();
        FaunaSoundHelper.play(dragon, "ignition");
        // Sparks are sent only from a server level: 15 of them, scattered in a 2 by 1 by 2 block
        // box centred one block above the dragon's feet.
        if (dragon.level() instanceof ServerLevel sl) {
            Vec3 headPos = dragonPos.add(0, 1, 0);
            for (int i = 0; i < 15; i++) {
                double dx = (dragon.getRandom().nextDouble() - 0.5) * 2.0;
                double dy = (dragon.getRandom().nextDouble() - 0.5) * 1.0;
                double dz = (dragon.getRandom().nextDouble() - 0.5) * 2.0;
                sl.sendParticles(ParticleTypes.CRIT,
                        headPos.x + dx, headPos.y + dy, headPos.z + dz,
                        1, 0.0, 0.0, -4.0, 0.02);
            }
        }
        if (!dragon.level().isClientSide()) {
            AABB searchArea = new AABB(
                    dragonPos.x - IGNITE_RANGE, dragonPos.y - 8.0, dragonPos.z - IGNITE_RANGE,
                    dragonPos.x + IGNITE_RANGE, dragonPos.y + 8.0, dragonPos.z + IGNITE_RANGE);
            // The lookup is by box, so its corners reach about 22.6 blocks horizontally, farther
            // than IGNITE_RANGE.
            List<AttackProjectileEntity> nearby = dragon.level()
                    .getEntitiesOfClass(AttackProjectileEntity.class, searchArea);
            // Looked up once per activation; if it is null, matching gas is discarded below with
            // no blast.
            AttackDefinition igniteConfig = AttackManager.getInstance().getAttack(GAS_IGNITION);
            boolean lit = false;
            List<Vec3> blasts = new ArrayList<>();
            for (AttackProjectileEntity gasProjectile : nearby) {
                if (GAS_BREATH_ID.equals(gasProjectile.getAttackId()) && !gasProjectile.isRemoved()) {
                    if (igniteConfig != null) {
                        detonate(gasProjectile, igniteConfig);
                        showBlast(gasProjectile, igniteConfig, blasts);
                    } else {
                        gasProjectile.discard();
                    }
                    // Set in both branches, so clients clear gas particles even when no ignition
                    // attack is registered.
                    lit = true;
                }
            }
            if (lit && dragon.level() instanceof ServerLevel sl) {
                // Sent to clients within 80 blocks (IGNITE_RANGE * 5) of the dragon, while the
                // clearing itself covers a 16-block radius.
                FaunaNetwork.sendToClientsNear(
                        new ClearAttackParticlesMessage(ResourceLocation.parse(GAS_BREATH_ID),
                                dragonPos.x, dragonPos.y, dragonPos.z, (float) IGNITE_RANGE),
                        sl, dragonPos.x, dragonPos.y, dragonPos.z, IGNITE_RANGE * 5);
            }
        }
        setRemainingCooldown(getCooldownTicks());
    }

    /**
     * Activates only shortly after the dragon stopped breathing, and only if
     * unignited gas breath is still floating nearby.
     */
    @Override
    public boolean shouldAIActivate(FaunaBase dragon, AbilityMoment moment) {
        // The cheap timing test runs first, so the entity search happens only inside the ignite
        // window.
        if (!moment.breathJustStopped(IGNITE_WINDOW)) return false;
        Vec3 dragonPos = dragon.position();
        // Uses the same box and id test as onActivate.
        AABB searchArea = new AABB(
                dragonPos.x - IGNITE_RANGE, dragonPos.y - 8.0, dragonPos.z - IGNITE_RANGE,
                dragonPos.x + IGNITE_RANGE, dragonPos.y + 8.0, dragonPos.z + IGNITE_RANGE);
        List<AttackProjectileEntity> nearby = dragon.level()
                .getEntitiesOfClass(AttackProjectileEntity.class, searchArea);
        for (AttackProjectileEntity gasProjectile : nearby) {
            if (GAS_BREATH_ID.equals(gasProjectile.getAttackId()) && !gasProjectile.isRemoved()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the ignition impact visuals at the projectile, skipping it if an
     * earlier blast of this sweep is already within {@link #BLAST_SPACING}.
     */
    private static void showBlast(AttackProjectileEntity gasProjectile, AttackDefinition igniteConfig,
                                  List<Vec3> blasts) {
        if (gasProjectile.level() instanceof ServerLevel sl) {
            Vec3 at = gasProjectile.position();
            // Example: a blast already shown 2 blocks away gives 4 < 9, so this projectile gets no
            // visuals, though detonate has already run on it.
            for (Vec3 shown : blasts) {
                if (shown.distanceToSqr(at) < BLAST_SPACING * BLAST_SPACING) return;
            }
            blasts.add(at);
            gasProjectile.showImpact(sl, igniteConfig, GAS_IGNITION);
        }
    }

    private static final ResourceLocation GAS_IGNITION =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "gas_ignition");

    /**
     * Runs the ignition impacts on the projectile without a hit target; if none
     * of them consumed the projectile, it is discarded.
     */
    private static void detonate(AttackProjectileEntity gasProjectile, AttackDefinition igniteConfig) {
        boolean consumed = false;
        // Effects are tried in config order and unknown types are skipped; the first effect that
        // reports consuming the projectile ends the loop.
        for (ImpactConfig impact : igniteConfig.impact()) {
            ImpactEffect effect = ImpactEffect.byType(impact.type());
            if (effect == null) continue;
            if (effect.apply(gasProjectile, null, impact)) {
                consumed = true;
                break;
            }
        }
        // Removes every detonated gas projectile from the world even if none of its impacts did.
        if (!consumed) gasProjectile.discard();
    }
}
