package net.lannefen.liberanimalium.render.vfx;

import net.lannefen.liberanimalium.attack.client.particle.FaunaParticles;
import net.lannefen.liberanimalium.attack.runtime.AttackPhaseClock;
import net.lannefen.liberanimalium.body.BabyArt;
import net.lannefen.liberanimalium.body.anim.data.PerEntityHeadMatrixExtractor;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.ranged.OmniAttackHandler;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

/**
 * Ambient breath on the client: wisps out of the nose or mouth wherever it is
 * cold enough to snow, for bodies whose rig enables cold breath.
 */
public final class ColdBreath {

    /** Exhale period in ticks at rest. */
    public static final int PERIOD_CALM = 56;

    /** While flying or sprinting. */
    public static final int PERIOD_WORKING = 34;

    /** Asleep: a slow, deep sigh. */
    public static final int PERIOD_ASLEEP = 90;

    /** Emission speed along the facing, blocks per tick before jitter. */
    public static final double DRIFT = 0.045;

    /**
     * A 48-block radius, kept squared to compare with distanceToSqr.
     */
    private static final double MAX_DISTANCE_SQ = 48.0 * 48.0;

    private ColdBreath() {}

    public static void tick(FaunaBase body) {
        Level level = body.level();
        if (!level.isClientSide() || !body.animRig().vfx().coldBreath()) return;

        Player viewer = Minecraft.getInstance().player;
        if (viewer == null || viewer.distanceToSqr(body) > MAX_DISTANCE_SQ) return;

        // The id-based offset keeps bodies from exhaling on the same tick. With period 56 and id 3
        // the offset is 21, so the body exhales when gameTime % 56 == 35.
        if (((level.getGameTime() + body.getId() * 7L) % period(body)) != 0) return;

        // Exhale only where the biome is cold enough to snow at the mouth.
        Vec3 mouth = PerEntityHeadMatrixExtractor.resolveMouthPosition(body);
        BlockPos at = BlockPos.containing(mouth);
        if (!level.getBiome(at).value().coldEnoughToSnow(at)) return;

        // No breath under water.
        if (level.getFluidState(at).isSource() || body.isUnderWater()) return;

        // No breath while a ranged attack is releasing or firing.
        OmniAttackHandler breath = body.componentRegistry.get(OmniAttackHandler.class);
        if (breath != null) {
            AttackPhaseClock.Phase phase = breath.phaseClock().phase();
            if (phase == AttackPhaseClock.Phase.RELEASE || phase == AttackPhaseClock.Phase.FIRE) return;
        }

        // Unit vector of the head's facing, from pitch and head yaw.
        Vec3 out = Vec3.directionFromRotation(body.getXRot(), body.getYHeadRot());

        // From every known nose bone the model has; the resolved mouth otherwise.
        boolean fromNose = false;
        // One puff for each nose bone that resolves to a position. When none do, two puffs come
        // from the mouth.
        for (String nose : NoseRule.known(BabyArt.modelKey(body))) {
            Vec3 spot = body.animBoneSpot(nose);
            if (spot == null) continue;
            exhale(level, spot, out, 1, body.getRandom());
            fromNose = true;
        }
        if (!fromNose) exhale(level, mouth, out, 2, body.getRandom());
    }

    /**
     * Sleeping is checked first, so a sleeping body keeps the slow period even while flying or
     * sprinting.
     */
    static int period(FaunaBase body) {
        if (body.hasFaunaPose(PoseFlag.SLEEPING)) return PERIOD_ASLEEP;
        if (body.isFlying() || body.hasFaunaPose(PoseFlag.SPRINTING)) {
            return PERIOD_WORKING;
        }
        return PERIOD_CALM;
    }

    private static void exhale(Level level, Vec3 at, Vec3 out, int count, RandomSource random) {
        // Base velocity is 0.045 along the facing plus 0.01125 upward.
        Vec3 drift = out.scale(DRIFT).add(0.0, DRIFT * 0.25, 0.0);
        for (int i = 0; i < count; i++) {
            // Position is jittered by up to ±0.04 on each axis. Velocity gets ±0.005 sideways and
            // 0 to 0.008 upward.
            level.addParticle(FaunaParticles.BREATH_PUFF.get(),
                    at.x + (random.nextDouble() - 0.5) * 0.08,
                    at.y + (random.nextDouble() - 0.5) * 0.08,
                    at.z + (random.nextDouble() - 0.5) * 0.08,
                    drift.x + (random.nextDouble() - 0.5) * 0.01,
                    drift.y + random.nextDouble() * 0.008,
                    drift.z + (random.nextDouble() - 0.5) * 0.01);
        }
    }
}
