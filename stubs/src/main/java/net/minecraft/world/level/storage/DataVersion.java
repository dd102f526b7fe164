/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.storage.DataVersion: a save-format version number. */
package net.minecraft.world.level.storage;

public class DataVersion {
    private final int version;

    public DataVersion(final int version) { this.version = version; }

    public int getVersion() { return version; }
}
