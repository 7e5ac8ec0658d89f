package net.lannefen.bookofdragons.entity.data;

import java.util.Set;

import net.lannefen.liberanimalium.body.CompiledFiles;

/**
 * The texture folder layout of this content: saddle equipment folders, and the folders for its
 * dragons, attachments, plush and projectiles.
 */
public final class CompiledFolders {
    private static final String SADDLE = "_lvl1saddle";
    /** Suffixes after a species id that name the species' own body textures. */
    private static final Set<String> OWN = Set.of("", "_nbd", "_coat");
    /** The projectiles whose textures live in {@code projectiles/}. */
    private static final Set<String> PROJECTILES = Set.of("magma_shot", "plasma_bolt");

    private CompiledFolders() {}

    /** Registers this content's folders with the engine. */
    public static void install() {
        // The engine asks folder() for each compiled texture key.
        CompiledFiles.folders(CompiledFolders::folder);
    }

    /**
     * A compiled texture's path under the assets' textures/, from its folder key alone.
     * Null for a file this content has no rule for.
     */
    static String folder(String key) {
        // Saddles are checked before species prefixes, since "nightfury_lvl1saddle" also begins
        // with a species id. Example: "nightfury_lvl1saddle" gives "equipment/saddles/nightfury/".
        if (key.endsWith(SADDLE)) {
            return "equipment/saddles/"
                + key.substring(0, key.length() - SADDLE.length()) + "/";
        }
        // Checked before species prefixes, so "nightfury_plush" goes to plush/ and not to
        // attachments.
        if (key.endsWith("_plush")) {
            return "plush/";
        }
        if (PROJECTILES.contains(key)) {
            return "projectiles/";
        }
        // A species' own bodies go to dragons/; anything else prefixed with its id is an attachment.
        for (DragonType type : DragonType.values()) {
            String id = type.getSerializedName();
            if (key.startsWith(id)) {
                // "nightfury", "nightfury_nbd" and "nightfury_coat" go to dragons/.
                if (OWN.contains(key.substring(id.length()))) {
                    return "dragons/";
                }
                // The underscore stops a key that merely begins with the id's letters from
                // matching. A key with no match here is tried against the next species.
                if (key.startsWith(id + "_")) {
                    return "equipment/attachments/";
                }
            }
        }
        // The engine gets no folder for this key.
        return null;
    }
}
