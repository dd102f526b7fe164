/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.ai.control.MoveControl: turns a mob
   toward a wanted position and sets its forward speed, jumping when a block in the way is higher
   than it can step or its feet are below the top of the block it stands in (not fences). */
package net.minecraft.world.entity.ai.control;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    private boolean wanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public boolean hasWanted() {
        return wanted;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        wanted = true;
    }

    public void stop() {
        wanted = false;
        mob.zza = 0.0F;
        mob.setSpeed(0.0F);
    }

    public void tick() {
        if (!wanted) {
            mob.zza = 0.0F;
            return;
        }
        wanted = false;
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
        if (dx * dx + dz * dz < 2.5E-7) {
            mob.zza = 0.0F;
            return;
        }
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        float turn = Mth.wrapDegrees(yaw - mob.getYRot());
        mob.setYRot(mob.getYRot() + Math.max(-90.0F, Math.min(90.0F, turn)));
        mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
        mob.zza = 1.0F;
        double reach = Math.max(1.0, mob.getBbWidth());
        BlockPos pos = mob.blockPosition();
        BlockState state = mob.level().getBlockState(pos);
        VoxelShape shape = state.getCollisionShape(mob.level(), pos);
        // Unlike the game, this also requires being on the ground and lets a side collision
        // trigger the step-up jump. It skips only FenceBlock instances rather than fence and door
        // tags, and it jumps directly instead of through a jump control.
        if (mob.onGround() && dy > mob.maxUpStep() && (dx * dx + dz * dz < reach || mob.horizontalCollision)
                || !shape.isEmpty() && mob.getY() < shape.max(Direction.Axis.Y) + pos.getY()
                && !(state.getBlock() instanceof FenceBlock)) {
            mob.setJumping(true);
        }
    }
}
