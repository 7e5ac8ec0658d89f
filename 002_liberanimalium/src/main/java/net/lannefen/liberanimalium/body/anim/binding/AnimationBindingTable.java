package net.lannefen.liberanimalium.body.anim.binding;

import java.util.Map;

import net.lannefen.liberanimalium.anim.event.EventTable;
import net.lannefen.liberanimalium.anim.mask.BoneMask;
import net.lannefen.liberanimalium.anim.rig.RigSpec;
import net.lannefen.liberanimalium.anim.rig.StepsSpec;
import net.lannefen.liberanimalium.anim.v2.BindingsV2;
import net.lannefen.liberanimalium.anim.v2.LayerSpec;

/** Immutable animation binding data for one species. */
public final class AnimationBindingTable {
    public final String                species;
    public final StepsSpec             steps;
    /** Animation-keyed event lists. */
    public final net.lannefen.liberanimalium.anim.event.EventTable events;
    /** The layered grammar (layers/controllers/states); see {@link BindingsV2}. */
    public final BindingsV2            v2;
    /** Named bone groups referenced by layer {@code mask}s. */
    public final Map<String, BoneMask> boneGroups;
    /** Rig specification; {@link RigSpec#EMPTY} when none is given. */
    public final RigSpec               rig;

    public AnimationBindingTable(String species, StepsSpec steps, net.lannefen.liberanimalium.anim.event.EventTable events,
                                 BindingsV2 v2, Map<String, BoneMask> boneGroups, RigSpec rig) {
        this.species = species;
        // Null parts are replaced with EMPTY defaults, so every field but species is non-null.
        this.steps   = steps   == null ? StepsSpec.EMPTY   : steps;
        this.events  = events  == null ? net.lannefen.liberanimalium.anim.event.EventTable.EMPTY : events;
        this.v2      = v2      == null ? BindingsV2.EMPTY    : v2;
        this.boneGroups = boneGroups == null ? Map.of() : boneGroups;
        this.rig     = rig     == null ? RigSpec.EMPTY    : rig;
    }

    /** Bone mask that confines a layer's clip to its bones, resolved from the layer's {@code mask}.
     *  {@link BoneMask#ALL} (unrestricted) when the layer names no mask, the mask is unknown, or there
     *  is no such layer. */
    public BoneMask maskFor(String layer) {
        // The first layer with this name and a mask decides; a mask name missing from boneGroups
        // falls back to ALL.
        for (LayerSpec l : v2.layers()) {
            if (l.name().equals(layer) && l.mask() != null) {
                return boneGroups.getOrDefault(l.mask(), BoneMask.ALL);
            }
        }
        return BoneMask.ALL;
    }

    /** Table with empty v2 bindings, bone groups and rig. */
    public AnimationBindingTable(String species, StepsSpec steps,
                                 net.lannefen.liberanimalium.anim.event.EventTable events) {
        this(species, steps, events, BindingsV2.EMPTY, Map.of(), RigSpec.EMPTY);
    }

    /** Table with no events and empty v2 bindings, bone groups and rig. */
    public AnimationBindingTable(String species, StepsSpec steps) {
        this(species, steps, net.lannefen.liberanimalium.anim.event.EventTable.EMPTY);
    }



    /**
     * Example: species "wolf" gives "animation.wolf.".
     */
    public String speciesPrefix() { return "animation." + species + "."; }
}
