package net.lannefen.liberanimalium.anim.core.model.source;

import java.util.List;

import net.lannefen.liberanimalium.anim.core.clip.ClipSource;

/** The rig half of a model source: its base, bones, removed bones, helpers, sockets and clips. */
public record RigSource(String id, String base, List<BoneSource> bones, List<Removal> removed,
                        List<HelperSource> helpers, List<SocketSource> sockets, List<ClipSource> clips) {

    /** A bone: its name, parent, pivot, rotation and handle flag. */
    public record BoneSource(String name, String parent, double[] pivot, double[] rotation, boolean handle) {
    }

    /** A removed bone and whether it is collapsed. */
    public record Removal(String bone, boolean collapse) {
    }

    /** A helper: bone, kind and factor. */
    public record HelperSource(String bone, int kind, float factor) {
    }

    /** A socket: name, carrying bone, position and rotation. */
    public record SocketSource(String name, String bone, double[] position, double[] rotation) {
    }
}
