package net.lannefen.bookofdragons.client.gui.riderpose;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Predicate;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.liberanimalium.body.anim.binding.AnimSignals;
import net.lannefen.liberanimalium.ride.render.RiderAnimator;
import net.lannefen.liberanimalium.ride.render.RiderPoseProfile;
import net.lannefen.liberanimalium.ride.render.RiderPoses;
import net.minecraft.client.Minecraft;

/**
 * Bridge between the editing screen and the animator's live profile
 * table, plus the file write-back.
 *
 * The rider is whoever the client player sits on, and the profile is
 * addressed by the dragon's species.
 */
public final class RiderPoser {

    private RiderPoser() {}

    /** The dragon the local player is riding, or null. */
    public static DragonBase mount() {
        Minecraft mc = Minecraft.getInstance();
        // Null when there is no player or the vehicle is not a DragonBase.
        return mc.player != null && mc.player.getVehicle() instanceof DragonBase d ? d : null;
    }

    /** The exposed-scalar test the profile validator wants. */
    public static Predicate<String> signals() {
        // A name counts as a signal when AnimSignals has a scalar index for it.
        return name -> AnimSignals.scalarIndex(name) >= 0;
    }

    /**
     * The live profile for a species, or a fresh empty one installed as
     * live (so even an uncalibrated creature can be posed from nothing).
     */
    public static RiderPoseProfile profileFor(String species) {
        RiderPoseProfile p = RiderPoses.get(species);
        if (p == null) {
            // Parsed from an empty JSON object. Installing it live means later lookups return this
            // same instance, so edits show on the rider.
            p = RiderPoseProfile.parse(JsonParser.parseString("{}").getAsJsonObject(), signals());
            RiderPoses.putLive(species, p);
        }
        return p;
    }

    /** The species key the animator uses for a dragon. */
    public static String speciesOf(DragonBase dragon) {
        return RiderAnimator.species(dragon);
    }

    // ── write-back ───────────────────────────────────────────────────────

    /**
     * Candidate file locations in priority order: the source resources
     * tree relative to a few working directories, then the game folder's
     * rider_poses directory.
     */
    private static List<Path> candidates(String species) {
        String rel = "src/main/resources/assets/bookofdragons/rider_poses/" + species + ".json";
        Path game = Minecraft.getInstance().gameDirectory.toPath()
            .resolve("rider_poses").resolve(species + ".json");
        // Relative paths resolve against the process working directory; save and reload both
        // search in this order.
        return List.of(
            Paths.get(rel),              // source tree from the working directory
            Paths.get("..", rel),        // one level up
            Paths.get("../..", rel),     // two levels up
            game);                       // the game folder's rider_poses
    }

    /**
     * Write the profile's normalized JSON to the first location that
     * already has a file for the species (keeping its CRLF line endings),
     * otherwise to the first candidate whose folder exists, otherwise
     * create the game-folder one.
     *
     * @return a one-line status to show the user
     */
    public static String save(String species, RiderPoseProfile profile) {
        String text = profile.write();
        try {
            List<Path> paths = candidates(species);
            // an existing hand-written file wins: overwrite it in place
            for (Path p : paths) {
                if (Files.exists(p)) {
                    String prior = Files.readString(p);
                    // Keeps Windows line endings when the existing file contains any CRLF.
                    if (prior.contains("\r\n")) text = text.replace("\n", "\r\n");
                    // writeString truncates the file and rewrites it as UTF-8.
                    Files.writeString(p, text);
                    return "wrote " + p.toAbsolutePath().normalize();
                }
            }
            // no file anywhere: create one in the first candidate whose folder exists
            for (Path p : paths) {
                // The game-folder candidate is also tried here, so an existing rider_poses folder
                // there receives the file.
                if (p.getParent() != null && Files.isDirectory(p.getParent())) {
                    Files.writeString(p, text);
                    return "created " + p.toAbsolutePath().normalize();
                }
            }
            Path fallback = paths.get(paths.size() - 1);
            // The last candidate is the game folder; any missing directories are created.
            Files.createDirectories(fallback.getParent());
            Files.writeString(fallback, text);
            return "created " + fallback.toAbsolutePath().normalize();
        } catch (IOException e) {
            return "write failed: " + e.getMessage();
        }
    }

    /**
     * Parse the species' file from disk into a fresh profile and install
     * it as live, discarding unsaved edits.
     *
     * @return a one-line status to show the user
     */
    public static String reload(String species) {
        for (Path p : candidates(species)) {
            // Only the first existing file is read; if it fails to parse, the later candidates are
            // not tried.
            if (!Files.exists(p)) continue;
            try {
                RiderPoseProfile profile = RiderPoseProfile.parse(
                    JsonParser.parseString(Files.readString(p)).getAsJsonObject(), signals());
                RiderPoses.putLive(species, profile);
                return "reloaded " + species + " from " + p.toAbsolutePath().normalize()
                    + (profile.report().isEmpty() ? " (clean)"
                        : " - " + profile.report().size() + " report line(s)");
            } catch (IOException | RuntimeException e) {
                return "reload failed: " + e.getMessage();
            }
        }
        return species + ".json not found in the source tree or the game folder's rider_poses";
    }
}
