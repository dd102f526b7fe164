/* Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.repository.PackSource: where a pack comes from and whether it is switched on by itself. */
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource BUILT_IN = () -> true;

    boolean shouldAddAutomatically();
}
