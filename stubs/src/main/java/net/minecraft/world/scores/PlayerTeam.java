// Stand-in for the host API type net.minecraft.world.scores.PlayerTeam (skeleton; no registry serves it).
package net.minecraft.world.scores;

public class PlayerTeam {
}
