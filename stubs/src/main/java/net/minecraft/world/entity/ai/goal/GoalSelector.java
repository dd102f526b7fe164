/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.ai.goal.GoalSelector: a mob's list of
   goals; the stand-in mobs start with none, so only removal is offered. */
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class GoalSelector {
    private final List<Goal> goals = new ArrayList<>();

    public void removeAllGoals(Predicate<Goal> filter) {
        goals.removeIf(filter);
    }
}
