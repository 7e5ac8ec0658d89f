package net.lannefen.liberanimalium.body;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.function.Function;

import net.lannefen.liberanimalium.anim.core.model.CompileReport;
import net.lannefen.liberanimalium.anim.core.model.FaunaCompiler;
import net.lannefen.liberanimalium.anim.core.model.Model;
import net.lannefen.liberanimalium.anim.core.model.RigFile;
import net.lannefen.liberanimalium.anim.core.model.convert.BedrockConverter;
import net.lannefen.liberanimalium.anim.core.model.source.ModelSource;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.platform.Logs;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Where a species' Bedrock inputs live, and the place that converts and compiles them.
 */
public final class BedrockFiles {
    private static final Logger LOGGER = Logs.get();

    private BedrockFiles() {
    }

    /**
     * Example: species "wolf" with no folder rule gives "fauna/wolf.geo.json". The folder is
     * joined as is, so a rule's answer carries its own trailing slash.
     */
    public static String geo(String species) {
        return "fauna/" + CompiledFiles.folder(species) + species + ".geo.json";
    }

    public static String animation(String species) {
        return "fauna/" + CompiledFiles.folder(species) + species + ".animation.json";
    }

    public static String membranes(String species) {
        return "fauna/" + CompiledFiles.folder(species) + species + ".membranes.json";
    }

    /**
     * Convert a species from raw JSON. The animation and membrane files are passed as read, possibly
     * null. A missing geo, or one that fails to convert, answers with null.
     */
    @Nullable
    public static BedrockConverter.Converted convert(String species, Function<String, @Nullable JsonObject> read) {
        // Only the geo is required; the animation and membrane files are read only once a geo
        // exists, and either may be null.
        JsonObject geo = read.apply(geo(species));
        if (geo == null) {
            return null;
        }
        try {
            // Converter problems are only logged as warnings; a result that has problems is still
            // returned.
            BedrockConverter.Converted converted = BedrockConverter.convert(species, geo,
                    read.apply(animation(species)), read.apply(membranes(species)), Map.of());
            for (String problem : converted.problems()) {
                LOGGER.warn("[Bedrock] {}: {}", species, problem);
            }
            return converted;
        } catch (RuntimeException e) {
            LOGGER.error("[Bedrock] {}: the geo does not convert: {}", species, e.getMessage());
            return null;
        }
    }

    /** Compile the converted species' {@code .frig}, logging the compiler's report. */
    @Nullable
    public static RigFile.Compiled rig(String species, BedrockConverter.Converted converted) {
        // The lookup passed in answers null for every name it is asked. String.hashCode is fixed
        // for a given string, so one species always passes the same number.
        FaunaCompiler.RigResult result = FaunaCompiler.compileRig(converted.rig(), base -> null, species.hashCode());
        log(species, result.report());
        return result.compiled();
    }

    /** Compile a model source as the species' {@code .fmdl}, against the given rig. */
    @Nullable
    public static Model model(String species, ModelSource model, Rig rig) {
        // Same number as in rig(), so a species' model and rig are compiled with matching values.
        FaunaCompiler.ModelResult result = FaunaCompiler.compileModel(model, rig, species.hashCode(), 0);
        log(species, result.report());
        return result.model();
    }

    /**
     * Nothing is thrown here; even with errors, the caller gets whatever the result holds,
     * possibly null.
     */
    private static void log(String species, CompileReport report) {
        for (String warning : report.warnings()) {
            LOGGER.warn("[Bedrock] {}: {}", species, warning);
        }
        for (String error : report.errors()) {
            LOGGER.error("[Bedrock] {}: {}", species, error);
        }
    }
}
