package net.lannefen.bookofdragons.datagen.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.lannefen.bookofdragons.discovery.DiscoveryLevel;
import net.lannefen.bookofdragons.discovery.PortraitVariant;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.variant.CreatureVariant;
import net.lannefen.liberanimalium.variant.CreatureVariants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * Per-player record of which dragon species have been encountered, killed,
 * tamed and bonded, together with learned facts, player notes (per species,
 * per dragon and per variant), the seen variants and the read state of the
 * shown entries.
 */
public class DragonDiscoveryData {

    private final Map<DragonType, Boolean> hasEncountered = new EnumMap<>(DragonType.class);
    private final Map<DragonType, Boolean> hasKilled = new EnumMap<>(DragonType.class);
    private final Map<DragonType, Boolean> hasTamed = new EnumMap<>(DragonType.class);
    private final Map<DragonType, Boolean> isBonded = new EnumMap<>(DragonType.class);

    /**
     * Player-written note pages per species, stored as cleaned by
     * {@link #cleanNotes}.
     */
    private final Map<DragonType, List<String>> notes = new EnumMap<>(DragonType.class);

    /**
     * Learned fact lines per species, as a sorted set without duplicates.
     * The shown entries are computed, never stored — see {@link #shown}.
     */
    private final Map<DragonType, Set<String>> facts = new EnumMap<>(DragonType.class);

    /** Note pages attached to one specific dragon, keyed by its UUID. */
    private final Map<UUID, List<String>> dragonNotes = new HashMap<>();

    /**
     * Variant ids seen in the world. Kept sorted so that the keys built from
     * it in {@link #shown} iterate in a stable order.
     */
    private final Set<String> seenVariants = new TreeSet<>();

    /** Note pages per variant id. */
    private final Map<String, List<String>> variantNotes = new HashMap<>();

    /** The shown entry keys per species already marked read — see {@link #unread}. */
    private final Map<DragonType, Set<String>> read = new EnumMap<>(DragonType.class);

    /** The dragons pinned to the HUD, in the order they were pinned. */
    private final Set<UUID> pinned = new LinkedHashSet<>();

    /** Maximum number of pages kept per note. */
    public static final int MAX_NOTE_PAGES = 100;
    /** Maximum number of characters kept per page. */
    public static final int MAX_NOTE_CHARS = 1024;

    /**
     * Fills every flag map with false for every type. saveToNBT and copyFrom unbox get(type)
     * directly and rely on these entries being present.
     */
    public DragonDiscoveryData() {
        for (DragonType type : DragonType.values()) {
            hasEncountered.put(type, false);
            hasKilled.put(type, false);
            hasTamed.put(type, false);
            isBonded.put(type, false);
        }
    }

    public boolean hasEncountered(DragonType type) { return hasEncountered.getOrDefault(type, false); }
    public boolean hasKilled(DragonType type) { return hasKilled.getOrDefault(type, false); }
    public boolean hasTamed(DragonType type) { return hasTamed.getOrDefault(type, false); }
    public boolean isBonded(DragonType type) { return isBonded.getOrDefault(type, false); }

    /**
     * A level that fromFlags derives from the kill, tame and bond flags wins. The encounter flag
     * only counts when those flags give UNDISCOVERED.
     */
    public DiscoveryLevel getDiscoveryLevel(DragonType type) {
        boolean enc = hasEncountered(type);
        boolean kill = hasKilled(type);
        boolean tam = hasTamed(type);
        boolean bond = isBonded(type);

        DiscoveryLevel level = DiscoveryLevel.fromFlags(kill, tam, bond);
        if (level != DiscoveryLevel.UNDISCOVERED) return level;
        if (enc) return DiscoveryLevel.ENCOUNTERED;
        return DiscoveryLevel.UNDISCOVERED;
    }

    /**
     * The portrait depends on the tamed flag only.
     */
    public PortraitVariant getDisplayPortrait(DragonType type) {
        return PortraitVariant.getDisplayVariant(hasTamed(type));
    }

    public void setEncountered(DragonType type, boolean value) { hasEncountered.put(type, value); }

    public void setKilled(DragonType type, boolean value) { hasKilled.put(type, value); }

    public void setTamed(DragonType type, boolean value) { hasTamed.put(type, value); }

    /**
     * Writes the flag directly, without the tamed check that markBonded makes.
     */
    public void setBonded(DragonType type, boolean value) { isBonded.put(type, value); }

    // ===== Convenience mark helpers =====
    public void markEncountered(DragonType type) { setEncountered(type, true); }

    /**
     * Killing implies an encounter, so the encounter flag is set too. markTamed does the same.
     */
    public void markKilled(DragonType type) {
        setEncountered(type, true);
        setKilled(type, true);
    }

    public void markTamed(DragonType type) {
        setEncountered(type, true);
        setTamed(type, true);
    }

    /** Marks the species bonded, but only once it has been tamed. */
    public void markBonded(DragonType type) {
        if (hasTamed(type)) setBonded(type, true);
    }

    // ===== Facts journal =====

    /** The raw learned fact lines for a species (empty when unknown). */
    public Set<String> facts(DragonType type) {
        // Returns a read-only view of the live set, so later learn calls show through it. An
        // unknown species gives an empty set, not null.
        Set<String> set = facts.get(type);
        return set == null ? Set.of() : Collections.unmodifiableSet(set);
    }

    /**
     * Learns a fact line. Idempotent; returns true only when newly learned.
     */
    public boolean learn(DragonType type, String fact) {
        // The TreeSet keeps facts sorted, so the saved lists and shown() follow a fixed order.
        return facts.computeIfAbsent(type, t -> new TreeSet<>()).add(fact);
    }

    // ===== Notes =====
    public List<String> notes(DragonType type) {
        // Stored lists only come from cleanNotes, so callers always get an immutable list.
        return notes.getOrDefault(type, List.of());
    }

    /**
     * Replaces the full note text for a species; an empty result removes it.
     */
    public void setNotes(DragonType type, List<String> pages) {
        // A list that cleans down to nothing, such as only blank pages, clears the species note.
        List<String> cleaned = cleanNotes(pages);
        if (cleaned.isEmpty()) {
            notes.remove(type);
        } else {
            notes.put(type, cleaned);
        }
    }

    /** The note pages attached to one specific dragon (empty when none). */
    public List<String> dragonNotes(UUID dragon) {
        return dragonNotes.getOrDefault(dragon, List.of());
    }

    /**
     * Replaces one dragon's notes; an empty result removes them.
     */
    public void setDragonNotes(UUID dragon, List<String> pages) {
        List<String> cleaned = cleanNotes(pages);
        if (cleaned.isEmpty()) {
            dragonNotes.remove(dragon);
        } else {
            dragonNotes.put(dragon, cleaned);
        }
    }

    /** Whether this exact variant was ever seen. */
    public boolean hasSeenVariant(String variant) {
        return seenVariants.contains(variant);
    }

    /** Records a variant as seen; true only when newly seen. */
    public boolean markVariantSeen(String variant) {
        return seenVariants.add(variant);
    }

    /** The seen variant ids, read-only. */
    public Set<String> seenVariants() {
        return Collections.unmodifiableSet(seenVariants);
    }

    /**
     * Everything currently shown for a species: learned facts, the met/
     * tamed/bonded keys by condition, and a key for each seen variant of
     * this species.
     */
    public Set<String> shown(DragonType type) {
        Set<String> out = new TreeSet<>(facts(type));
        // A kill also counts as met, even when the encounter flag was later reset through
        // setEncountered.
        if (hasEncountered(type) || hasKilled(type)) out.add("#met");
        if (hasTamed(type)) out.add("#tamed");
        if (isBonded(type)) out.add("#bonded");
        // Only variants that resolve to a registered variant of this species' entity type count.
        for (String id : seenVariants) {
            // Ids that don't parse or aren't registered stay in seenVariants but add no key here.
            ResourceLocation rl = ResourceLocation.tryParse(id);
            CreatureVariant variant = rl == null ? null : CreatureVariants.get(rl);
            if (variant != null && variant.type() == type.getEntityType()) {
                out.add("#variant:" + id);
            }
        }
        return out;
    }

    /** True while some shown key of the species hasn't been marked read. */
    public boolean unread(DragonType type) {
        // Compares against the snapshot stored by markRead. Anything newly shown, such as a
        // learned fact, a seen variant or a new flag, makes the species unread. Keys that
        // disappear from shown don't. When nothing is shown, containsAll of an empty set is true,
        // so the species counts as read.
        return !read.getOrDefault(type, Set.of()).containsAll(shown(type));
    }

    /** Marks everything currently shown for the species as read. */
    public void markRead(DragonType type) {
        // shown builds a fresh set, so this snapshot stays fixed when facts or variants are added
        // later.
        read.put(type, shown(type));
    }

    // ===== Pins =====

    /** The pinned dragons, oldest pin first; a copy, so pins may be changed while walking it. */
    public List<UUID> pinned() {
        return List.copyOf(pinned);
    }

    public boolean isPinned(UUID dragon) {
        return pinned.contains(dragon);
    }

    /** Pins or unpins a dragon; true only when that changed anything. */
    public boolean setPinned(UUID dragon, boolean pin) {
        return pin ? pinned.add(dragon) : pinned.remove(dragon);
    }

    /** The note pages for one variant. */
    public List<String> variantNotes(String variant) {
        return variantNotes.getOrDefault(variant, List.of());
    }

    /** Replaces one variant's notes; an empty result removes them. */
    public void setVariantNotes(String variant, List<String> pages) {
        List<String> cleaned = cleanNotes(pages);
        if (cleaned.isEmpty()) {
            variantNotes.remove(variant);
        } else {
            variantNotes.put(variant, cleaned);
        }
    }

    /**
     * Limits notes to {@link #MAX_NOTE_PAGES} pages of at most
     * {@link #MAX_NOTE_CHARS} characters, strips control characters and the
     * formatting sign, and drops trailing empty pages.
     */
    public static List<String> cleanNotes(List<String> pages) {
        List<String> cleaned = new ArrayList<>();
        for (String raw : pages) {
            // The cap counts pages before trailing blanks are removed. For example, 150 input
            // pages keep the first 100, and then any empty pages at the end of those are dropped.
            // A null list or a null page throws NullPointerException.
            if (cleaned.size() >= MAX_NOTE_PAGES) break;
            StringBuilder sb = new StringBuilder();
            // Keep newlines and printable characters, except DEL and the formatting sign.
            for (int i = 0; i < raw.length() && sb.length() < MAX_NOTE_CHARS; i++) {
                char c = raw.charAt(i);
                // Tab and carriage return are below the space and are dropped. '\n' is the only
                // control character kept.
                if (c == '\n' || (c >= ' ' && c != 127 && c != '§')) sb.append(c);
            }
            cleaned.add(sb.toString());
        }
        // Trim trailing empty pages only; leading and interior blank pages are kept.
        while (!cleaned.isEmpty() && cleaned.get(cleaned.size() - 1).isEmpty()) {
            cleaned.remove(cleaned.size() - 1);
        }
        // For example, ["a", "", ""] becomes ["a"], while ["", "a"] stays as it is. List.copyOf
        // makes the result immutable, which lets copyFrom share note lists.
        return List.copyOf(cleaned);
    }

    public void saveToNBT(CompoundTag nbt) {
        for (DragonType type : DragonType.values()) {
            String prefix = type.name().toLowerCase();
            // Each type writes four top-level keys named after its lower-cased name, such as
            // <type>_encountered.
            nbt.putBoolean(prefix + "_encountered", hasEncountered.get(type));
            nbt.putBoolean(prefix + "_killed", hasKilled.get(type));
            nbt.putBoolean(prefix + "_tamed", hasTamed.get(type));
            nbt.putBoolean(prefix + "_bonded", isBonded.get(type));
        }
        CompoundTag notesTag = new CompoundTag();
        for (Map.Entry<DragonType, List<String>> e : notes.entrySet()) {
            ListTag pages = new ListTag();
            for (String page : e.getValue()) pages.add(StringTag.valueOf(page));
            notesTag.put(e.getKey().name().toLowerCase(), pages);
        }
        if (!notesTag.isEmpty()) nbt.put("notes", notesTag);

        CompoundTag factsTag = new CompoundTag();
        for (Map.Entry<DragonType, Set<String>> e : facts.entrySet()) {
            ListTag lines = new ListTag();
            for (String line : e.getValue()) lines.add(StringTag.valueOf(line));
            // Empty fact sets are not written. Notes need no such check because the setters never
            // store empty lists.
            if (!lines.isEmpty()) factsTag.put(e.getKey().name().toLowerCase(), lines);
        }
        if (!factsTag.isEmpty()) nbt.put("facts", factsTag);

        CompoundTag dragNotesTag = new CompoundTag();
        for (Map.Entry<UUID, List<String>> e : dragonNotes.entrySet()) {
            ListTag pages = new ListTag();
            for (String page : e.getValue()) pages.add(StringTag.valueOf(page));
            dragNotesTag.put(e.getKey().toString(), pages);
        }
        if (!dragNotesTag.isEmpty()) nbt.put("dragon_notes", dragNotesTag);

        if (!seenVariants.isEmpty()) {
            ListTag variants = new ListTag();
            for (String id : seenVariants) variants.add(StringTag.valueOf(id));
            nbt.put("seen_variants", variants);
        }

        CompoundTag variantNotesTag = new CompoundTag();
        for (Map.Entry<String, List<String>> e : variantNotes.entrySet()) {
            ListTag pages = new ListTag();
            for (String page : e.getValue()) pages.add(StringTag.valueOf(page));
            variantNotesTag.put(e.getKey(), pages);
        }
        if (!variantNotesTag.isEmpty()) nbt.put("variant_notes", variantNotesTag);

        CompoundTag readTag = new CompoundTag();
        for (Map.Entry<DragonType, Set<String>> e : read.entrySet()) {
            ListTag keys = new ListTag();
            for (String key : e.getValue()) keys.add(StringTag.valueOf(key));
            readTag.put(e.getKey().name().toLowerCase(), keys);
        }
        if (!pinned.isEmpty()) {
            ListTag pins = new ListTag();
            for (UUID id : pinned) pins.add(StringTag.valueOf(id.toString()));
            nbt.put("pinned", pins);
        }

        // Always written, even when empty. loadFromNBT treats a missing book_read as "mark all
        // read", so writing it keeps an empty read state from becoming all-read after a save and
        // reload.
        nbt.put("book_read", readTag);
    }

    public void loadFromNBT(CompoundTag nbt) {
        for (DragonType type : DragonType.values()) {
            String prefix = type.name().toLowerCase();
            // Missing keys read as false.
            hasEncountered.put(type, nbt.getBoolean(prefix + "_encountered"));
            hasKilled.put(type, nbt.getBoolean(prefix + "_killed"));
            hasTamed.put(type, nbt.getBoolean(prefix + "_tamed"));
            isBonded.put(type, nbt.getBoolean(prefix + "_bonded"));
        }
        // Every field is cleared first and notes are rebuilt through the setters,
        // so loaded pages go through the same cleanNotes limits.
        notes.clear();
        if (nbt.contains("notes", Tag.TAG_COMPOUND)) {
            CompoundTag notesTag = nbt.getCompound("notes");
            for (DragonType type : DragonType.values()) {
                String key = type.name().toLowerCase();
                if (notesTag.contains(key, Tag.TAG_LIST)) {
                    ListTag pages = notesTag.getList(key, Tag.TAG_STRING);
                    List<String> out = new ArrayList<>();
                    for (int i = 0; i < pages.size(); i++) out.add(pages.getString(i));
                    setNotes(type, out);
                }
            }
        }
        facts.clear();
        if (nbt.contains("facts", Tag.TAG_COMPOUND)) {
            CompoundTag factsTag = nbt.getCompound("facts");
            for (DragonType type : DragonType.values()) {
                String key = type.name().toLowerCase();
                if (factsTag.contains(key, Tag.TAG_LIST)) {
                    ListTag lines = factsTag.getList(key, Tag.TAG_STRING);
                    // learn collapses duplicate lines from the saved list.
                    for (int i = 0; i < lines.size(); i++) learn(type, lines.getString(i));
                }
            }
        }
        dragonNotes.clear();
        if (nbt.contains("dragon_notes", Tag.TAG_COMPOUND)) {
            CompoundTag dragNotesTag = nbt.getCompound("dragon_notes");
            for (String key : dragNotesTag.getAllKeys()) {
                UUID dragon;
                try {
                    // Keys that aren't UUIDs are skipped, and their notes are dropped.
                    dragon = UUID.fromString(key);
                } catch (IllegalArgumentException bad) {
                    continue;
                }
                ListTag pages = dragNotesTag.getList(key, Tag.TAG_STRING);
                List<String> out = new ArrayList<>();
                for (int i = 0; i < pages.size(); i++) out.add(pages.getString(i));
                setDragonNotes(dragon, out);
            }
        }
        seenVariants.clear();
        if (nbt.contains("seen_variants", Tag.TAG_LIST)) {
            ListTag variants = nbt.getList("seen_variants", Tag.TAG_STRING);
            for (int i = 0; i < variants.size(); i++) seenVariants.add(variants.getString(i));
        }
        variantNotes.clear();
        if (nbt.contains("variant_notes", Tag.TAG_COMPOUND)) {
            CompoundTag variantNotesTag = nbt.getCompound("variant_notes");
            for (String key : variantNotesTag.getAllKeys()) {
                ListTag pages = variantNotesTag.getList(key, Tag.TAG_STRING);
                List<String> out = new ArrayList<>();
                for (int i = 0; i < pages.size(); i++) out.add(pages.getString(i));
                setVariantNotes(key, out);
            }
        }
        pinned.clear();
        ListTag pins = nbt.getList("pinned", Tag.TAG_STRING);
        for (int i = 0; i < pins.size(); i++) {
            // A pin that isn't a UUID is dropped.
            try {
                pinned.add(UUID.fromString(pins.getString(i)));
            } catch (IllegalArgumentException bad) {
                continue;
            }
        }
        read.clear();
        // This step must stay last. The fallback below calls shown, which needs the flags, facts
        // and seen variants already loaded.
        if (nbt.contains("book_read", Tag.TAG_COMPOUND)) {
            CompoundTag readTag = nbt.getCompound("book_read");
            for (DragonType type : DragonType.values()) {
                String key = type.name().toLowerCase();
                if (readTag.contains(key, Tag.TAG_LIST)) {
                    ListTag keys = readTag.getList(key, Tag.TAG_STRING);
                    Set<String> keySet = new TreeSet<>();
                    for (int i = 0; i < keys.size(); i++) keySet.add(keys.getString(i));
                    read.put(type, keySet);
                }
            }
        } else {
            // Without saved read state, everything already known counts as read.
            for (DragonType type : DragonType.values()) markRead(type);
        }
    }

    public void copyFrom(DragonDiscoveryData other) {
        for (DragonType type : DragonType.values()) {
            // Relies on other having every type in its flag maps, as its constructor ensures.
            hasEncountered.put(type, other.hasEncountered.get(type));
            hasKilled.put(type, other.hasKilled.get(type));
            hasTamed.put(type, other.hasTamed.get(type));
            isBonded.put(type, other.isBonded.get(type));
        }
        notes.clear();
        // Note lists are immutable, so sharing them with other is fine. Fact and read sets are
        // mutable, so they are copied below.
        notes.putAll(other.notes);
        facts.clear();
        for (Map.Entry<DragonType, Set<String>> e : other.facts.entrySet()) {
            facts.put(e.getKey(), new TreeSet<>(e.getValue()));
        }
        dragonNotes.clear();
        dragonNotes.putAll(other.dragonNotes);
        seenVariants.clear();
        seenVariants.addAll(other.seenVariants);
        variantNotes.clear();
        variantNotes.putAll(other.variantNotes);
        pinned.clear();
        pinned.addAll(other.pinned);
        read.clear();
        for (Map.Entry<DragonType, Set<String>> e : other.read.entrySet()) {
            read.put(e.getKey(), new TreeSet<>(e.getValue()));
        }
    }
}
