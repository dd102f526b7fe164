/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.pathfinder.Path: a list of nodes to a target, walked one node at a time. */
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(final List<Node> nodes, final BlockPos target, final boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    public void advance() { nextNodeIndex++; }

    public @Nullable Node getEndNode() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }

    public Node getNode(final int index) { return nodes.get(index); }

    public int getNodeCount() { return nodes.size(); }

    public int getNextNodeIndex() { return nextNodeIndex; }

    public BlockPos getTarget() { return target; }

    public boolean canReach() { return reached; }
}
