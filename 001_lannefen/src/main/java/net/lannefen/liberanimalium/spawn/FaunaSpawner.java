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

/**
 * The engine. On each host's period it tries one random column in every chunk near the
 * players, over every host in {@link SpawnRules}.
 *
 * <p>Each attempt asks every rule of the host whether it could stand on the column, and
 * the rules that could draw by weight.
 *
 * <p>The caps themselves live in {@link #refusal}, asked on the point a rule's {@link
 * Placement} makes of the column, and asked again on every hop of a group.
 */
public final class FaunaSpawner {

    private FaunaSpawner() {}

    /**
     * The conditions about where a spot is, asked before the guards and the caps; the
     * rest are asked last.
     */
    private static final Set<String> WHERE = Set.of("biome", "dimension");

    /** Called off the tick hook. */
    public static void onLevelTick(Level level) {
        // Only server levels spawn. Client levels return at once.
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        long now = server.getGameTime();
        // The dwell tally runs before the mob-spawning rule is read, so the lived-in guard keeps
        // learning while spawning is off.
        dwell(server, now);

        // The dwelling tally runs whatever the mob-spawning rule says.
        if (!server.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) {
            return;
        }
        // One census serves every host that is due on this tick. spawnOne adds each new creature
        // to it, so a later host in the loop sees the earlier host's spawns.
        Census census = null; // built once, only if a host is due
        for (String host : SpawnRules.hosts()) {
            SpawnSettings settings = SpawnSettings.of(host);
            // The host's hash offsets each host's clock so hosts sharing a period do not all fire
            // on the same tick. floorMod keeps the result in [0, period) even when the hash is
            // negative; with period 400 and hash -7, the host fires at tick 407, 807 and so on.
            if (!settings.enabled() || Math.floorMod(now + host.hashCode(), settings.periodTicks()) != 0) {
                continue;
            }
            if (census == null) {
                census = Census.of(server);
            }
            pass(server, host, settings, census);
        }
    }

    /**
     * One pass of one host: one column in every chunk near a player, in random order,
     * then the host's beacon rules.
     */
    private static void pass(ServerLevel level, String host, SpawnSettings settings, Census census) {
        List<ServerPlayer> players = watchers(level);
        if (players.isEmpty()) {
            return;
        }
        SpawnLog log = SpawnLog.of(host);
        // The columns are skipped only when the roostless cap is full around every player.
        List<Vec3> around = positions(players);
        // Each player's cap counts the players within the roostless radius of that player, the
        // player included. Two players 20 blocks apart with a radius of 64 each get the cap for 2.
        // Room around any one player is enough.
        boolean room = false;
        for (Vec3 player : around) {
            int cap = regionalCap(level, host, settings, player, around);
            if (census.roostless(host, player, settings.roostlessRadius()) < cap) {
                room = true;
            }
        }
        if (!room) {
            log.refused("pass skipped: the roostless cap is full around every player");
        } else {
            List<ChunkPos> chunks = new ArrayList<>(chunksNear(level, players));
            // Fisher-Yates shuffle. nextInt(i + 1) includes i itself, which keeps every order
            // equally likely.
            for (int i = chunks.size() - 1; i > 0; i--) {
                Collections.swap(chunks, i, level.random.nextInt(i + 1));
            }

            for (ChunkPos chunk : chunks) {
                tryChunk(level, host, settings, census, players, chunk);
            }
        }

        // Beacon rules run whether or not the columns were skipped.
        for (SpawnRule rule : SpawnRules.of(host)) {
            if (rule.beacon() != null) {
                beacons(level, rule, settings, census, players);
            }
        }
    }

    /** The roostless cap at a point, scaled by the players near it. */
    public static int regionalCap(ServerLevel level, String host, SpawnSettings settings, Vec3 at,
                                  List<Vec3> players) {
        return roostlessCapNow(level, host, settings, playersNear(settings, at, players));
    }

    /**
     * How many of these players stand within the roostless radius of the point. Never
     * below one.
     */
    static int playersNear(SpawnSettings settings, Vec3 at, List<Vec3> players) {
        double r2 = settings.roostlessRadius() * settings.roostlessRadius();
        int n = 0;
        for (Vec3 p : players) {
            double dx = p.x - at.x;
            double dz = p.z - at.z;
            if (dx * dx + dz * dz <= r2) {
                n++;
            }
        }
        // The floor of one means a point with no player nearby still gets the single-player cap,
        // never a zero one.
        return Math.max(1, n);
    }

    /**
     * The roostless cap of `host` for a player count, scaled by the host's abundance tide
     * at the world's current time.
     */
    public static int roostlessCapNow(ServerLevel level, String host, SpawnSettings settings, int players) {
        return SpawnSettings.scaled(settings.roostlessCap(players),
                AbundanceField.tide(level.getSeed(), host, level.getGameTime(), settings.abundance()));
    }

    /**
     * Spawn a rule's callers near the wild creatures of its type that are due, with the
     * same checks a column gets, unless enough kin already stand around the caller.
     */
    private static void beacons(ServerLevel level, SpawnRule rule, SpawnSettings settings, Census census,
                                List<ServerPlayer> players) {
        SpawnRule.Beacon beacon = rule.beacon();
        SpawnLog log = SpawnLog.of(rule.host());
        RandomSource random = level.random;
        String id = rule.id().toString();
        for (Census.Entry caller : census.beacons(rule.typeId(), beacon.everyTicks(), settings.periodTicks())) {
            if (census.nearOfType(rule.typeId(), caller.position(), beacon.radius()) >= beacon.maxKin()) {
                log.refused(id, "beacon: " + beacon.maxKin() + " kin already around it");
                continue;
            }
            double angle = random.nextDouble() * Math.PI * 2.0;
            // The square root spreads points evenly over the disc's area. Without it, half the
            // points would fall within half the radius, which is only a quarter of the area.
            double reach = Math.sqrt(random.nextDouble()) * beacon.radius();
            int x = Mth.floor(caller.position().x + Math.cos(angle) * reach);
            int z = Mth.floor(caller.position().z + Math.sin(angle) * reach);
            // Columns in unloaded chunks are skipped rather than read.
            if (!level.hasChunkAt(new BlockPos(x, 0, z))) {
                continue;
            }
            int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            // Y is drawn between the minimum build height and the surface, both inclusive. The
            // placement may use it or replace it.
            BlockPos vanilla = new BlockPos(x, Mth.randomBetweenInclusive(random, level.getMinBuildHeight(), surface), z);
            BlockPos at = rule.placement().point(level, rule, vanilla, surface,
                    new Placement.Column(x, z), random);
            String why = at == null ? noPoint(rule.placement())
                    : refusal(level, rule, at, census, settings, players);
            String where = "beacon " + Mth.floor(caller.position().x) + " " + Mth.floor(caller.position().z);
            // The rule as the specials that hold at the point resolve it.
            SpawnRule call = at == null ? rule : rule.resolve(rule.held(contextAt(level, rule, at, census, players)));
            // The chance is rolled only after every check passes. nextFloat is in [0, 1), so a
            // chance of 1 always passes and 0 never does.
            if (why == null && random.nextFloat() >= call.chance()) {
                why = "its chance did not come up";
            }
            if (why != null) {
                log.refused(id, "beacon: " + why);
                log.tried(false, where + " - " + id + ": " + why);
                continue;
            }

            int spawned = spawnGroup(level, call, at, census, true);
            log.refused(id, spawned > 0 ? "SPAWNED" : "the group found no room");
            log.tried(true, where + " - " + id + ": spawned " + spawned + " " + rule.typeId());
        }
    }

    private static String noPoint(Placement placement) {
        return placement == Placement.AIR ? "no air at its height in the column"
                : "no cave floor in the column at its depth";
    }

    /** The players the spawner works around: everyone not spectating. */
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
     * The chunks near a player that may be spawned in: within reach, natural spawning
     * allowed, and inside the world border. Order is players then rows; the caller
     * shuffles.
     */
    private static Set<ChunkPos> chunksNear(ServerLevel level, List<ServerPlayer> players) {
        // A chunk near several players appears only once, so it gets one column per pass. The
        // linked set keeps insertion order before the shuffle.
        Set<ChunkPos> out = new LinkedHashSet<>();
        double reach = 128.0; // mob-spawn range around a player
        for (ServerPlayer player : players) {
            ChunkPos at = player.chunkPosition();
            // ±8 chunks covers the 128-block reach, and the distance test below trims the corners
            // of that square.
            for (int dx = -SpawnTuning.CHUNK_REACH; dx <= SpawnTuning.CHUNK_REACH; dx++) {
                for (int dz = -SpawnTuning.CHUNK_REACH; dz <= SpawnTuning.CHUNK_REACH; dz++) {
                    ChunkPos chunk = new ChunkPos(at.x + dx, at.z + dz);
                    // The distance is measured from the chunk's middle block to the player, and a
                    // chunk exactly at reach is excluded.
                    double cx = chunk.getMiddleBlockX() + 0.5 - player.getX();
                    double cz = chunk.getMiddleBlockZ() + 0.5 - player.getZ();
                    if (cx * cx + cz * cz >= reach * reach || !level.isNaturalSpawningAllowed(chunk)
                            || !level.getWorldBorder().isWithinBounds(chunk)) {
                        continue;
                    }
                    out.add(chunk);
                }
            }
        }
        return out;
    }

    /** A rule that could stand on a column: the rule, and the point it would stand on. */
    private record Candidate(SpawnRule rule, BlockPos at) { }

    /**
     * Try one random column of the chunk: every rule of the host that is not a beacon
     * asks whether it could stand there, one of those that can is drawn by weight, and
     * then it rolls its chance.
     *
     * <p>The draw is over the rules that pass, not over all rules: a kind that cannot land
     * on this column does not take its weight away from the ones that could.
     */
    private static void tryChunk(ServerLevel level, String host, SpawnSettings settings, Census census,
                                 List<ServerPlayer> players, ChunkPos chunk) {
        RandomSource random = level.random;
        int x = chunk.getMinBlockX() + random.nextInt(16);
        int z = chunk.getMinBlockZ() + random.nextInt(16);
        int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        BlockPos vanilla = new BlockPos(x, Mth.randomBetweenInclusive(random, level.getMinBuildHeight(), surface), z);
        SpawnLog log = SpawnLog.of(host);

        List<Candidate> passing = new ArrayList<>();
        List<SpawnRule> rules = SpawnRules.of(host);
        Placement.Column column = new Placement.Column(x, z);
        for (SpawnRule rule : rules) {
            if (rule.beacon() != null) {
                continue; // callers spawn on their own clock, via beacons()
            }
            BlockPos at = rule.placement().point(level, rule, vanilla, surface, column, random);
            String why = at == null ? noPoint(rule.placement())
                    : refusal(level, rule, at, census, settings, players);
            if (why == null) {
                // Resolved with the specials that hold here, so they count in the draw.
                passing.add(new Candidate(rule.resolve(rule.held(contextAt(level, rule, at, census, players))), at));
            } else {
                log.refused(rule.id().toString(), why);
            }
        }
        if (passing.isEmpty()) {
            log.tried(false, "column " + vanilla.getX() + " " + vanilla.getZ() + " - none of "
                    + rules.size() + " rules passed");
            return;
        }
        Candidate pick = draw(passing, random);
        SpawnRule rule = pick.rule();
        String where = pick.at().getX() + " " + pick.at().getY() + " " + pick.at().getZ();
        // A failed chance ends the column. The other passing candidates are not drawn again.
        if (random.nextFloat() >= rule.chance()) {
            log.refused(rule.id().toString(), "its chance did not come up");
            log.tried(true, where + " - " + rule.id() + ": its chance did not come up");
            return;
        }
        int spawned = spawnGroup(level, rule, pick.at(), census, true);
        log.refused(rule.id().toString(), spawned > 0 ? "SPAWNED" : "the group found no room");
        log.tried(true, where + " - " + rule.id() + ": spawned " + spawned + " " + rule.typeId());
    }

    /** Among the rules that could stand here, draw by their weight. */
    private static Candidate draw(List<Candidate> passing, RandomSource random) {
        int total = 0;
        for (Candidate c : passing) {
            total += c.rule().weight();
        }
        // nextInt needs a positive bound, so the passing weights must sum above zero. With weights
        // 3 and 1, rolls 0 to 2 pick the first candidate and roll 3 picks the second.
        int roll = random.nextInt(total);
        for (Candidate c : passing) {
            if ((roll -= c.rule().weight()) < 0) {
                return c;
            }
        }
        return passing.get(passing.size() - 1);
    }

    /** What a rule answers with standing at `at`, with the nearest watcher. */
    private static SpawnContext contextAt(ServerLevel level, SpawnRule rule, BlockPos at, Census census,
                                          List<ServerPlayer> players) {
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
     * A rule's caps at a point: the roostless cap and the species' share of it, the
     * species' abundance here, the world cap, the rule's radius cap, and the density cap
     * and the species' share of it near each player. Returns the first that is full, or
     * null when all hold.
     */
    @Nullable
    static String capRefusal(SpawnRule rule, Vec3 point, Census census, SpawnSettings settings, List<Vec3> players,
                             long seed, long gameTime) {
        double tide = AbundanceField.tide(seed, rule.host(), gameTime, settings.abundance());
        int region = playersNear(settings, point, players);
        int roostless = SpawnSettings.scaled(settings.roostlessCap(region), tide);
        // This counts every roostless creature of the host, against the cap scaled by the tide.
        if (census.roostless(rule.host(), point, settings.roostlessRadius()) >= roostless) {
            return "roostless cap " + roostless + " full";
        }
        // Where the species' abundance reads zero, it does not spawn here now.
        double abundance = AbundanceField.of(seed, rule.typeId(), point.x, point.z, gameTime, settings.abundance());
        if (abundance <= 0.0) {
            return "the kind is absent here now";
        }
        double roll = AbundanceField.roll(seed, rule.typeId(), point.x, point.z, gameTime, settings.abundance());
        int speciesRoostless = settings.speciesRoostlessShare(region, abundance, roll);
        if (census.roostlessOfType(rule.typeId(), point, settings.roostlessRadius()) >= speciesRoostless) {
            return "species share " + speciesRoostless + " of the roostless cap full";
        }
        int worldCap = rule.worldCapNow(seed, gameTime, settings.abundance());
        // A negative world cap means no world cap.
        if (worldCap >= 0 && census.worldOf(rule) >= worldCap) {
            return "world cap " + worldCap
                    + (rule.worldTide() ? " (the tide's, of " + rule.worldCap() + ")" : "") + " full";
        }
        // A radius cap of zero or less turns this check off.
        if (rule.radiusCap() > 0 && census.nearOf(rule, point, rule.radiusCap()) >= rule.radiusMax()) {
            return "radius cap " + rule.radiusMax() + " within " + rule.radiusCap() + " full";
        }
        for (Vec3 player : players) {
            // Only players within the density radius are checked. A point far from everyone passes
            // the density caps.
            if (player.distanceTo(point) > settings.densityRadius()) {
                continue;
            }
            if (census.near(rule.host(), player, settings.densityRadius()) >= settings.densityCap()) {
                return "density cap " + settings.densityCap() + " full near a player";
            }
            int speciesDensity = settings.speciesDensityShare(abundance, roll);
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
     * Why this spot cannot take a creature of the rule, or null when it can: the distance
     * to players, the conditions about where, the world spawn, the home and lived-in
     * guards, the caps, exposure, the placement, and the remaining conditions.
     */
    @Nullable
    public static String refusal(ServerLevel level, SpawnRule rule, BlockPos at, Census census,
                                 SpawnSettings settings, List<ServerPlayer> players) {
        // The nearest watcher becomes the context's player for the conditions.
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

        // Too close to a player, by a distance that follows the species' sight radius.
        double keep = settings.guard().playerDistance(species == null ? 0.0 : species.senses().sightRadius());
        if (best < keep) {
            return "within " + (int) keep + " blocks of a player";
        }

        // Where it stands, before anything else is read.
        SpawnContext context = new SpawnContext(level, at, rule, species, census, nearest, level.random);
        // Biome and dimension are asked first so that a spot of the wrong kind fails before the
        // costlier guards and caps. Which check fails first decides the reason that gets logged.
        for (SpawnCondition condition : rule.conditions()) {
            if (WHERE.contains(condition.name()) && !condition.test(context)) {
                return "condition " + condition.name();
            }
        }

        // distToCenterSqr measures to the centre of the spawn block. Its square root is compared
        // with 24.
        if (Math.sqrt(level.getSharedSpawnPos().distToCenterSqr(point)) < 24.0) {
            return "within 24 blocks of the world spawn";
        }
        if (nearHome(level, point, settings.guard())) {
            return "within " + (int) settings.guard().homeRadius() + " blocks of a player's home";
        }
        if (livedIn(level, point, settings.guard())) {
            return "in a lived-in region";
        }

        // The caps, for the rule as the specials that hold here resolve it.
        String capped = capRefusal(rule.resolve(rule.held(context)), point, census, settings,
                positions(players), level.getSeed(), level.getGameTime());
        if (capped != null) {
            return capped;
        }

        // Far enough off, but maybe still in a player's view.
        String exposed = exposed(level, rule, at, players, settings);
        if (exposed != null) {
            return exposed;
        }
        String placed = rule.placement().refusal(level, rule.type(), at, level.random);
        if (placed != null) {
            return placed;
        }
        // An air spawn only for a species that flies.
        if (rule.placement() == Placement.AIR && species != null && !SpawnSpecies.flies(species)) {
            return "an air spawn for a species that does not fly";
        }

        // The remaining conditions come last, after every guard and cap.
        for (SpawnCondition condition : rule.conditions()) {
            if (!WHERE.contains(condition.name()) && !condition.test(context)) {
                return "condition " + condition.name();
            }
        }
        return null;
    }

    /**
     * Why the point is exposed: too close to some player, or in some player's view.
     */
    @Nullable
    private static String exposed(ServerLevel level, SpawnRule rule, BlockPos at,
                                  List<ServerPlayer> players, SpawnSettings settings) {
        Vec3 point = Vec3.atBottomCenterOf(at);
        SpeciesProfile species = SpawnSpecies.profileOf(rule.type(), level);
        double keep = settings.guard().playerDistance(species == null ? 0.0 : species.senses().sightRadius());
        for (ServerPlayer player : players) {
            if (player.position().distanceTo(point) < keep) {
                return "within " + (int) keep + " blocks of a player";
            }
            // The sight line aims at half the creature's height, not at its feet.
            if (seenBy(level, player, point.add(0.0, rule.type().getHeight() * 0.5, 0.0))) {
                return "in a player's view";
            }
        }
        return null;
    }

    /**
     * Whether the point lies in the guarded band around a respawn point a player set in
     * this dimension.
     */
    static boolean nearHome(ServerLevel level, Vec3 point, SpawnSettings.Guard guard) {
        // A home radius of zero or less turns the home guard off.
        if (guard.homeRadius() <= 0.0) {
            return false;
        }
        // This goes over every player on the server, spectators too, and keeps only homes set in
        // this level's dimension. The home is taken at its block centre.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            var home = player.getRespawnPosition();
            if (home != null && player.getRespawnDimension() == level.dimension()
                    && guard.guards(point.x, point.z, home.getX() + 0.5, home.getZ() + 0.5)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the point lies in a region players have stayed in for at least the guard's
     * lived ticks.
     */
    static boolean livedIn(ServerLevel level, Vec3 point, SpawnSettings.Guard guard) {
        // A lived ticks of zero or less turns the lived-in guard off. The region is measured with
        // the home radius.
        if (guard.livedTicks() <= 0) {
            return false;
        }
        return Dwelling.of(level).lived(point, guard.homeRadius(), level.getGameTime(), guard.livedTicks());
    }

    /**
     * Tally where players stay once every 100 ticks, and flush the tally every 6000.
     */
    private static void dwell(ServerLevel level, long now) {
        // Each 100-tick sample credits each player with 100 ticks of stay. The flush at multiples
        // of 6000 falls on a sampled tick, because 6000 is a multiple of 100.
        if (now % SpawnTuning.DWELL_STEP_TICKS != 0L) {
            return;
        }
        Dwelling dwelling = Dwelling.of(level);
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator()) {
                dwelling.stay(player.getX(), player.getZ(), now, SpawnTuning.DWELL_STEP_TICKS);
            }
        }
        if (now % SpawnTuning.DWELL_FLUSH_TICKS == 0L) {
            dwelling.flush(now);
        }
    }

    /**
     * The player sees the point: within 128 blocks, inside a 70 degree cone around their
     * view, and no block between. The clip is cast only toward a point already inside the
     * cone.
     */
    static boolean seenBy(ServerLevel level, ServerPlayer player, Vec3 point) {
        var eye = player.getEyePosition();
        var to = point.subtract(eye);
        double distance = to.length();
        // The lower bound also keeps the division below from running on a zero length.
        if (distance > SpawnTuning.VIEW_RANGE || distance < 1e-6) {
            return false; // too far to count, or at their own eye
        }
        double cos = player.getViewVector(1.0F).dot(to.scale(1.0 / distance));
        // This rejects points more than 70 degrees off the view direction, where the cosine is
        // below about 0.342.
        if (cos < Math.cos(Math.toRadians(SpawnTuning.VIEW_HALF_ANGLE))) {
            return false;
        }
        // VISUAL block shapes decide the line of sight, and fluids do not block it.
        var hit = level.clip(new ClipContext(eye, point,
                ClipContext.Block.VISUAL,
                ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS;
    }

    /**
     * Spawn a rule's group: the first at `at`, the rest hopping around it. With `capped`,
     * the caps are asked before the first and before every hop.
     */
    public static int spawnGroup(ServerLevel level, SpawnRule rule, BlockPos at, Census census, boolean capped) {
        RandomSource random = level.random;
        SpeciesProfile species = SpawnSpecies.profileOf(rule.type(), level);
        // A species known not to live in groups spawns alone whatever the rule says. With no
        // profile, the rule's groupMax applies. For groupMin 2 and groupMax 4 on a solitary
        // species, max is 1, min is 1 and count is 1.
        int max = species != null && !SpawnSpecies.livesInGroups(species) ? 1 : rule.groupMax();
        // min is clamped to max so the inclusive draw never gets a lower bound above its upper
        // one.
        int min = Math.min(rule.groupMin(), max);
        int count = Mth.randomBetweenInclusive(random, min, max);
        SpawnSettings settings = SpawnSettings.of(rule.host());
        List<ServerPlayer> watchers = watchers(level);
        List<Vec3> players = positions(watchers);
        long seed = level.getSeed();
        long time = level.getGameTime();
        // The caps are asked before the first creature too, because the caller's check may have
        // used a different census state.
        if (capped && capRefusal(rule, Vec3.atBottomCenterOf(at), census, settings, players, seed, time) != null) {
            return 0;
        }
        // If the first creature fails, no hops are tried.
        int spawned = spawnOne(level, rule, at, census) ? 1 : 0;
        if (spawned == 0) {
            return 0;
        }
        // There are at most 3 walks of 4 hops, and each walk restarts from the first creature's
        // block. That gives 12 attempts, so a group can end smaller than count.
        for (int tries = 0; tries < SpawnTuning.GROUP_TRIES && spawned < count; tries++) {
            int x = at.getX();
            int z = at.getZ();
            for (int hop = 0; hop < SpawnTuning.GROUP_HOPS && spawned < count; hop++) {
                // Each step is the difference of two draws in 0..5, which gives -5..5 and favours
                // small moves.
                x += random.nextInt(6) - random.nextInt(6);
                z += random.nextInt(6) - random.nextInt(6);
                // The hop keeps the first creature's Y, and the placement's hop decides the
                // height. Null means it found no spot.
                BlockPos next = rule.placement().hop(level, rule.type(), new BlockPos(x, at.getY(), z));
                if (next == null || rule.placement().refusal(level, rule.type(), next, random) != null
                        || exposed(level, rule, next, watchers, settings) != null) {
                    continue;
                }
                // Every hop, not just the first: a group must not walk itself over the caps.
                if (capped && capRefusal(rule, Vec3.atBottomCenterOf(next), census, settings,
                        players, seed, time) != null) {
                    // A cap refusal on a hop ends the whole group. A hop refused by placement or
                    // exposure only skips that hop. The census already holds the members spawned
                    // so far, so each new member counts toward the next check.
                    return spawned;
                }
                if (spawnOne(level, rule, next, census)) {
                    spawned++;
                }
            }
        }
        return spawned;
    }

    private static boolean spawnOne(ServerLevel level, SpawnRule rule, BlockPos at, Census census) {
        Entity made = rule.type().create(level);
        if (made instanceof Mob mob) {
            // The creature faces a random yaw. It stands at the block's centre in X and Z, on its
            // floor in Y.
            mob.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.random.nextFloat() * 360.0F, 0.0F);
            // The rule's genetics, and its variant when that is loaded and of the same
            // entity type, before the creature enters the world; otherwise it spawns plain.
            if (mob instanceof FaunaBase creature) {
                creature.presetSpawnGenetics(rule.genetics());
                if (rule.variant() != null) {
                    CreatureVariant variant = CreatureVariants.get(rule.variant());
                    if (variant != null && variant.type() == rule.type()) {
                        creature.applyVariant(variant);
                    }
                }
            }
            Entities.finalizeSpawn(mob, level, level.getCurrentDifficultyAt(at), MobSpawnType.NATURAL);
            // The creature is added to the world only after the genetics, variant and
            // finalizeSpawn are done.
            level.addFreshEntityWithPassengers(mob);
            // An air spawn takes off at once.
            if (mob instanceof FaunaBase creature
                    && rule.placement() == Placement.AIR) {
                // Takeoff is requested after the creature is in the world.
                creature.getLocomotionOrchestrator().requestTransition(
                        LocomotionTransition.TAKEOFF,
                        ModeChangeCause.SPAWN);
            }
            // Counted in the census as the host's.
            census.add(Census.entryOf(mob, SpeciesAssets.hostOf(mob)));
            Census.note(level, mob);
            return true;
        }
        // A created entity that is not a Mob is discarded, so none is left outside the world. A
        // null create just fails.
        if (made != null) {
            made.discard();
        }
        return false;
    }

    // --- the explain command: the rule's arithmetic, against the real world ---

    /**
     * Why a rule would or would not spawn at the block: the roostless lines and the
     * abundance, the beacon, the caps, the placement, the guards, each condition, each
     * special, and the resolved weight, chance, group and variant.
     */
    public static List<String> explain(ServerLevel level, SpawnRule rule, BlockPos at) {
        List<String> out = new ArrayList<>();
        Census census = Census.of(level);
        SpawnSettings settings = SpawnSettings.of(rule.host());

        // The roostless counts against their caps, and the abundance beside them.
        List<Vec3> players = positions(watchers(level));
        double abundance = AbundanceField.of(level.getSeed(), rule.typeId(),
                at.getX(), at.getZ(), level.getGameTime(), settings.abundance());
        Vec3 here = Vec3.atBottomCenterOf(at);
        int region = playersNear(settings, here, players);
        out.add("roostless here " + census.roostless(rule.host(), here, settings.roostlessRadius())
                + "/" + roostlessCapNow(level, rule.host(), settings, region) + " | " + rule.typeId()
                + " " + census.roostlessOfType(rule.typeId(), here, settings.roostlessRadius()) + "/"
                + settings.speciesRoostlessShare(region, abundance,
                        AbundanceField.roll(level.getSeed(), rule.typeId(),
                                at.getX(), at.getZ(), level.getGameTime(), settings.abundance()))
                + String.format(Locale.ROOT, " | abundance here %.0f%%", 100.0 * abundance)
                + (settings.enabled() ? "" : " (spawning off for " + rule.host() + ")"));

        if (rule.beacon() != null) {
            out.add("beacon: spawns only within " + rule.beacon().radius() + " of a wild " + rule.typeId()
                    + ", once in every " + rule.beacon().everyTicks() + " ticks of its life, up to "
                    + rule.beacon().maxKin() + " kin");
        }

        // The nearest player, for the rule's context.
        ServerPlayer nearestHere = level.getNearestPlayer(at.getX(), at.getY(), at.getZ(), -1.0, false)
                instanceof ServerPlayer p ? p : null;
        // Resolved with the specials that hold now, as the pass would weigh it.
        SpawnRule resolved = rule.resolve(rule.held(new SpawnContext(level, at, rule,
                SpawnSpecies.profileOf(rule.type(), level), census, nearestHere, level.random)));
        String capped = capRefusal(resolved, Vec3.atBottomCenterOf(at), census, settings, players,
                level.getSeed(), level.getGameTime());
        out.add("caps: " + (capped == null ? "room" : capped));

        String placed = rule.placement().refusal(level, rule.type(), at, level.random);
        out.add("placement " + rule.placement().name().toLowerCase(Locale.ROOT) + ": "
                + (placed == null ? "ok" : placed));
        out.add("home guard " + (int) settings.guard().homeRadius() + ": "
                + (nearHome(level, Vec3.atBottomCenterOf(at), settings.guard()) ? "FAIL" : "clear"));
        out.add("lived guard " + settings.guard().livedTicks() + ": "
                + (livedIn(level, Vec3.atBottomCenterOf(at), settings.guard()) ? "FAIL" : "clear"));

        SpeciesProfile species = SpawnSpecies.profileOf(rule.type(), level);
        ServerPlayer nearest = level.getNearestPlayer(at.getX(), at.getY(), at.getZ(), -1.0, false)
                instanceof ServerPlayer p ? p : null;
        SpawnContext context = new SpawnContext(level, at, rule, species, census, nearest, level.random);
        // Every condition is tested and listed here, not only the first that fails, and without
        // the split into where-conditions and the rest.
        for (SpawnCondition condition : rule.conditions()) {
            out.add(condition.name() + ": " + (condition.test(context) ? "pass" : "FAIL"));
        }
        if (rule.conditions().isEmpty()) {
            out.add("no conditions");
        }

        // Each special names its condition and whether it holds; then what the rule
        // resolves to now.
        List<SpawnRule.Special> held = rule.held(context);
        for (SpawnRule.Special special : rule.specials()) {
            boolean holds = held.contains(special);
            out.add("special " + special.condition().name()
                    + (special.weight() > 0 ? " +" + special.weight() : "")
                    + (special.set().equals(SpawnRule.Overrides.NONE) ? "" : " (sets)") + ": "
                    + (holds ? "holds" : "not now"));
        }
        SpawnRule now = rule.resolve(held);
        // The chance is shown as a whole percent, so a chance of 0.125 reads as "13 in 100".
        out.add(String.format(Locale.ROOT, "weight %d -> %d: %.0f in 100 | group %d-%d%s",
                rule.weight(), now.weight(), 100.0f * now.chance(), now.groupMin(), now.groupMax(),
                now.variant() == null ? "" : " | variant " + now.variant()));
        if (now.variant() != null) {
            // Looked up live, so a variant no longer loaded reads as absent.
            var variant = CreatureVariants.get(now.variant());
            out.add("variant " + now.variant() + ": "
                    + (variant == null ? "not loaded (spawns plain)"
                    : variant.type() != rule.type() ? "of another entity type (spawns plain)" : "loaded"));
        }
        return out;
    }
}
