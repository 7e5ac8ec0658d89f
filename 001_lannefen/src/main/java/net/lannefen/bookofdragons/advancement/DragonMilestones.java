/*
 * Converts dragon-related player activity into fires of the DRAGON advancement trigger, keyed by
 * the string event names below. Events come from three places: fauna interaction callbacks
 * (struggle won, ask answered), a replay of stored discovery data at login, and a scan for nearby
 * roost points of interest every ROOST_PERIOD ticks. All of them go through reach, which resolves
 * species and class and ignores non-server players.
 */
package net.lannefen.bookofdragons.advancement;

import javax.annotation.Nullable;

import net.lannefen.bookofdragons.datagen.data.DragonDiscoveryData;
import net.lannefen.bookofdragons.discovery.DiscoveryStore;
import net.lannefen.bookofdragons.discovery.Lore;
import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayRegistry;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.lannefen.liberanimalium.progression.FaunaInteractionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

@SuppressWarnings("null")
public final class DragonMilestones {
    private DragonMilestones() {}

    /**
     * These strings are compared exactly with the "event" field of advancement criteria in
     * DragonTrigger, so renaming one breaks advancements that use the old text.
     */
    public static final String MET = "met";
    public static final String VARIANT = "variant";
    public static final String TAMED = "tamed";
    public static final String BONDED = "bonded";
    public static final String FACT = "fact";
    public static final String CHAPTER = "chapter";
    public static final String ENTRY = "entry";
    public static final String STRUGGLE = "struggle";
    public static final String ASK = "ask";
    public static final String TAKEOFF = "takeoff";
    public static final String DODGE = "dodge";
    public static final String BREATH = "breath";
    public static final String ROOST = "roost";
    public static final String BOUND = "bound";

    /**
     * Must match the roost key announced in BookOfDragons.init, or the roost scan never finds
     * anything.
     */
    private static final net.minecraft.resources.ResourceKey<net.minecraft.world.entity.ai.village.poi.PoiType> ROOST_POI =
            net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.POINT_OF_INTEREST_TYPE,
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                            net.lannefen.bookofdragons.BookOfDragons.MOD_ID, "roost"));
    /**
     * Search radius in blocks for the roost lookup, passed to findClosest.
     */
    private static final int ROOST_RANGE = 12;
    /**
     * Scan interval in server ticks: 40 ticks is two seconds at the normal 20 ticks per second.
     */
    private static final int ROOST_PERIOD = 40;

    static void init() {
        FaunaInteractionEvents.subscribe(e -> {
            // Only dragon bodies with a known player count; other fauna and player-less
            // interactions are dropped.
            if (!(e.body() instanceof DragonBase dragon) || e.player() == null) return;
            if (e.type() == FaunaInteractionEvents.Type.STRUGGLE_WON) reach(e.player(), STRUGGLE, dragon);
            else if (e.type() == FaunaInteractionEvents.Type.ASK_ANSWERED) reach(e.player(), ASK, dragon);
        });

        CommonEvents.PLAYER_LOGIN.register(DragonMilestones::replay);
        CommonEvents.SERVER_TICK_END.register(DragonMilestones::lookForRoosts);
    }

    public static void reach(Player player, String event, DragonBase dragon) {
        reach(player, event, dragon.getDragonType());
    }


    /**
     * With a null type, both species and class are null. DragonTrigger then matches only criteria
     * whose dragon_type and dragon_class are "any" and whose favorite_food list is empty, because
     * the favourite-food set is empty.
     */
    public static void reach(Player player, String event, @Nullable DragonType type) {
        if (!(player instanceof ServerPlayer server)) return;
        String species = type == null ? null : type.getSerializedName();
        ModAdvancementTriggers.DRAGON.trigger(server, event, species,
                species == null ? null : SpeciesGameplayRegistry.speciesClassOf(species));
    }


    /**
     * Recording a fact always fires FACT. CHAPTER also fires once Lore.tier reaches 2, and ENTRY
     * once Lore.progress reaches 1.0, so a single write can fire all three.
     */
    public static void wrote(Player player, DragonDiscoveryData data, DragonType type) {
        reach(player, FACT, type);
        if (Lore.tier(data, type) >= 2) reach(player, CHAPTER, type);
        if (Lore.progress(data, type) >= 1.0F) reach(player, ENTRY, type);
    }

    /**
     * Rebuilds milestones at login from stored discovery data, so criteria added after a player's
     * progress was recorded can still be reached. Players without stored data are skipped.
     */
    private static void replay(ServerPlayer player) {
        DiscoveryStore.get(player).ifPresent(data -> {
            for (DragonType type : DragonType.values()) {
                if (data.hasEncountered(type)) reach(player, MET, type);
                if (data.hasTamed(type)) reach(player, TAMED, type);
                if (data.isBonded(type)) reach(player, BONDED, type);
                if (!data.facts(type).isEmpty()) wrote(player, data, type);
            }
            // Variants are fired once with no species, not once per dragon type.
            if (!data.seenVariants().isEmpty()) reach(player, VARIANT, (DragonType) null);
        });
    }

    private static void lookForRoosts(MinecraftServer server) {
        // Skips every tick not divisible by 40. For example, tick 80 scans and ticks 81 to 119 do
        // not.
        if (server.getTickCount() % ROOST_PERIOD != 0) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isSpectator()) continue;
            net.minecraft.core.BlockPos at = player.blockPosition();
            // Occupancy.ANY counts a roost whether or not it is occupied. Only presence within
            // range matters, not which roost is closest.
            boolean near = player.serverLevel().getPoiManager()
                    .findClosest(poi -> poi.is(ROOST_POI), at, ROOST_RANGE,
                            net.minecraft.world.entity.ai.village.poi.PoiManager.Occupancy.ANY)
                    .isPresent();
            if (near) reach(player, ROOST, (DragonType) null);
        }
    }
}
