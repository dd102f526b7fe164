/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.pathfinder.Node: one block cell of a path. */
package net.minecraft.world.level.pathfinder;

public class Node {
    public final int x;
    public final int y;
    public final int z;
    public PathType type = PathType.BLOCKED;

    public Node(final int x, final int y, final int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
