// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector: runs goals by priority, one per control flag.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private final List<WrappedGoal> availableGoals = new ArrayList<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
        availableGoals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
    }

    public void removeGoal(Goal goal) {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.getGoal() == goal) {
                if (w.isRunning()) w.stop();
                availableGoals.remove(w);
            }
        }
        lockedFlags.values().removeIf(w -> w.getGoal() == goal);
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (filter.test(w.getGoal())) removeGoal(w.getGoal());
        }
    }

    private boolean flagsFree(WrappedGoal goal) {
        for (Goal.Flag flag : goal.getFlags()) {
            if (disabledFlags.contains(flag)) return false;
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && holder != goal && !holder.canBeReplacedBy(goal)) return false;
        }
        return true;
    }

    /**
     * Running goals are ticked on every call, and requiresUpdateEveryTick is never read, unlike
     * the game, which ticks running goals in a separate tickRunningGoals pass.
     */
    public void tick() {
        for (WrappedGoal w : availableGoals) {
            if (w.isRunning() && (hasDisabledFlag(w.getFlags()) || !w.canContinueToUse())) w.stop();
        }
        lockedFlags.entrySet().removeIf(e -> !e.getValue().isRunning());
        for (WrappedGoal w : availableGoals) {
            if (!w.isRunning() && flagsFree(w) && w.canUse()) {
                for (Goal.Flag flag : w.getFlags()) {
                    WrappedGoal old = lockedFlags.get(flag);
                    if (old != null && old != w) old.stop();
                    lockedFlags.put(flag, w);
                }
                w.start();
            }
        }
        for (WrappedGoal w : availableGoals) {
            if (w.isRunning()) w.tick();
        }
    }

    private boolean hasDisabledFlag(Set<Goal.Flag> flags) {
        for (Goal.Flag f : flags) if (disabledFlags.contains(f)) return true;
        return false;
    }

    public List<WrappedGoal> getAvailableGoals() {
        return availableGoals;
    }

    public java.util.stream.Stream<WrappedGoal> getRunningGoals() {
        return availableGoals.stream().filter(WrappedGoal::isRunning);
    }

    public void disableControlFlag(Goal.Flag flag) {
        disabledFlags.add(flag);
    }

    public void enableControlFlag(Goal.Flag flag) {
        disabledFlags.remove(flag);
    }

    public void setControlFlag(Goal.Flag flag, boolean enabled) {
        if (enabled) enableControlFlag(flag);
        else disableControlFlag(flag);
    }
}
