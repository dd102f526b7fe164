/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.Mob: a living entity with goal
   selectors, a path navigation and a move control; each server tick the navigation steers the
   move control, which walks the mob. */
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected MoveControl moveControl;
    protected PathNavigation navigation;
    private boolean persistenceRequired;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.moveControl = new MoveControl(this);
        this.navigation = new PathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isNoAi() {
        return noAi;
    }

    /**
     * Always false in this stub; the game's mob counts as leashed whenever it has a leash holder.
     */
    public boolean isLeashed() {
        return false;
    }

    @Override
    public boolean isEffectiveAi() {
        return super.isEffectiveAi() && !isNoAi();
    }

    @Override
    protected void aiStep() {
        if (isEffectiveAi() && !isPassenger()) {
            navigation.tick();
            moveControl.tick();
        }
        super.aiStep();
        // Head and body snap to the yaw here; the game turns them through its look and body
        // controls.
        yHeadRot = getYRot();
        yBodyRot = getYRot();
        jumping = false;
    }
}
