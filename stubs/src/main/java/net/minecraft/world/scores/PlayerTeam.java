// Stand-in for Minecraft's net.minecraft.world.scores.PlayerTeam: only what this project calls.
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

public class PlayerTeam {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private boolean allowFriendlyFire = true;
    private boolean seeFriendlyInvisibles = true;
    private Visibility nameTagVisibility = Visibility.ALWAYS;

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Set<String> getPlayers() {
        return players;
    }

    public boolean isAlliedTo(@Nullable PlayerTeam other) {
        return other == this;
    }

    public boolean isAllowFriendlyFire() {
        return allowFriendlyFire;
    }

    /**
     * This setter and the others only store the value; Minecraft's setters also tell the team's
     * scoreboard that the team changed.
     */
    public void setAllowFriendlyFire(boolean allow) {
        allowFriendlyFire = allow;
    }

    public boolean canSeeFriendlyInvisibles() {
        return seeFriendlyInvisibles;
    }

    public void setSeeFriendlyInvisibles(boolean see) {
        seeFriendlyInvisibles = see;
    }

    public Visibility getNameTagVisibility() {
        return nameTagVisibility;
    }

    public void setNameTagVisibility(Visibility visibility) {
        nameTagVisibility = visibility;
    }

    public enum Visibility {
        ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM
    }
}
