package net.lannefen.liberanimalium.spawn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.body.locomotion.ModeChangeCause;
import net.lannefen.liberanimalium.body.locomotion.transition.LocomotionTransition;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.compat.Entities;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.variant.CreatureVariant;
import net.lannefen.liberanimalium.variant.CreatureVariants;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class FaunaSpawner {

    private FaunaSpawner() {
    }

    /**
     * One pass per spawning host every {@code period} ticks. Offsetting the clock by the host's name
     * spreads the hosts' passes across the cycle.
     */
    public static void onLevelTick(Level level) {
        // Only the server level spawns. Client-side ticks end here.
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // The gamerule is honoured before any of our own configuration is read.
        if (!server.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) {
            return;
        }
        long now = server.getGameTime();
        // The census is built only when some host is actually due, and then shared by every host
        // that runs on this tick.
        Census census = null;
        for (String host : SpawnRules.hosts()) {
            SpawnSettings settings = SpawnSettings.of(host);
            if (!settings.enabled()) {
                continue;
            }
            // Offsetting by the host's own name stops every host's passes landing on one tick.
            if (Math.floorMod(now + host.hashCode(), settings.periodTicks()) != 0) {
                // The remainder is zero once per period whatever the sign of the hash. With a hash
                // of -7 and a period of 20, this host runs on ticks 7, 27, 47 and so on. A period
                // of zero throws.
                continue;
            }
            if (census == null) {
                census = Census.of(server);
            }
            // spawnOne adds every creature to this shared census, so hosts running later on this
            // tick see what earlier hosts spawned.
            pass(server, host, settings, census);
        }
    }

    private static void pass(ServerLevel level, String host, SpawnSettings settings, Census census) {
        List<ServerPlayer> players = watchers(level);
        if (players.isEmpty()) {
            return; // no one to spawn around.
        }
        SpawnLog log = SpawnLog.of(host);
        // The roostless total is checked twice: once up front to skip the search altogether when this
        // host has no room, and per chunk inside it, so the pass stops once the cap is reached.
        int cap = roostlessCapNow(level, host, settings, players.size());
        if (census.roostless(host) >= cap) {
            log.refused("pass skipped: roostless cap " + cap + " full");
            return;
        }
        // Shuffled, so when the pass runs out of roostless room it has sampled an even spread of
        // chunks rather than always the same ones first.
        List<ChunkPos> chunks = new ArrayList<>(chunksNear(level, players));
        // nextInt(i + 1) includes i, so an element may stay where it is. That keeps every order of
        // the chunks equally likely.
        for (int i = chunks.size() - 1; i > 0; i--) {
            Collections.swap(chunks, i, level.random.nextInt(i + 1));
        }
        for (ChunkPos chunk : chunks) {
            if (census.roostless(host) >= cap) {
                // Returning here also skips the beacon rules below, as does the early return when
                // the cap is already full.
                return; // the room is full; the rest of the pass would only refuse, one by one.
            }
            tryChunk(level, host, settings, census, players, chunk);
        }
        // Beacon rules are served after the wild pass.
        for (SpawnRule rule : SpawnRules.of(host)) {
            if (rule.beacon() != null) {
                beacons(level, rule, settings, census, players);
            }
        }
    }

    /** This host's roostless cap for the current player count, scaled by the abundance tide now. */
    public static int roostlessCapNow(ServerLevel level, String host, SpawnSettings settings,
                                      int players) {
        return SpawnSettings.scaled(settings.roostlessCap(players), AbundanceField.tide(
                level.getSeed(), host, level.getGameTime(), settings.abundance()));
    }

    // Beacon spawning
    /**
     * Places a beacon rule's creatures at a random point within the beacon radius of each creature
     * of its kind that is due to call, under the same refusals and caps as a wild draw.
     */
    private static void beacons(ServerLevel level, SpawnRule rule, SpawnSettings settings,
                                Census census, List<ServerPlayer> players) {
        SpawnRule.Beacon beacon = rule.beacon();
        SpawnLog log = SpawnLog.of(rule.host());
        RandomSource random = level.random;
        String id = rule.id().toString();
        for (Census.Entry caller : census.beacons(rule.typeId(), beacon.everyTicks(), settings.periodTicks())) {
            // Enough of its kind already around the caller.
            if (census.nearOfType(rule.typeId(), caller.position(), beacon.radius()) >= beacon.maxKin()) {
                log.refused(id, "beacon: " + beacon.maxKin() + " kin already around it");
                continue;
            }
            double angle = random.nextDouble() * Math.PI * 2.0;
            // A plain uniform reach would put half the points inside half the radius, which is
            // only a quarter of the disc. The square root evens this out, so with a radius of 16
            // half the points land beyond about 11.3 blocks.
            double reach = Math.sqrt(random.nextDouble()) * beacon.radius(); // spread evenly over the disc.
            int x = Mth.floor(caller.position().x + Math.cos(angle) * reach);
            int z = Mth.floor(caller.position().z + Math.sin(angle) * reach);
            // Only x and z pick the chunk, so a y of 0 tests the whole column. A point in an
            // unloaded chunk is dropped without a log line.
            if (!level.hasChunkAt(new BlockPos(x, 0, z))) {
                continue;
            }
            int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            // A height drawn evenly from the bottom of the world to the surface, both ends
            // included, handed to the placement together with the surface height.
            BlockPos vanilla = new BlockPos(x, Mth.randomBetweenInclusive(random,
                    level.getMinBuildHeight(), surface), z);
            BlockPos at = rule.placement().point(level, rule, vanilla, surface, new Placement.Column(x, z), random);
            String why = at == null ? noPoint(rule.placement())
                    : refusal(level, rule, at, census, settings, players);
            String where = "beacon " + Mth.floor(caller.position().x) + " " + Mth.floor(caller.position().z);
            // The specials are resolved only when the placement found a point.
            SpawnRule call = at == null ? rule
                    : rule.resolve(rule.held(contextAt(level, rule, at, census, players)));
            // Chance is rolled only once every refusal has passed, and from the resolved rule, so
            // a special that sets the chance is honoured.
            if (why == null && random.nextFloat() >= call.chance()) {
                why = "its chance did not come up";
            }
            if (why != null) {
                log.refused(id, "beacon: " + why);
                log.tried(false, where + " - " + id + ": " + why);
                continue;
            }
            // spawnOne adds each creature to the census, so the next caller's kin count and every
            // cap already include this group.
            int spawned = spawnGroup(level, call, at, census, true);
            log.refused(id, spawned > 0 ? "SPAWNED" : "the group found no room");
            log.tried(true, where + " - " + id + ": spawned " + spawned + " " + rule.typeId());
        }
    }

    private static String noPoint(Placement placement) {
        return placement == Placement.AIR
                ? "no air at its height in the column"
                : "no cave floor in the column at its depth";
    }

    // Wild spawning
    /** Every player who is part of the world, not a spectator. */
    private static List<ServerPlayer> watchers(ServerLevel level) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator()) {
                out.add(player);
            }
        }
        return out;
    }

    /**
     * The chunks worth sampling this pass: every chunk within 128 blocks of every player, swept as a
     * disc rather than a square box.
     */
    private static Set<ChunkPos> chunksNear(ServerLevel level, List<ServerPlayer> players) {
        // A set, so a chunk near several players is sampled once per pass rather than once per
        // player.
        Set<ChunkPos> out = new LinkedHashSet<>();
        double reach = 128.0;
        for (ServerPlayer player : players) {
            ChunkPos at = player.chunkPosition();
            for (int dx = -SpawnTuning.CHUNK_REACH; dx <= SpawnTuning.CHUNK_REACH; dx++) {
                for (int dz = -SpawnTuning.CHUNK_REACH; dz <= SpawnTuning.CHUNK_REACH; dz++) {
                    ChunkPos chunk = new ChunkPos(at.x + dx, at.z + dz);
                    // Measured to the chunk's middle, so a chunk is kept whole or lost whole rather
                    // than shaved at its edge.
                    double cx = chunk.getMiddleBlockX() + 0.5 - player.getX();
                    double cz = chunk.getMiddleBlockZ() + 0.5 - player.getZ();
                    // Squares are compared to spare a square root. The box is 8 chunks, or 128
                    // blocks, either way, so it covers the disc. With the player on a chunk's
                    // middle block, the chunk 8 away along an axis is exactly 128 blocks off and
                    // is dropped, since the test is >=.
                    if (cx * cx + cz * cz >= reach * reach) {
                        continue;
                    }
                    // Only chunks where natural spawning is allowed and that lie inside the world
                    // border.
                    if (!level.isNaturalSpawningAllowed(chunk) || !level.getWorldBorder().isWithinBounds(chunk)) {
                        continue;
                    }
                    out.add(chunk);
                }
            }
        }
        return out;
    }

    private record Candidate(SpawnRule rule, BlockPos at) {
    }

    /** Picks a random column in the chunk, collects every rule that would pass there, and spawns a
     *  group of one of them, drawn by weight. */
    private static void tryChunk(ServerLevel level, String host, SpawnSettings settings, Census census,
                                 List<ServerPlayer> players, ChunkPos chunk) {
        RandomSource random = level.random;
        int x = chunk.getMinBlockX() + random.nextInt(16);
        int z = chunk.getMinBlockZ() + random.nextInt(16);
        int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        BlockPos vanilla = new BlockPos(x, Mth.randomBetweenInclusive(random,
                level.getMinBuildHeight(), surface), z);
        SpawnLog log = SpawnLog.of(host);
        List<Candidate> passing = new ArrayList<>();
        List<SpawnRule> rules = SpawnRules.of(host);
        // One column is shared by every rule tried here.
        Placement.Column column = new Placement.Column(x, z);
        for (SpawnRule rule : rules) {
            // A beacon rule spawns only beside a calling creature, never in a free draw.
            if (rule.beacon() != null) {
                continue;
            }
            BlockPos at = rule.placement().point(level, rule, vanilla, surface, column, random);
            String why = at == null ? noPoint(rule.placement())
                    : refusal(level, rule, at, census, settings, players);
            if (why == null) {
                // The rule is resolved before the draw, so a special's weight bonus changes its
                // odds in the draw. The context is built only for a point that passed every
                // refusal.
                passing.add(new Candidate(rule.resolve(rule.held(contextAt(level, rule, at, census, players))), at));
            } else {
                log.refused(rule.id().toString(), why);
            }
        }
        if (passing.isEmpty()) {
            log.tried(false, "column " + vanilla.getX() + " " + vanilla.getZ()
                    + " - none of " + rules.size() + " rules passed");
            return;
        }
        // Weighted pick between the rules that fit.
        Candidate pick = draw(passing, random);
        SpawnRule rule = pick.rule();
        String where = pick.at().getX() + " " + pick.at().getY() + " " + pick.at().getZ();
        // A rule refused by its chance ends this column's turn. No other passing rule is drawn in
        // its place.
        if (random.nextFloat() >= rule.chance()) {
            log.refused(rule.id().toString(), "its chance did not come up");
            log.tried(true, where + " - " + rule.id() + ": its chance did not come up");
            return;
        }
        int spawned = spawnGroup(level, rule, pick.at(), census, true);
        log.refused(rule.id().toString(), spawned > 0 ? "SPAWNED" : "the group found no room");
        log.tried(true, where + " - " + rule.id() + ": spawned " + spawned
                + " " + rule.typeId());
    }

    /** One roll weighted by each rule's own weight. */
    private static Candidate draw(List<Candidate> passing, RandomSource random) {
        int total = 0;
        for (Candidate c : passing) {
            total += c.rule().weight();
        }
        // nextInt throws unless the weights sum to more than zero. Weights 3 and 1 give a total of
        // 4, so rolls 0 to 2 take the first candidate and roll 3 takes the second.
        int roll = random.nextInt(total);
        for (Candidate c : passing) {
            roll -= c.rule().weight();
            if (roll < 0) {
                return c;
            }
        }
        // With non-negative weights the loop always returns before reaching this line.
        return passing.get(passing.size() - 1);
    }

    /** The live facts at a place a rule already fits: the nearest watcher and the profile. */
    private static SpawnContext contextAt(ServerLevel level, SpawnRule rule, BlockPos at,
                                          Census census, List<ServerPlayer> players) {
        Vec3 point = Vec3.atBottomCenterOf(at);
        ServerPlayer nearest = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer player : players) {
            double d = player.position().distanceTo(point);
            if (d < best) {
                best = d;
                nearest = player;
            }
        }
        return new SpawnContext(level, at, rule, SpawnSpecies.profileOf(rule.type(), level),
                census, nearest, level.random);
    }

    /**
     * Why this host cannot put another wild creature at this point, or {@code null} if it can. The
     * roostless caps are checked first, then the rule's own caps, then the density near players.
     */
    @Nullable
    static String capRefusal(SpawnRule rule, Vec3 point, Census census,
                             SpawnSettings settings, List<Vec3> players, long seed, long gameTime) {
        double tide = AbundanceField.tide(seed, rule.host(), gameTime, settings.abundance());
        int roostless = SpawnSettings.scaled(settings.roostlessCap(players.size()), tide);
        if (census.roostless(rule.host()) >= roostless) {
            return "roostless cap " + roostless + " full";
        }
        double abundance = AbundanceField.of(seed, rule.typeId(), point.x, point.z,
                gameTime, settings.abundance());
        // An abundance of zero or less refuses outright, before any cap scaled by it is worked
        // out.
        if (abundance <= 0.0) {
            return "the kind is absent here now";
        }
        int speciesRoostless = SpawnSettings.scaled(settings.speciesRoostlessCap(players.size()), abundance);
        if (census.roostlessOfType(rule.typeId()) >= speciesRoostless) {
            return "species share " + speciesRoostless + " of the roostless cap full";
        }
        // A negative world cap means there is none. Zero refuses every wild spawn of the rule.
        if (rule.worldCap() >= 0 && census.roostlessOf(rule) >= rule.worldCap()) {
            return "world cap " + rule.worldCap() + " full";
        }
        // A radius of zero or less turns the radius cap off.
        if (rule.radiusCap() > 0
                && census.nearOf(rule, point, rule.radiusCap()) >= rule.radiusMax()) {
            return "radius cap " + rule.radiusMax() + " within " + rule.radiusCap() + " full";
        }
        // Only players within the density radius of the point are checked, and the density is
        // counted around the player, not around the point.
        for (Vec3 player : players) {
            if (player.distanceTo(point) > settings.densityRadius()) {
                continue;
            }
            if (census.near(rule.host(), player, settings.densityRadius()) >= settings.densityCap()) {
                return "density cap " + settings.densityCap() + " full near a player";
            }
            // This species' slice of that room, scaled by the same abundance as its own cap.
            int speciesDensity = SpawnSettings.scaled(settings.speciesDensityCap(), abundance);
            if (census.nearOfType(rule.typeId(), player, settings.densityRadius()) >= speciesDensity) {
                return "species share " + speciesDensity + " of the density cap full near a player";
            }
        }
        return null;
    }

    private static List<Vec3> positions(List<ServerPlayer> players) {
        List<Vec3> out = new ArrayList<>(players.size());
        for (ServerPlayer player : players) {
            out.add(player.position());
        }
        return out;
    }

    /**
     * Why a rule cannot put a group at {@code at}, or {@code null} if it can.
     */
    @Nullable
    public static String refusal(ServerLevel level, SpawnRule rule, BlockPos at, Census census,
                                 SpawnSettings settings, List<ServerPlayer> players) {
        Vec3 point = Vec3.atBottomCenterOf(at);
        ServerPlayer nearest = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer player : players) {
            double d = player.position().distanceTo(point);
            if (d < best) {
                best = d;
                nearest = player;
            }
        }
        SpeciesProfile species = SpawnSpecies.profileOf(rule.type(), level);
        double keep = settings.guard().playerDistance(species == null ? 0.0 : species.senses().sightRadius());
        // With no players, best stays at Double.MAX_VALUE and this guard never refuses. A species
        // without a profile gets the distance for a sight radius of zero.
        if (best < keep) {
            return "within " + (int) keep + " blocks of a player";
        }
        SpawnContext context = new SpawnContext(level, at, rule, species, census, nearest, level.random);
        // The where-conditions are checked first; the other conditions run after the placement
        // checks below.
        for (SpawnCondition condition : rule.conditions()) {
            if (WHERE.contains(condition.name()) && !condition.test(context)) {
                return "condition " + condition.name();
            }
        }
        // Keep clear of the world spawn.
        if (Math.sqrt(level.getSharedSpawnPos().distToCenterSqr(point)) < 24.0) {
            // This is a three-dimensional distance from the centre of the spawn block, so a cave
            // 30 blocks straight below the world spawn is already clear.
            return "within 24 blocks of the world spawn";
        }
        // Keep clear of the players' respawn points.
        if (nearHome(level, point, settings.guard())) {
            return "within " + (int) settings.guard().homeRadius() + " blocks of a player's home";
        }
        String capped = capRefusal(rule, point, census, settings, positions(players),
                level.getSeed(), level.getGameTime());
        if (capped != null) {
            return capped;
        }
        // Sight is judged at the creature's mid-height, not at its feet.
        for (ServerPlayer player : players) {
            // Every watcher is tested, not just the nearest. These ray casts run only for points
            // that have already cleared the distance guards and the caps.
            if (seenBy(level, player, point.add(0.0, rule.type().getHeight() * 0.5, 0.0))) {
                return "in a player's view";
            }
        }
        String placed = rule.placement().refusal(level, rule.type(), at, level.random);
        if (placed != null) {
            return placed;
        }
        // An air spawn is for the kinds that fly.
        if (rule.placement() == Placement.AIR && species != null && !SpawnSpecies.flies(species)) {
            return "an air spawn for a species that does not fly";
        }
        // The remaining live conditions.
        for (SpawnCondition condition : rule.conditions()) {
            if (!WHERE.contains(condition.name()) && !condition.test(context)) {
                return "condition " + condition.name();
            }
        }
        return null;
    }

    /** Whether the point is guarded by the respawn position of any player in this dimension. */
    static boolean nearHome(ServerLevel level, Vec3 point, SpawnSettings.Guard guard) {
        if (guard.homeRadius() <= 0.0) {
            return false;
        }
        // Every player on the server is walked, spectators included, so a spectator's respawn
        // point guards as well. Only the home's x and z count, taken at the centre of its block.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            BlockPos home = player.getRespawnPosition();
            if (home != null && player.getRespawnDimension() == level.dimension()
                    && guard.guards(point.x, point.z, home.getX() + 0.5, home.getZ() + 0.5)) {
                return true;
            }
        }
        return false;
    }

    /** The conditions about where a spawn is, checked before the other refusals. */
    private static final Set<String> WHERE = Set.of("biome", "dimension");

    /** Whether the player could see the point: within 128 blocks, inside a 70-degree cone of view,
     *  and with no block in between. */
    static boolean seenBy(ServerLevel level, ServerPlayer player, Vec3 point) {
        Vec3 eye = player.getEyePosition();
        Vec3 to = point.subtract(eye);
        double distance = to.length();
        // A point within a millionth of a block of the eye counts as unseen. This also keeps the
        // scale below from dividing by zero.
        if (distance > SpawnTuning.VIEW_RANGE || distance < 1.0e-6) {
            return false;
        }
        double cos = player.getViewVector(1.0F).dot(to.scale(1.0 / distance));
        // The limit is 70 degrees either side of the view line, a cone 140 degrees across. Cos 70
        // degrees is about 0.342, so a point 45 degrees off (cos 0.707) is inside it.
        if (cos < Math.cos(Math.toRadians(SpawnTuning.VIEW_HALF_ANGLE))) {
            return false; // outside the 70-degree cone of sight.
        }
        // Fluids are ignored, so water does not hide a point. Only a clear line, a MISS, counts as
        // seen.
        return level.clip(new ClipContext(eye, point,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
    }

    /**
     * Places a group of one rule at {@code at}, then grows it by hopping outwards, and reports how
     * many were actually spawned. Each member is separately checked for room, so a group fills
     * whatever space there is rather than failing outright. When {@code capped}, the caps are checked
     * per member, so a group answers to the same limits as single draws.
     */
    public static int spawnGroup(ServerLevel level, SpawnRule rule, BlockPos at, Census census, boolean capped) {
        RandomSource random = level.random;
        SpeciesProfile species = SpawnSpecies.profileOf(rule.type(), level);
        // A solitary creature is placed alone however the rule is sized.
        int max = species != null && !SpawnSpecies.livesInGroups(species) ? 1 : rule.groupMax();
        // min is clipped to max so the draw below never gets a floor above its ceiling. A solitary
        // species whose rule asks for 4 to 6 gets exactly 1.
        int min = Math.min(rule.groupMin(), max);
        int count = Mth.randomBetweenInclusive(random, min, max);
        SpawnSettings settings = SpawnSettings.of(rule.host());
        // Player positions and the game time are read once for the whole group. Only the census
        // changes from member to member.
        List<Vec3> players = positions(watchers(level));
        long seed = level.getSeed();
        long time = level.getGameTime();
        // The caps are checked again before the first member is placed.
        if (capped && capRefusal(rule, Vec3.atBottomCenterOf(at), census, settings,
                players, seed, time) != null) {
            return 0;
        }
        int spawned = spawnOne(level, rule, at, census) ? 1 : 0;
        if (spawned == 0) {
            return 0;
        }
        // Up to 3 walks of 4 hops, each walk starting back at the first member. A hop moves
        // between -5 and +5 blocks on each axis, most often near 0, so four hops reach at most 20
        // blocks out.
        for (int tries = 0; tries < SpawnTuning.GROUP_TRIES && spawned < count; tries++) {
            int x = at.getX();
            int z = at.getZ();
            for (int hop = 0; hop < SpawnTuning.GROUP_HOPS && spawned < count; hop++) {
                x += random.nextInt(6) - random.nextInt(6);
                z += random.nextInt(6) - random.nextInt(6);
                BlockPos next = rule.placement().hop(level, rule.type(), new BlockPos(x, at.getY(), z));
                // A hop refused by its placement is skipped, but the next hop still walks on from
                // it. A full cap, by contrast, stops the whole group.
                if (next == null || rule.placement().refusal(level, rule.type(), next, random) != null) {
                    continue;
                }
                if (capped && capRefusal(rule, Vec3.atBottomCenterOf(next), census, settings,
                        players, seed, time) != null) {
                    // The caps are full, so the group grows no further.
                    return spawned;
                }
                if (spawnOne(level, rule, next, census)) {
                    spawned++;
                }
            }
        }
        return spawned;
    }

    /** Creates one creature at {@code at} and adds it to the world and the census, or discards it. */
    private static boolean spawnOne(ServerLevel level, SpawnRule rule, BlockPos at, Census census) {
        Entity made = rule.type().create(level);
        if (made instanceof Mob mob) {
            mob.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                    level.random.nextFloat() * 360.0F, 0.0F);
            // Genetics are set before the spawn is finalized.
            if (mob instanceof FaunaBase creature) {
                creature.presetSpawnGenetics(rule.genetics());
                // The rule pins a variant when it names one.
                if (rule.variant() != null) {
                    CreatureVariant variant = CreatureVariants.get(rule.variant());
                    // A variant of another entity type is not applied.
                    if (variant != null && variant.type() == rule.type()) {
                        creature.applyVariant(variant);
                    }
                }
            }
            Entities.finalizeSpawn(mob, level, level.getCurrentDifficultyAt(at), MobSpawnType.NATURAL);
            level.addFreshEntityWithPassengers(mob);
            // An air spawn is asked to take off right away.
            if (mob instanceof FaunaBase creature && rule.placement() == Placement.AIR) {
                // The takeoff is requested only after the creature has been added to the level.
                creature.getLocomotionOrchestrator()
                        .requestTransition(LocomotionTransition.TAKEOFF, ModeChangeCause.SPAWN);
            }
            // Counted at once, so the next member's cap check already includes it.
            census.add(Census.entryOf(mob, SpeciesAssets.hostOf(mob)));
            return true;
        }
        // create may give null or an entity that is not a Mob. Such an entity is discarded and
        // nothing is counted.
        if (made != null) {
            made.discard();
        }
        return false;
    }

    // Diagnostics
    /**
     * Why a rule can or cannot spawn at one chosen place: every gate's own number, each
     * condition's verdict, and the weight, chance and group size the rule would resolve to there.
     */
    public static List<String> explain(ServerLevel level, SpawnRule rule, BlockPos at) {
        List<String> out = new ArrayList<>();
        // A fresh census is built for each report, apart from any pass.
        Census census = Census.of(level);
        SpawnSettings settings = SpawnSettings.of(rule.host());
        List<Vec3> players = positions(watchers(level));
        // The species caps are scaled by the abundance here, so the report shows the number the
        // gate is actually using.
        double abundance = AbundanceField.of(level.getSeed(), rule.typeId(),
                at.getX(), at.getZ(), level.getGameTime(), settings.abundance());
        // The abundance prints as a whole percentage, so 0.42 shows as 42%.
        out.add("roostless " + census.roostless(rule.host()) + "/"
                + roostlessCapNow(level, rule.host(), settings, players.size())
                + " | " + rule.typeId() + " " + census.roostlessOfType(rule.typeId()) + "/"
                + SpawnSettings.scaled(settings.speciesRoostlessCap(players.size()), abundance)
                + String.format(Locale.ROOT, " | abundance here %.0f%%", 100.0 * abundance)
                + (settings.enabled() ? "" : " (spawning off for " + rule.host() + ")"));
        if (rule.beacon() != null) {
            out.add("beacon: spawns only within " + rule.beacon().radius() + " of a wild "
                    + rule.typeId() + ", once in every " + rule.beacon().everyTicks()
                    + " ticks of its life, up to " + rule.beacon().maxKin() + " kin");
        }
        String capped = capRefusal(rule, Vec3.atBottomCenterOf(at), census, settings, players,
                level.getSeed(), level.getGameTime());
        out.add("caps: " + (capped == null ? "room" : capped));
        String placed = rule.placement().refusal(level, rule.type(), at, level.random);
        out.add("placement " + rule.placement().name().toLowerCase(Locale.ROOT)
                + ": " + (placed == null ? "ok" : placed));
        out.add("home guard " + (int) settings.guard().homeRadius() + ": "
                + (nearHome(level, Vec3.atBottomCenterOf(at), settings.guard()) ? "FAIL" : "clear"));
        SpeciesProfile species = SpawnSpecies.profileOf(rule.type(), level);
        // A distance of -1 puts no limit on how far the nearest player may be.
        ServerPlayer nearest = level.getNearestPlayer(at.getX(), at.getY(), at.getZ(), -1.0D, false)
                instanceof ServerPlayer p ? p : null;
        SpawnContext context = new SpawnContext(level, at, rule, species, census, nearest, level.random);
        // Every condition is reported in the rule's order, with no early stop and no split into
        // where-conditions first.
        for (SpawnCondition condition : rule.conditions()) {
            out.add(condition.name() + ": " + (condition.test(context) ? "pass" : "FAIL"));
        }
        if (rule.conditions().isEmpty()) {
            out.add("no conditions");
        }
        // The specials are read at this place, since they change the weight the draw starts from.
        List<SpawnRule.Special> held = rule.held(context);
        for (SpawnRule.Special special : rule.specials()) {
            boolean holds = held.contains(special);
            out.add("special " + special.condition().name()
                    + (special.weight() > 0 ? " +" + special.weight() : "")
                    + (special.set().equals(SpawnRule.Overrides.NONE) ? "" : " (sets)")
                    + ": " + (holds ? "holds" : "not now"));
        }
        // The rule as it would actually be rolled here.
        SpawnRule now = rule.resolve(held);
        // The chance is shown out of 100, so a chance of 0.25 prints as 25 in 100.
        out.add(String.format(Locale.ROOT, "weight %d -> %d: %.0f in 100 | group %d-%d%s",
                rule.weight(), now.weight(), 100.0F * now.chance(),
                now.groupMin(), now.groupMax(),
                now.variant() == null ? "" : " | variant " + now.variant()));
        if (now.variant() != null) {
            CreatureVariant variant = CreatureVariants.get(now.variant());
            // Each way a named variant ends up as a plain spawn gets its own message.
            out.add("variant " + now.variant() + ": "
                    + (variant == null ? "not loaded (spawns plain)"
                    : variant.type() != rule.type() ? "of another entity type (spawns plain)"
                    : "loaded"));
        }
        return out;
    }
}
