/*
 * Turns every JSON document under rider_poses into a RiderPoseProfile keyed by its resource path,
 * then replaces the whole set in RiderPoses in one step. Problems found inside a readable file are
 * logged as warnings and the profile is still kept, while a file whose parsing throws is logged as
 * an error and left out of the new set.
 */
package net.lannefen.liberanimalium.ride.render;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

import net.lannefen.liberanimalium.body.anim.binding.AnimSignals;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code rider_poses/<species>.json} → {@link RiderPoseProfile}, one file per mount type, keyed
 * by its path.
 */
public final class RiderPoseLoader extends SimpleJsonResourceReloadListener {

    private static final Logger LOGGER = LoggerFactory.getLogger("RiderPoseLoader");

    public RiderPoseLoader() {
        // The base listener reads each JSON file under this directory with this Gson and passes
        // them all to apply, keyed by location.
        super(new Gson(), "rider_poses");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> objects,
                         ResourceManager resourceManager, ProfilerFiller profiler) {
        Map<String, RiderPoseProfile> loaded = new HashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> e : objects.entrySet()) {
            // Only the path is kept, so the same path under two namespaces yields one species, and
            // the later entry in the map's iteration order replaces the earlier.
            String species = e.getKey().getPath();
            try {
                RiderPoseProfile profile = RiderPoseProfile.parse(e.getValue().getAsJsonObject(),
                        name -> AnimSignals.scalarIndex(name) >= 0);
                // Every problem found while parsing is logged.
                for (String line : profile.report()) {
                    LOGGER.warn("[RiderPose] {}: {}", species, line);
                }
                loaded.put(species, profile);
            } catch (RuntimeException ex) {
                // A bad file is skipped; the species then has no profile and the default seat.
                LOGGER.error("[RiderPose] {}: not a rider pose file ({})", species, ex.toString());
            }
        }
        // Readers keep seeing the previous set until this store, and species missing from this
        // reload disappear.
        RiderPoses.set(loaded);
        LOGGER.debug("[RiderPose] Loaded {} rider profile(s): {}", loaded.size(), loaded.keySet());
    }
}
