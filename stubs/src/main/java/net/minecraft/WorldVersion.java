/* Stand-in for Minecraft 1.21.1's net.minecraft.WorldVersion: the running game's version numbers. */
package net.minecraft;

import net.minecraft.server.packs.PackType;
import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {
    DataVersion getDataVersion();

    String getName();

    int getProtocolVersion();

    int getPackVersion(PackType type);
}
