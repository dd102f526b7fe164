/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.ai.navigation.PathNavigation: plans
   a straight line of one node per block toward a goal, each node raised or lowered to the floor
   under it (no search around obstacles), and walks the mob along it node by node through its
   MoveControl, aiming at each node's ground height (getGroundY: the floor under the node). */
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected final NodeEvaluator nodeEvaluator = new WalkNodeEvaluator();
    @Nullable
    protected Path path;
    protected double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public NodeEvaluator getNodeEvaluator() {
        return nodeEvaluator;
    }

    /** A straight path from the mob's block to the goal's block, one node per block of distance,
     *  each node moved up out of solid blocks (at most 2) or down onto the floor (at most 3). */
    @Nullable
    public Path createPath(double x, double y, double z, int accuracy) {
        BlockPos from = mob.blockPosition();
        BlockPos to = BlockPos.containing(x, y, z);
        int steps = Math.max(1, (int) Math.ceil(Math.sqrt(from.distSqr(to))));
        List<Node> nodes = new ArrayList<>();
        int ny = from.getY();
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            int nx = (int) Math.round(from.getX() + (to.getX() - from.getX()) * t);
            int nz = (int) Math.round(from.getZ() + (to.getZ() - from.getZ()) * t);
            for (int up = 0; up < 2 && solid(nx, ny, nz); up++) ny++;
            for (int down = 0; down < 3 && !solid(nx, ny - 1, nz); down++) ny--;
            nodes.add(new Node(nx, ny, nz));
        }
        Node last = nodes.get(nodes.size() - 1);
        return new Path(nodes, to, last.x == to.getX() && last.y == to.getY() && last.z == to.getZ());
    }

    private boolean solid(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(x, y, z, 1), speed);
    }

    public boolean moveTo(@Nullable Path path, double speed) {
        this.path = path;
        this.speedModifier = speed;
        return path != null && path.getNodeCount() > 0;
    }

    @Nullable
    public Path getPath() {
        return path;
    }

    public boolean isDone() {
        return path == null || path.getNextNodeIndex() >= path.getNodeCount();
    }

    public void stop() {
        path = null;
    }

    public void tick() {
        if (isDone()) return;
        Node next = path.getNode(path.getNextNodeIndex());
        double cx = next.x + 0.5, cz = next.z + 0.5;
        double dx = cx - mob.getX(), dz = cz - mob.getZ();
        if (dx * dx + dz * dz < 0.25 && Math.abs(next.y - mob.getY()) < 1.0) {
            path.advance();
            if (isDone()) return;
            next = path.getNode(path.getNextNodeIndex());
            cx = next.x + 0.5;
            cz = next.z + 0.5;
        }
        mob.getMoveControl().setWantedPosition(cx, getGroundY(new Vec3(cx, next.y, cz)), cz, speedModifier);
    }

    /** The height to stand at on a spot: its own y over air, else the floor level there. */
    protected double getGroundY(Vec3 pos) {
        BlockPos at = BlockPos.containing(pos);
        return level.getBlockState(at.below()).isAir() ? pos.y : WalkNodeEvaluator.getFloorLevel(level, at);
    }
}
