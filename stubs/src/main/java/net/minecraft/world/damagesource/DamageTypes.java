// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes: keys of the built-in damage types and their tags.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    private static final Map<String, DamageType> TYPES = new HashMap<>();
    private static final Map<String, Set<String>> TAGS = new HashMap<>();

    public static final ResourceKey<DamageType> IN_FIRE = register("in_fire", "inFire", "is_fire", "bypasses_armor");
    public static final ResourceKey<DamageType> LIGHTNING_BOLT = register("lightning_bolt", "lightningBolt", "is_lightning");
    public static final ResourceKey<DamageType> ON_FIRE = register("on_fire", "onFire", "is_fire", "bypasses_armor");
    public static final ResourceKey<DamageType> LAVA = register("lava", "lava", "is_fire");
    public static final ResourceKey<DamageType> HOT_FLOOR = register("hot_floor", "hotFloor", "is_fire");
    public static final ResourceKey<DamageType> IN_WALL = register("in_wall", "inWall", "bypasses_armor");
    public static final ResourceKey<DamageType> CRAMMING = register("cramming", "cramming", "bypasses_armor");
    public static final ResourceKey<DamageType> DROWN = register("drown", "drown", "is_drowning", "bypasses_armor");
    public static final ResourceKey<DamageType> STARVE = register("starve", "starve", "bypasses_armor");
    public static final ResourceKey<DamageType> CACTUS = register("cactus", "cactus");
    public static final ResourceKey<DamageType> FALL = register("fall", "fall", "is_fall", "bypasses_armor");
    public static final ResourceKey<DamageType> FLY_INTO_WALL = register("fly_into_wall", "flyIntoWall", "bypasses_armor");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = register("out_of_world", "outOfWorld", "bypasses_armor", "bypasses_invulnerability");
    public static final ResourceKey<DamageType> GENERIC = register("generic", "generic", "bypasses_armor");
    public static final ResourceKey<DamageType> MAGIC = register("magic", "magic", "bypasses_armor");
    public static final ResourceKey<DamageType> WITHER = register("wither", "wither", "bypasses_armor");
    public static final ResourceKey<DamageType> DRAGON_BREATH = register("dragon_breath", "dragonBreath", "bypasses_armor");
    public static final ResourceKey<DamageType> SWEET_BERRY_BUSH = register("sweet_berry_bush", "sweetBerryBush");
    public static final ResourceKey<DamageType> FREEZE = register("freeze", "freeze", "is_freezing", "bypasses_armor");
    public static final ResourceKey<DamageType> STALAGMITE = register("stalagmite", "stalagmite", "is_fall");
    public static final ResourceKey<DamageType> FALLING_BLOCK = register("falling_block", "fallingBlock");
    public static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill", "genericKill", "bypasses_armor", "bypasses_invulnerability");
    public static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack", "mob");
    public static final ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = register("mob_attack_no_aggro", "mob", "no_anger");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack", "player");
    public static final ResourceKey<DamageType> ARROW = register("arrow", "arrow", "is_projectile");
    public static final ResourceKey<DamageType> TRIDENT = register("trident", "trident", "is_projectile");
    public static final ResourceKey<DamageType> MOB_PROJECTILE = register("mob_projectile", "mob", "is_projectile");
    public static final ResourceKey<DamageType> FIREBALL = register("fireball", "fireball", "is_fire", "is_projectile");
    public static final ResourceKey<DamageType> THROWN = register("thrown", "thrown", "is_projectile");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = register("indirect_magic", "indirectMagic", "bypasses_armor");
    public static final ResourceKey<DamageType> THORNS = register("thorns", "thorns", "avoids_guardian_thorns");
    public static final ResourceKey<DamageType> EXPLOSION = register("explosion", "explosion", "is_explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion", "explosion.player", "is_explosion");
    public static final ResourceKey<DamageType> SONIC_BOOM = register("sonic_boom", "sonic_boom", "bypasses_armor");
    public static final ResourceKey<DamageType> BAD_RESPAWN_POINT = register("bad_respawn_point", "badRespawnPoint", "is_explosion");

    private DamageTypes() {
    }

    private static ResourceKey<DamageType> register(String path, String msgId, String... tags) {
        // Every type gets exhaustion 0.1 through the one-argument DamageType constructor. In
        // Minecraft, several types, such as starve, fall, magic and generic, cause no exhaustion.
        TYPES.put(path, new DamageType(msgId));
        Set<String> set = new HashSet<>();
        for (String t : tags) set.add(t);
        TAGS.put(path, set);
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(path));
    }

    static DamageType typeOf(ResourceKey<DamageType> key) {
        // Only the path is looked up, so a key with the same path in another namespace gets the
        // built-in type. An unknown path gets a new type whose message id is that path.
        // Minecraft's registry lookup keeps namespaces apart and throws for a missing type.
        DamageType type = TYPES.get(key.location().getPath());
        return type != null ? type : new DamageType(key.location().getPath());
    }

    static boolean inTag(ResourceKey<DamageType> key, ResourceLocation tag) {
        // Tags are a fixed set per type and cannot include other tags. Minecraft loads them from
        // data, so they can change and nest.
        if (!"minecraft".equals(key.location().getNamespace()) || !"minecraft".equals(tag.getNamespace())) return false;
        Set<String> tags = TAGS.get(key.location().getPath());
        return tags != null && tags.contains(tag.getPath());
    }
}
