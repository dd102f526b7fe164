/* Stand-in for Minecraft 1.21.1's net.minecraft.core.Position: a read-only double 3D point (Vec3 implements it). */
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
