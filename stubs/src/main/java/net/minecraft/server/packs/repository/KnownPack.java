/* Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.repository.KnownPack: a pack both sides know by namespace, id and version. */
package net.minecraft.server.packs.repository;

public record KnownPack(String namespace, String id, String version) {
}
