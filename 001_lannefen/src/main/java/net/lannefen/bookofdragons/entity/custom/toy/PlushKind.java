package net.lannefen.bookofdragons.entity.custom.toy;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.anim.rig.RigSpec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/**
 * Every plush kind, and what sets each apart — its model and textures, its
 * size and mass, how it comes to rest, how it bounces and grips, and its
 * squeak.
 *
 * <p>One entity class serves them all; what distinguishes them is here.
 */
public enum PlushKind {
    /**
     * Columns: id, model, texture, width, height, mass, rest, squeak, squeak pitch, dyeable. The
     * longer form adds restitution and grip; otherwise they are 0.55 and 0.70.
     */
    SHEEP("sheep_plush", "sheep_plush", "sheep_plush", 0.9f, 0.9f, 1.0f, Rest.ANY, "plush_low_squeak", 1f, true),

    FURY("fury_plush", "fury_plush", "nightfury_plush", 0.6f, 0.85f, 0.6f, Rest.ANY, "plush_squeak", 1f, true),

    /** Flat: it never rolls, and never rests on its side axis. */
    FISH("fish_plush", "fish_plush", "fish_plush", 0.8f, 0.1875f, 0.5f, Rest.FLAT, "animal_squeak", 1f, false),

    STEAK("steak_plush", "steak_plush", "steak_plush", 0.55f, 0.5f, 0.7f, Rest.LYING, "animal_squeak", 1f, false),

    /** Bouncier and slicker than the rest. */
    BALL("ball_plush", "ball_plush", "ball_plush", 0.875f, 0.875f, 0.6f, Rest.ANY, "ball_squeak", 1f, false, 0.85f, 0.93f),

    /**
     * Softer than most: 25% of a bounce, and 55% of its speed per tick on ordinary ground.
     */
    TERROR("terror_plush", "terror_plush", "terror_plush", 0.6f, 0.3f, 0.4f, Rest.ANY, "plush_squeak", 1f, true,
            0.25f, 0.55f),

    NIGHTMARE("nightmare_plush", "nightmare_plush", "nightmare_plush", 0.9f, 0.55f, 0.9f, Rest.ANY, "plush_low_squeak", 1f,
            true, 0.25f, 0.55f),

    STINGER("speedstinger_plush", "speedstinger_plush", "speedstinger_plush", 0.8f, 1.2f, 0.7f, Rest.ANY, "plush_squeak", 1f,
            true, 0.25f, 0.55f),

    /**
     * A pitch of 0.6 lowers its squeak. Mass 4 keeps 0.995 of its speed per tick in the air.
     */
    GHAST("ghast_plush", "ghast_plush", "ghast_plush", 4.5f, 4.5f, 4.0f, Rest.ANY, "plush_low_squeak", 0.6f, false);

    /** Which body axes a plush may come to rest on. */
    public enum Rest {
        /** Any axis may end up pointing up. */
        ANY,
        /** Its z axis never ends up pointing up. */
        LYING,
        /** Only its y axis ends up pointing up, and it does not roll. */
        FLAT
    }

    private final String id;
    private final String model;
    private final float width;
    private final float height;
    private final float mass;
    private final Rest rest;
    @Nullable
    private final ResourceLocation squeak;
    private final float squeakPitch;
    private final boolean dyeable;
    private final float restitution;
    private final float grip;
    private final String modelKey;
    private final ResourceLocation textureFile;
    private final ResourceLocation woolFile;
    private final ResourceLocation rigFile;

    /**
     * volatile, so a spec set on one thread is seen by readers on another.
     */
    private volatile RigSpec rig = RigSpec.EMPTY;

    PlushKind(String path, String model, String texture, float width, float height, float mass, Rest rest, @Nullable String
            squeak, float squeakPitch, boolean dyeable) {
        this(path, model, texture, width, height, mass, rest, squeak, squeakPitch, dyeable, 0.55f, 0.70f);
    }

    PlushKind(
            String path,
            String model,
            String texture,
            float width,
            float height,
            float mass,
            Rest rest,
            @Nullable String squeak,
            float squeakPitch,
            boolean dyeable,
            float restitution,
            float grip) {
        this.restitution = restitution;
        this.grip = grip;
        this.id = path;
        this.model = model;
        this.width = width;
        this.height = height;
        this.mass = mass;
        this.rest = rest;
        // Kept as an id; squeak() looks the sound up on each call.
        this.squeak = squeak == null ? null : asset(squeak);
        this.squeakPitch = squeakPitch;
        this.dyeable = dyeable;
        // Resolved once, so lookups don't rebuild the paths.
        this.modelKey = model;
        // Textures follow the texture name and the rig follows the model name: FURY reads
        // nightfury_plush.png and rigs/fury_plush.json.
        this.textureFile = asset("textures/entity/misc/" + texture + ".png");
        this.woolFile = asset("textures/entity/misc/" + texture + "_wool.png");
        this.rigFile = asset("rigs/" + model + ".json");
    }

    private static ResourceLocation asset(String path) {
        return ResourceLocation.fromNamespaceAndPath("bookofdragons", path);
    }

    public String id() {
        return id;
    }

    /** Whether this plush is of a dragon. */
    public boolean dragon() {
        // A fixed list; a new dragon kind has to be added here.
        return this == FURY || this == TERROR || this == NIGHTMARE || this == STINGER;
    }

    /** The animated model this plush uses. */
    public String model() {
        return model;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public float mass() {
        return mass;
    }

    public Rest rest() {
        return rest;
    }

    /** Null for a plush with no voice at all. */
    @Nullable
    public SoundEvent squeak() {
        return squeak == null ? null : BuiltInRegistries.SOUND_EVENT.get(squeak);
    }

    /** The squeak's id, known without a registry lookup. */
    @Nullable
    public ResourceLocation squeakId() {
        return squeak;
    }

    public float squeakPitch() {
        return squeakPitch;
    }

    public float restitution() {
        return restitution;
    }

    public float grip() {
        return grip;
    }

    public boolean dyeable() {
        return dyeable;
    }

    // --- Resolved once ---

    public String modelKey() {
        return modelKey;
    }

    public ResourceLocation textureFile() {
        return textureFile;
    }

    public ResourceLocation woolFile() {
        return woolFile;
    }

    public ResourceLocation rigFile() {
        return rigFile;
    }

    /** The rig for this kind's model — empty until one is set. */
    public RigSpec rig() {
        return rig;
    }

    public void rig(RigSpec spec) {
        // Null becomes EMPTY, so rig() never returns null.
        this.rig = spec == null ? RigSpec.EMPTY : spec;
    }

    public Item item() {
        // Looked up on each call by the kind's id, which has to match the registered item name.
        return BuiltInRegistries.ITEM.get(asset(id));
    }

    /** Whether this kind is meant for development only. */
    public boolean devOnly() {
        return this == GHAST;
    }

    /** The kind a registered plush entity type stands for. */
    public static PlushKind of(EntityType<?> type) {
        String path = EntityType.getKey(type).getPath();
        // Matches on the path alone; the namespace is ignored.
        for (PlushKind kind : values()) if (kind.id.equals(path)) return kind;
        // Unknown types fall back to the sheep rather than null.
        return SHEEP;
    }
}
