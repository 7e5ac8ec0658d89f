package net.lannefen.liberanimalium.render.membrane;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource reload listener for {@code membrane_uv/<species>.json}.
 *
 * <p>Parses each file into a {@link MembranePanel} list for the species path.
 * Each top-level key is a chain holding an array of panels with:
 * <ul>
 *   <li>{@code corners} (required) — string array of bone names</li>
 *   <li>{@code top}, {@code bottom} (required) — UV quads as [[u,v]×4]</li>
 *   <li>{@code dorsal} (required) — dorsal direction [x,y,z] in the anchor bone's local space</li>
 *   <li>{@code restRatio} (optional, default 1.0) — rest outer:shaft distance ratio</li>
 *   <li>{@code foldRef} (optional) — bone names used to measure the fold instead of the corners</li>
 *   <li>{@code dorsalAnchor} (optional) — bone whose matrix carries the dorsal. Defaults to
 *       {@code corners[0]}.</li>
 *   <li>{@code creasePeak} (optional) — 1 = taper grows toward uEnd, 0 = toward uStart;
 *       defaults to 1 for fingertip panels, otherwise 0.</li>
 *   <li>{@code uSpan} (optional, default [0, 1]) — {@code [uStart, uEnd]} taper span.</li>
 * </ul>
 */
public final class MembraneUvLoader extends SimpleJsonResourceReloadListener {

    private static final Logger LOGGER = LoggerFactory.getLogger("MembraneUvLoader");
    private static final Gson   GSON   = new Gson();

    public MembraneUvLoader() {
        // Reads JSON under the "membrane_uv" directory of every namespace.
        super(GSON, "membrane_uv");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> objects,
                         ResourceManager resourceManager,
                         ProfilerFiller profiler) {
        // Clearing first drops species whose files were removed. Until each put below runs, get
        // returns null for that species.
        MembraneDefinitions.clear();

        int speciesLoaded = 0;
        int panelTotal    = 0;

        for (Map.Entry<ResourceLocation, JsonElement> entry : objects.entrySet()) {
            // Only the path (without namespace) is used as the species key.
            String species = entry.getKey().getPath();
            // A file whose root is not a JSON object throws here. Species not yet put then stay
            // missing, since the registry was already cleared.
            JsonObject root = entry.getValue().getAsJsonObject();
            Map<String, List<MembranePanel>> byChain = parseChains(root);

            // Every chain is used as-is; for an l_/r_ chain whose opposite side is missing,
            // a mirrored copy is added with the bone names' L/R prefixes swapped.
            List<MembranePanel> all = new ArrayList<>();
            // Authored panels come first and mirrored copies are appended after them.
            for (List<MembranePanel> list : byChain.values()) all.addAll(list);
            for (Map.Entry<String, List<MembranePanel>> e : byChain.entrySet()) {
                // siblingChain returns an unprefixed chain name unchanged, so such chains find
                // themselves here and are never mirrored.
                if (byChain.containsKey(siblingChain(e.getKey()))) continue; // explicit sibling wins
                for (MembranePanel p : e.getValue()) {
                    // Only bone names are swapped. The mirror shares the same UV and localDorsal
                    // arrays with the original, uncopied.
                    all.add(new MembranePanel(swapLR(p.corner()), p.uvTop(), p.uvBottom(),
                            p.localDorsal(), p.restRatio(), swapLR(p.foldRef()), p.tip(),
                            swapLR(p.dorsalAnchor()), p.creasePeak(), p.uStart(), p.uEnd()));
                }
            }

            MembraneDefinitions.put(species, all);
            speciesLoaded++;
            panelTotal += all.size();
        }

        LOGGER.debug("[Membrane] Loaded {} panels across {} species.",
                panelTotal, speciesLoaded);
    }

    // ── Chain parser ───────────────────────────────────────────────────────

    private static Map<String, List<MembranePanel>> parseChains(JsonObject root) {
        Map<String, List<MembranePanel>> result = new HashMap<>();

        for (Map.Entry<String, JsonElement> chainEntry : root.entrySet()) {
            List<MembranePanel> list = new ArrayList<>();

            // Each chain value must be a JSON array of panel objects.
            for (JsonElement el : chainEntry.getValue().getAsJsonArray()) {
                JsonObject po = el.getAsJsonObject();

                JsonArray cs = po.getAsJsonArray("corners");
                // The count is not checked, but the mesher and seams read corner[0..3], so a panel
                // needs at least four corners.
                String[] corners = new String[cs.size()];
                for (int k = 0; k < cs.size(); k++) corners[k] = cs.get(k).getAsString();

                JsonArray ds = po.getAsJsonArray("dorsal");
                // Only the first three entries are read. Fewer than three throws.
                float[] dorsal = { ds.get(0).getAsFloat(), ds.get(1).getAsFloat(), ds.get(2).getAsFloat() };

                // With the default of 1.0, the panel folds once the outer distance falls below the
                // shaft length.
                float restRatio = po.has("restRatio") ? po.get("restRatio").getAsFloat() : 1.0F;

                String[] foldRef = null;
                if (po.has("foldRef")) {
                    JsonArray fr = po.getAsJsonArray("foldRef");
                    // creaseHeight reads foldRef[0..2], so a foldRef needs at least three names.
                    foldRef = new String[fr.size()];
                    for (int k = 0; k < fr.size(); k++) foldRef[k] = fr.get(k).getAsString();
                }

                // The crease peak defaults by whether the panel is a fingertip panel.
                boolean tipFlag = isTip(corners);
                // Any value other than 1 behaves as 0 in the taper.
                int creasePeak = po.has("creasePeak") ? po.get("creasePeak").getAsInt() : (tipFlag ? 1 : 0);

                // Dorsal anchor: explicit JSON value when present and non-null, otherwise corners[0].
                String dorsalAnchor = (po.has("dorsalAnchor") && !po.get("dorsalAnchor").isJsonNull())
                        ? po.get("dorsalAnchor").getAsString() : corners[0];

                // Values are not clamped, so a span outside [0, 1] gives a taper outside [0, 1].
                float uStart = 0f, uEnd = 1f; // default span is the whole panel (0..1)
                if (po.has("uSpan")) {
                    JsonArray s = po.getAsJsonArray("uSpan");
                    uStart = s.get(0).getAsFloat();
                    uEnd   = s.get(1).getAsFloat();
                }

                list.add(new MembranePanel(
                        corners,
                        parseQuad(po.getAsJsonArray("top")),
                        parseQuad(po.getAsJsonArray("bottom")),
                        dorsal, restRatio, foldRef,
                        tipFlag, dorsalAnchor, creasePeak, uStart, uEnd
                ));
            }

            result.put(chainEntry.getKey(), list);
        }
        return result;
    }

    /** True when any corner name contains "fingertip". */
    private static boolean isTip(String[] corners) {
        for (String c : corners) {
            if (c.toLowerCase().contains("fingertip")) return true;
        }
        return false;
    }

    private static float[][] parseQuad(JsonArray quad) {
        // Exactly four [u,v] pairs are read, in P1..P4 order. Extra entries are ignored.
        float[][] uv = new float[4][2];
        for (int k = 0; k < 4; k++) {
            JsonArray pair = quad.get(k).getAsJsonArray();
            uv[k][0] = pair.get(0).getAsFloat();
            uv[k][1] = pair.get(1).getAsFloat();
        }
        return uv;
    }

    // ── Auto-mirror helpers ────────────────────────────────────────────────

    private static String siblingChain(String chain) {
        if (chain.startsWith("l_")) return "r_" + chain.substring(2);
        if (chain.startsWith("r_")) return "l_" + chain.substring(2);
        return chain;
    }

    /** Applies {@link #swapLR(String)} to each element, so the mirrored panel refers to the
     *  opposite side's bones. Returns null for null input. */
    private static String[] swapLR(String[] corners) {
        if (corners == null) return null;
        String[] out = new String[corners.length];
        for (int i = 0; i < corners.length; i++) out[i] = swapLR(corners[i]);
        return out;
    }

    /** Swaps a leading {@code l_}/{@code r_} (or uppercase {@code L_}/{@code R_}) on a bone
     *  name. Other names are returned as-is. */
    private static String swapLR(String name) {
        // Only a one-character prefix followed by '_' is considered. Names like "left_wing" are
        // left alone.
        if (name.length() >= 2 && name.charAt(1) == '_') {
            char c = switch (name.charAt(0)) { case 'l' -> 'r'; case 'r' -> 'l'; case 'L' -> 'R'; case 'R' -> 'L'; default -> name.charAt(0); };
            // Unknown prefix letters map to themselves, so such names come back unchanged.
            return c + name.substring(1);
        }
        return name;
    }
}
