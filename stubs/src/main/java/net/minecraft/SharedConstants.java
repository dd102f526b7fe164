/* Stand-in for Minecraft 1.21.1's net.minecraft.SharedConstants: the game version constants of 1.21.1 (data version 3955, resource pack 34, data pack 48). */
package net.minecraft;

import net.minecraft.server.packs.PackType;
import net.minecraft.world.level.storage.DataVersion;

public final class SharedConstants {
    public static final int WORLD_VERSION = 3955;
    public static final String VERSION_STRING = "1.21.1";
    public static final int RESOURCE_PACK_FORMAT = 34;
    public static final int DATA_PACK_FORMAT = 48;
    public static final int PROTOCOL_VERSION = 767;

    private static final WorldVersion CURRENT = new WorldVersion() {
        @Override public DataVersion getDataVersion() { return new DataVersion(WORLD_VERSION); }
        @Override public String getName() { return VERSION_STRING; }
        @Override public int getProtocolVersion() { return PROTOCOL_VERSION; }
        @Override public int getPackVersion(final PackType type) {
            return type == PackType.SERVER_DATA ? DATA_PACK_FORMAT : RESOURCE_PACK_FORMAT;
        }
    };

    private SharedConstants() {
    }

    /**
     * Always the fixed version here, whereas the game throws until a version has been detected or
     * set.
     */
    public static WorldVersion getCurrentVersion() { return CURRENT; }
}
