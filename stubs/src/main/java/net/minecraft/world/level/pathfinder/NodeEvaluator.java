/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.pathfinder.NodeEvaluator: turns the blocks around a mob into path nodes. */
package net.minecraft.world.level.pathfinder;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

import org.jetbrains.annotations.Nullable;

public abstract class NodeEvaluator {
    @Nullable
    protected PathNavigationRegion currentContext;
    @Nullable
    protected Mob mob;
    private final Long2ObjectOpenHashMap<Node> nodes = new Long2ObjectOpenHashMap<>();

    public void prepare(final PathNavigationRegion region, final Mob mob) {
        this.currentContext = region;
        this.mob = mob;
        this.nodes.clear();
    }

    public void done() {
        this.currentContext = null;
        this.mob = null;
    }

    /** The one node for a cell during this preparation. */
    protected Node getNode(final int x, final int y, final int z) {
        return nodes.computeIfAbsent(BlockPos.asLong(x, y, z), k -> new Node(x, y, z));
    }

    @Nullable
    public abstract Node getStart();

    public abstract int getNeighbors(Node[] out, Node node);
}
