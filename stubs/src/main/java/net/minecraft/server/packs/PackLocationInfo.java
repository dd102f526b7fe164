/* Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.PackLocationInfo: a pack's id, title, source and known-pack identity. */
package net.minecraft.server.packs;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.repository.PackSource;

public record PackLocationInfo(String id, Component title, PackSource source, Optional<KnownPack> knownPackInfo) {
}
