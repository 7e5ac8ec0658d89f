package net.lannefen.liberanimalium.body.gameplay;

import com.google.gson.JsonObject;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.platform.registry.Regs;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A typed predicate resolved against a tamer and a creature, used as the trigger
 * of {@link SpeciesGameplayProfile.SpeciesChannel#match()}.
 *
 * <p>Unparseable types and fields resolve to {@code null}.</p>
 */
public record TamingPredicate(Type type, @Nullable ResourceLocation id) {

    public enum Type {
        /** The predicate holds while the tamer holds a member of the item tag {@code id}. */
        HOLDING_TAG("holding_tag"),
        /** The predicate holds while the tamer holds {@code id} — mainhand or offhand. */
        HOLDING_ITEM("holding_item"),
        /** The predicate holds while the creature is not burning. */
        NOT_ON_FIRE("not_on_fire");

        private final String key;
        Type(String key) { this.key = key; }

        public String key() { return key; }

        /** The type a declaration names, or {@code null} when it names none known. */
        public static @Nullable Type of(String key) {
            // Exact, case-sensitive match on the declared key.
            for (Type t : values()) if (t.key.equals(key)) return t;
            return null;
        }
    }

    /** Evaluates the predicate for one tamer and one creature. */
    public boolean test(FaunaBase body, Player player) {
        return switch (type) {
            // A null id never matches. parse always sets one for the holding types, but the
            // constructor does not require it.
            case HOLDING_TAG -> id != null && holds(player, stack -> stack.is(itemTag(id)));
            // Only the item's id is compared, so the stack count plays no part.
            case HOLDING_ITEM -> id != null && holds(player, stack -> id.equals(Regs.itemKey(stack.getItem())));
            case NOT_ON_FIRE -> !body.isOnFire();
        };
    }

    private static TagKey<Item> itemTag(ResourceLocation id) {
        return TagKey.create(Registries.ITEM, id);
    }

    private static boolean holds(Player player, Predicate<ItemStack> match) {
        // Empty stacks are skipped so an empty hand never matches an item id.
        for (ItemStack stack : new ItemStack[] { player.getMainHandItem(), player.getOffhandItem() }) {
            if (!stack.isEmpty() && match.test(stack)) return true;
        }
        return false;
    }

    /**
     * A predicate from its JSON shape, or {@code null} when the type or its field does
     * not parse. The three shapes: {@code holding_tag} with a {@code tag} item-tag id;
     * {@code holding_item} with an {@code item} item id; {@code not_on_fire} with no field.
     */
    public static @Nullable TamingPredicate parse(JsonObject json) {
        // A missing type names no known type, so the result is null.
        Type type = Type.of(GsonHelper.getAsString(json, "type", ""));
        if (type == null) return null;
        return switch (type) {
            case HOLDING_TAG -> resolved(type, GsonHelper.getAsString(json, "tag", ""));
            case HOLDING_ITEM -> resolved(type, GsonHelper.getAsString(json, "item", ""));
            // Any tag or item field given with not_on_fire is ignored.
            case NOT_ON_FIRE -> new TamingPredicate(type, null);
        };
    }

    /**
     * A trigger from a {@code key}: a leading {@code #} reads it as an item tag
     * ({@code #minecraft:rabbit_food}), anything else as a literal item id. Blank keys
     * and keys that are not ids give {@code null}.
     */
    public static @Nullable TamingPredicate forKey(@Nullable String key) {
        if (key == null || key.isBlank()) return null;
        // For example, #minecraft:rabbit_food gives HOLDING_TAG minecraft:rabbit_food, and
        // minecraft:carrot gives HOLDING_ITEM minecraft:carrot.
        boolean tag = key.startsWith("#");
        return resolved(tag ? Type.HOLDING_TAG : Type.HOLDING_ITEM, tag ? key.substring(1) : key);
    }

    /** A field-carrying predicate, or {@code null} when its field is no id. */
    private static @Nullable TamingPredicate resolved(Type type, String raw) {
        // tryParse gives null on invalid characters. A bare name such as carrot reads in the
        // minecraft namespace.
        var rl = raw.isEmpty() ? null : ResourceLocation.tryParse(raw);
        return rl == null ? null : new TamingPredicate(type, rl);
    }
}
