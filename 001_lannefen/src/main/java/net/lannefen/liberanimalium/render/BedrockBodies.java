package net.lannefen.liberanimalium.render;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.anim.core.model.Model;
import net.lannefen.liberanimalium.anim.core.model.RigFile;
import net.lannefen.liberanimalium.anim.core.model.convert.BedrockConverter;
import net.lannefen.liberanimalium.anim.core.model.source.ModelSource;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.body.BedrockFiles;
import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Bridge from Bedrock JSON geometry to the chain engine: the geometry
 * is converted through {@link BedrockFiles} into a compiled rig and a
 * model, cached per id.
 *
 * <p>Conversions fail per id: a missing resource or a failed
 * conversion yields null for that id only.</p>
 */
final class BedrockBodies {

    private BedrockBodies() {}

    /** The conversion's two products, kept side by side. */
    private record Converted(ModelAssets.Compiled compiled, ModelSource model) {}

    /**
     * Failures are cached as empty entries until {@link #clear}.
     */
    private static final Map<String, Optional<Converted>> BODIES = new ConcurrentHashMap<>();
    private static final Map<String, Optional<Model>> MODELS = new ConcurrentHashMap<>();

    /**
     * The converted rig for a body id, or null when the conversion
     * fails. Memoized per id.
     */
    @Nullable
    static ModelAssets.Compiled rig(String id) {
        Converted body = body(id);
        return body == null ? null : body.compiled();
    }

    /**
     * The {@link Model} for a body id, built from the cached converted
     * source, or null when the body is missing or {@code rig} is not
     * the rig the body compiled to.
     */
    @Nullable
    static Model model(String id, Rig rig) {
        Converted body = body(id);
        if (body == null || body.compiled().rig() != rig) return null;
        // Models are keyed by id only. The identity check above keeps a model from being built
        // against any rig other than the one cached for that id. A null build is stored as empty
        // and is not retried until clear().
        return MODELS.computeIfAbsent(id,
                        key -> Optional.ofNullable(BedrockFiles.model(key, body.model(), rig)))
                .orElse(null);
    }

    /** Drop every cached conversion. */
    static void clear() {
        // Models are built from the cached conversions, so both maps are dropped together.
        BODIES.clear();
        MODELS.clear();
    }

    /**
     * The one conversion: geometry resource → {@link BedrockFiles#convert}
     * and {@link BedrockFiles#rig} ({@link #read} provides the JSON
     * access).
     */
    @Nullable
    private static Converted body(String id) {
        // The map cannot hold nulls, so a failed conversion is stored as an empty Optional and
        // stays a failure until clear().
        return BODIES.computeIfAbsent(id, key -> {
            BedrockConverter.Converted converted =
                    BedrockFiles.convert(key, BedrockBodies::read);
            // A failed conversion skips the rig step, and the id is cached as a failure.
            RigFile.Compiled rig = converted == null
                    ? null
                    : BedrockFiles.rig(key, converted);
            return rig == null
                    ? Optional.<Converted>empty()
                    : Optional.of(new Converted(
                            new ModelAssets.Compiled(rig.rig(), rig.clipFile()),
                            converted.model()));
        }).orElse(null);
    }

    @Nullable
    private static JsonObject read(String id) {
        Optional<ResourceLocation> location = SpeciesAssets.findClient(id);
        if (location.isEmpty()) {
            // An id with no client resource yields null, the same as a read failure.
            return null;
        }
        try (Reader reader = new InputStreamReader(
                Minecraft.getInstance().getResourceManager().open(location.get()),
                StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }
}
