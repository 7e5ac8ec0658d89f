package net.lannefen.bookofdragons.client.gui.book.data;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.lannefen.bookofdragons.client.KeyBindings;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.component.interaction.SaddleInteractionHandler;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.bookofdragons.network.message.RequestDragonPageMessage;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfiles;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * Builds the bond-level unlock ladder for one species, from fixed common steps plus per-species
 * gates.
 */
public final class BondUnlocks {

    private static final String K = "book.bookofdragons.bond.unlock.";

    /**
     * One unlock. {@code level} is the bond level that grants it; {@code text} is the line shown to
     * the player.
     */
    public record Unlock(int level, Component text) {}

    /**
     * Whether the species has a secondary ability and whether it can be ridden — read once from a
     * real entity and cached. Only a body a rider can mount has a chest and an assist to win.
     */
    private record Body(boolean secondWindow, boolean rideable) {}
    /**
     * Filled by body() on first lookup per type and never cleared, so each species is probed with
     * a real entity at most once after a level exists.
     */
    private static final Map<DragonType, Body> BODIES = new EnumMap<>(DragonType.class);

    private BondUnlocks() {}

    /** The ladder, lowest level first: the common unlocks, then the species' own gates. */
    public static List<Unlock> of(DragonType type) {
        List<Unlock> ladder = new ArrayList<>();
        ladder.add(new Unlock(1, Component.translatable(K + "orders")));
        ladder.add(new Unlock(2, Component.translatable(K + "whistle")));
        ladder.add(new Unlock(RequestDragonPageMessage.TEMPER_LEVEL, Component.translatable(K + "temper")));
        Body body = body(type);
        if (body.secondWindow()) {
            ladder.add(new Unlock(4, Component.translatable(K + "ability")));
        }
        if (body.rideable()) {
            ladder.add(new Unlock(SaddleInteractionHandler.CHEST_LEVEL, Component.translatable(K + "chest")));
            ladder.add(new Unlock(6, Component.translatable(K + "assist",
                    KeyBindings.TARGET_LOCK_KEY.getTranslatedKeyMessage())));
        }
        // With no species profile, the ladder holds only the common and body-derived unlocks.
        SpeciesProfile profile = SpeciesProfiles.get(type.getSerializedName());
        if (profile != null) {
            for (Map.Entry<String, Integer> gate : profile.drives().gates().entrySet()) {
                String key = K + "gate." + gate.getKey();
                // A gate with no translation of its own is simply not listed.
                if (I18n.exists(key)) ladder.add(new Unlock(gate.getValue(),
                        Component.translatable(key, keyName(gate.getKey()))));
            }
        }
        // List.sort is stable, so a gate at the same level as a common unlock keeps its insertion
        // order after it; a level-2 gate lands after "whistle".
        ladder.sort((a, b) -> Integer.compare(a.level(), b.level()));
        return ladder;
    }

    /** The key a gate is used with — read off the player's own bindings, or blank if there is none. */
    private static Component keyName(String gate) {
        Options options = Minecraft.getInstance().options;
        return switch (gate) {
            case "rescue" -> options.keyShift.getTranslatedKeyMessage();
            default -> Component.empty();
        };
    }

    private static Body body(DragonType type) {
        Body cached = BODIES.get(type);
        if (cached != null) return cached;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return new Body(false, false); // no level to create an entity in; not cached
        Entity instance = type.getEntityType().create(mc.level);
        // A type whose entity is not a DragonBase, or cannot be created, counts as neither ability
        // nor rideable, and that result is cached too.
        Body body = instance instanceof DragonBase dragon
                ? new Body(dragon.getSecondaryAbility() != null, dragon.rideable())
                : new Body(false, false);
        // The probe entity is only read from, then discarded.
        if (instance != null) instance.discard();
        BODIES.put(type, body);
        return body;
    }
}
