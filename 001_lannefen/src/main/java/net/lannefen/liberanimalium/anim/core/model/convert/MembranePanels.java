package net.lannefen.liberanimalium.anim.core.model.convert;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lannefen.liberanimalium.anim.core.model.membrane.MembranePanel;

/** Parses membrane chains from a JSON source into {@link MembranePanel}s, grouped by chain key.
 *  A chain without an authored left/right sibling gets a mirrored copy: corner, fold-reference and
 *  dorsal-anchor names have their side prefix swapped, while the UV quads and every other field are
 *  kept as they are. */
public final class MembranePanels {

    private MembranePanels() {
    }

    /** Parse every membrane chain under {@code chains} into panels. Each chain whose sibling chain
     *  ({@code l_xxx} / {@code r_xxx}) is absent also yields a side-swapped copy of its panels.
     *  Missing optional fields fall back to defaults: rest ratio 1, no {@code foldRef}. */
    public static List<MembranePanel> read(final JsonObject chains) {
        final Map<String, List<MembranePanel>> byChain = parseChains(chains);
        final List<MembranePanel> panels = new ArrayList<>();
        // Authored panels come first, in HashMap order, which is unspecified; all mirrored copies
        // are appended after them.
        byChain.values().forEach(panels::addAll);
        for (final Map.Entry<String, List<MembranePanel>> chain : byChain.entrySet()) {
            // An unsided key maps to itself and so is always found, which means only l_ and r_
            // chains are ever mirrored.
            if (byChain.containsKey(siblingChain(chain.getKey()))) continue;    // sibling side authored
            // The copy gets new corner, foldRef and anchor arrays but shares its uvTop, uvBottom
            // and localDorsal arrays with the source panel. The dorsal normal is not reflected.
            for (final MembranePanel p : chain.getValue())
                panels.add(new MembranePanel(swapLR(p.corner()), p.uvTop(), p.uvBottom(), p.localDorsal(),
                        p.restRatio(), swapLR(p.foldRef()), p.tip(), swapLR(p.dorsalAnchor()),
                        p.creasePeak(), p.uStart(), p.uEnd()));             // UV kept, node names mirrored
        }
        return panels;
    }

    /** Parse every authored membrane chain under {@code chains}, keyed by its chain name, in source corner names. */
    private static Map<String, List<MembranePanel>> parseChains(final JsonObject chains) {
        final Map<String, List<MembranePanel>> result = new HashMap<>();
        for (final Map.Entry<String, JsonElement> chain : chains.entrySet()) {
            final List<MembranePanel> list = new ArrayList<>();
            // Each chain value must be an array of panel objects. The corners, dorsal, top and
            // bottom keys are required; if one is missing, parsing fails.
            for (final JsonElement el : chain.getValue().getAsJsonArray()) {
                final JsonObject po = el.getAsJsonObject();
                final JsonArray cs = po.getAsJsonArray("corners");
                // MembraneSeams reads corners 0 to 3, pairing 0 and 3 as the u0 edge and 1 and 2
                // as the u1 edge, so a panel needs at least four.
                final String[] corners = new String[cs.size()];
                for (int k = 0; k < corners.length; k++) corners[k] = cs.get(k).getAsString();
                final JsonArray ds = po.getAsJsonArray("dorsal");
                final float[] dorsal = {ds.get(0).getAsFloat(), ds.get(1).getAsFloat(), ds.get(2).getAsFloat()};
                final float restRatio = po.has("restRatio") ? po.get("restRatio").getAsFloat() : 1f;
                // Stays null when absent. MembraneSeams treats two null refs as the same fold, but
                // null and an empty array as different.
                String[] foldRef = null;
                if (po.has("foldRef")) {
                    final JsonArray frj = po.getAsJsonArray("foldRef");
                    foldRef = new String[frj.size()];
                    for (int k = 0; k < foldRef.length; k++) foldRef[k] = frj.get(k).getAsString();
                }
                // A panel with a corner named "...fingertip" is flagged as the tip panel.
                final boolean tip = isTip(corners);
                // creasePeak: where the crease's rise sits along u (0 = u0 edge, 1 = u1 edge).
                // Optional key; when absent it falls back to the tip flag.
                final int creasePeak = po.has("creasePeak") ? po.get("creasePeak").getAsInt() : (tip ? 1 : 0);
                // dorsalAnchor: the corner node the dorsal normal is anchored at; absent or null
                // defaults to the first corner.
                final String dorsalAnchor = po.has("dorsalAnchor") && !po.get("dorsalAnchor").isJsonNull()
                        ? po.get("dorsalAnchor").getAsString() : corners[0];
                // uSpan: the sub-interval [uStart, uEnd] of the edge this panel spans.
                // Absent = the full [0,1] span.
                float uStart = 0f, uEnd = 1f;
                // No ordering or range check. Example: uSpan [0.5, 1] with creasePeak 1 gives
                // taper 0.5 at u0 and 1 at u1.
                if (po.has("uSpan")) {
                    final JsonArray s = po.getAsJsonArray("uSpan");
                    uStart = s.get(0).getAsFloat();
                    uEnd = s.get(1).getAsFloat();
                }
                // The tip flag also picks the default creasePeak, and MembraneSeams treats every
                // creasePeak other than 1 like 0.
                list.add(new MembranePanel(corners,
                        parseQuad(po.getAsJsonArray("top")), parseQuad(po.getAsJsonArray("bottom")),
                        dorsal, restRatio, foldRef, tip, dorsalAnchor, creasePeak, uStart, uEnd));
            }
            // A chain with an empty array still counts as authored, so its sibling is not
            // mirrored.
            result.put(chain.getKey(), list);
        }
        return result;
    }

    /** Whether this panel is the tip panel — a corner node whose name contains "fingertip". */
    private static boolean isTip(final String[] corners) {
        for (final String c : corners) if (c.toLowerCase().contains("fingertip")) return true;
        return false;
    }

    /** Whether the panel's first corner is a tail node (its name starts with "tail", case-insensitively). */
    public static boolean extendsEdge(final MembranePanel p) {
        // A sided name such as l_tail does not match, and an empty corner array throws.
        return p.corner()[0].toLowerCase(java.util.Locale.ROOT).startsWith("tail");
    }

    private static float[][] parseQuad(final JsonArray quad) {
        final float[][] uv = new float[4][2];
        for (int k = 0; k < 4; k++) {
            final JsonArray pair = quad.get(k).getAsJsonArray();
            uv[k][0] = pair.get(0).getAsFloat();
            uv[k][1] = pair.get(1).getAsFloat();
        }
        return uv;
    }

    // --- Left/right pairing: synthesising a missing side from its sibling. ---

    /** The left↔right sibling chain key: {@code l_xxx} ↔ {@code r_xxx}; other keys map to themselves. */
    private static String siblingChain(final String chain) {
        // Case-sensitive: L_ and R_ chain keys map to themselves and are never mirrored, even
        // though swapLR accepts upper-case node prefixes.
        if (chain.startsWith("l_")) return "r_" + chain.substring(2);
        if (chain.startsWith("r_")) return "l_" + chain.substring(2);
        return chain;
    }

    private static String[] swapLR(final String[] corners) {
        if (corners == null) return null;
        final String[] out = new String[corners.length];
        for (int i = 0; i < corners.length; i++) out[i] = swapLR(corners[i]);
        return out;
    }

    /** Mirror of a node name: the {@code l}/{@code L} and {@code r}/{@code R} side prefixes swap, the
     *  rest is kept ({@code L_upperarm7} → {@code R_upperarm7}). Unsided names pass through. */
    private static String swapLR(final String name) {
        // Only one side letter followed by '_' counts as a prefix. Any other first letter is kept.
        if (name.length() < 2 || name.charAt(1) != '_') return name;
        final char s = switch (name.charAt(0)) {
            case 'L' -> 'R';
            case 'R' -> 'L';
            case 'l' -> 'r';
            case 'r' -> 'l';
            default -> name.charAt(0);
        };
        return s + name.substring(1);
    }
}
