/* Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.PacketUtils: the stand-in handles packets on the thread that calls it, so there is never anything to reschedule and the check returns. */
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;
import net.minecraft.server.level.ServerLevel;

public final class PacketUtils {
    private PacketUtils() {
    }

    public static <T extends PacketListener> void ensureRunningOnSameThread(final Packet<T> packet, final T listener, final ServerLevel level) {
    }
}
