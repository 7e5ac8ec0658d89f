package net.lannefen.bookofdragons.entity.component;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.bookofdragons.datagen.data.DragonRegistryData;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.PaintKinds;
import net.lannefen.bookofdragons.item.custom.PaintballItem;
import net.lannefen.bookofdragons.network.Strip;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * Everything dragon paint does to the dragon: the held colour, the glow effect, the timed
 * wearing-off, the water/rain cleansing, the ambient drip, and its save/load. Whether a kind is
 * TRACKED (recorded in the registry) is the kind's own {@code PaintKinds} fact.
 */
public class PaintComponent implements Washable {

    /** Ticks between drip particles. */
    private static final int DRIP_TICKS = 6;
    /** The drip particle's downward speed. */
    private static final double DRIP_FALL = 0.08;
    /**
     * Both the reason passed to end() and part of the player message key. It also selects the
     * zero-fade registry ending.
     */
    private static final String WASHED = "washed";

    private DragonBase dragon;
    /** The worn paint's kind id, or null when not painted. */
    @Nullable
    private ResourceLocation kind;
    /** Game time the held paint wears off at. */
    private long until;
    /** Consecutive wet ticks toward washing it off. */
    private int wet;
    /** Whether THIS paint granted the GLOWING effect it must take back off. */
    private boolean glowing;

    public static PaintComponent of(DragonBase d) {
        return d.componentRegistry.get(PaintComponent.class);
    }

    @Override
    public void onAttach(FaunaBase entity) {
        this.dragon = (DragonBase) entity;
    }

    /** Whether the paint keeps the dragon from despawning; an unknown kind keeps it. */
    public boolean keeps() {
        if (kind == null) return false;
        PaintKinds.Kind k = PaintKinds.get(kind);
        // A kind id that PaintKinds cannot resolve still keeps the dragon from despawning.
        return k == null || k.keepsFromDespawn();
    }

    /**
     * Paint the dragon with a paintball: hold its colour until the kind's wearing-off time,
     * grant its glow, and file a tracked kind with the registry.
     */
    public void paint(ItemStack stack, @Nullable Entity by) {
        PaintKinds.Kind kind = PaintKinds.of(stack);
        // The stack needs both a known paint kind and a PaintballItem, otherwise painting does
        // nothing.
        if (kind == null || !(stack.getItem() instanceof PaintballItem ball)) return;
        long now = dragon.level().getGameTime();
        int argb = PaintballItem.rgb(stack);
        this.kind = kind.id();
        // For example, painted at 5000 with lastsTicks 6000, the paint wears off at 11000.
        this.until = now + kind.lastsTicks();
        // Repainting restarts the wet count toward washing.
        this.wet = 0;
        dragon.setPaint(argb);
        if (kind.glowTicks() > 0) {
            // Amplifier 0, not ambient, no particles. It lasts glowTicks, separately from the
            // paint's own time.
            dragon.addEffect(new MobEffectInstance(MobEffects.GLOWING, kind.glowTicks(), 0, false, false));
            // Lets clean() remove GLOWING only when paint granted it.
            this.glowing = true;
        }
        dragon.level().playSound(null, dragon.getX(), dragon.getY(), dragon.getZ(),
            SoundEvents.SLIME_SQUISH_SMALL, SoundSource.NEUTRAL, 1.0f, 1.2f);
        // A tracked kind painted by a player who is not the owner is recorded in the registry.
        if (kind.tracked() && by instanceof ServerPlayer player
                && !player.getUUID().equals(dragon.getOwnerUUID())) {
            DragonRegistryData registry = registry();
            if (registry != null) {
                registry.painted().painted(dragon.getUUID(), dragon.getDragonType().name(), argb,
                    ball.glow(), now, until, player.getUUID(), dragon.getX(), dragon.getY(), dragon.getZ(),
                    dimension());
            }
        }
    }

    @Override
    public void serverTick() {
        if (kind == null) return;
        long now = dragon.level().getGameTime();
        // Wearing off is checked before the registry take-off and before washing.
        if (now >= until) { end("worn"); return; }
        DragonRegistryData registry = registry();
        // A take-off flagged in the registry is consumed here. The paint is cleaned without
        // messages or an ended record.
        if (registry != null && registry.painted().takenOff(dragon.getUUID())) {
            registry.painted().tookOff(dragon.getUUID());
            clean();
            return;
        }
        // Water cleanses a water kind; rain cleanses a rain-washable kind when not submerged.
        PaintKinds.Kind kind = PaintKinds.get(this.kind);
        if (kind != null && washing(kind)) {
            // Only consecutive washing ticks count, so any dry tick resets the count. A washTicks
            // of 100 needs 5 s of unbroken exposure.
            if (++wet >= kind.washTicks()) end(WASHED);
        } else {
            wet = 0;
        }
    }

    /** Washes the paint off; false when there is none. */
    @Override
    public boolean wash(@Nullable Player by) {
        if (kind == null) return false;
        end(WASHED);
        return true;
    }

    /** This kind is cleansed by the medium the dragon is in. */
    private boolean washing(PaintKinds.Kind kind) {
        if (kind.washesInWater() && dragon.isInWater()) return true;
        // Rain counts only out of water, so submerging never cleans a kind that is washable only
        // by rain.
        return kind.washesInRain() && dragon.isInWaterOrRain() && !dragon.isInWater();
    }

    public void clientTick() {
        int argb = dragon.paint();
        // -1 means unpainted. Adding the id staggers the drips so dragons painted together do not
        // drip on the same tick.
        if (argb == -1 || (dragon.tickCount + dragon.getId()) % DRIP_TICKS != 0) return;
        AABB box = dragon.getBoundingBox();
        double x = box.minX + dragon.getRandom().nextDouble() * box.getXsize();
        double y = box.minY + dragon.getRandom().nextDouble() * box.getYsize();
        double z = box.minZ + dragon.getRandom().nextDouble() * box.getZsize();
        // Alpha is ignored. For example, 0xFF3366CC gives (0.2, 0.4, 0.8).
        Vector3f colour = new Vector3f(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f,
            (argb & 0xFF) / 255f);
        dragon.level().addParticle(new DustParticleOptions(colour, 0.8f), x, y, z, 0.0, -DRIP_FALL, 0.0);
    }

    /**
     * The dragon is leaving the world: the owner's record is forgotten and the registry entry
     * ends as "gone".
     */
    public void gone() {
        if (kind == null) return;
        PaintKinds.Kind kind = PaintKinds.get(this.kind);
        DragonRegistryData registry = registry();
        if (registry != null) {
            if (dragon.getOwnerUUID() != null) {
                registry.painted().forget(dragon.getUUID(), dragon.getOwnerUUID());
            }
            registry.painted().ended(dragon.getUUID(), "gone", dragon.level().getGameTime(),
                kind == null ? 0 : kind.fadedTicks());
        }
        // Only the kind is cleared. This stops later ticks and save() from treating the dragon as
        // painted.
        this.kind = null;
    }

    /**
     * The colour comes off for the given reason: every online painter is told, the registry
     * record ends with the reason, then the paint is cleaned.
     */
    private void end(String reason) {
        PaintKinds.Kind kind = this.kind == null ? null : PaintKinds.get(this.kind);
        DragonRegistryData registry = registry();
        if (registry != null) {
            MinecraftServer server = dragon.level().getServer();
            for (UUID painter : registry.painted().painters(dragon.getUUID())) {
                // Painters who are offline are not told.
                ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(painter);
                if (player != null) {
                    Strip.say(player,
                        Component.translatable("book.bookofdragons.strip.paint." + reason,
                            Component.translatable(dragon.getType().getDescriptionId())));
                }
            }
            // A washed-off paint leaves no faded record.
            long fade = kind == null || WASHED.equals(reason) ? 0 : kind.fadedTicks();
            registry.painted().ended(dragon.getUUID(), reason, dragon.level().getGameTime(), fade);
        }
        // Runs even when no registry is reachable.
        clean();
    }

    private void clean() {
        if (glowing) dragon.removeEffect(MobEffects.GLOWING);
        glowing = false;
        kind = null;
        wet = 0;
        dragon.setPaint(-1);
    }

    @Nullable
    private DragonRegistryData registry() {
        MinecraftServer server = dragon.level().getServer();
        return server == null ? null : DragonRegistryData.get(server);
    }

    private String dimension() {
        return dragon.level().dimension().location().toString();
    }

    public void save(CompoundTag tag) {
        // Nothing is written unless both a kind and a colour are held.
        if (kind == null || dragon.paint() == -1) return;
        CompoundTag paint = new CompoundTag();
        paint.putString("Kind", kind.toString());
        paint.putLong("Until", until);
        paint.putInt("Wet", wet);
        paint.putInt("Rgb", dragon.paint());
        paint.putBoolean("Glowing", glowing);
        tag.put("Paint", paint);
    }

    public void load(CompoundTag tag) {
        if (!tag.contains("Paint")) return;
        CompoundTag paint = tag.getCompound("Paint");
        // A malformed id parses to null, which leaves the dragon unpainted and makes serverTick()
        // ignore it.
        kind = ResourceLocation.tryParse(paint.getString("Kind"));
        until = paint.getLong("Until");
        wet = paint.getInt("Wet");
        glowing = paint.getBoolean("Glowing");
        // The colour is restored only with a parsed kind.
        dragon.setPaint(kind == null ? -1 : paint.getInt("Rgb"));
    }
}
