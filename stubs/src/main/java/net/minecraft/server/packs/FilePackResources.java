/* Stand-in skeleton for net.minecraft.server.packs.FilePackResources: not yet written. */
package net.minecraft.server.packs;

public class FilePackResources {
}
