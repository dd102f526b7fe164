/* Stand-in skeleton for net.minecraft.server.packs.resources.SimplePreparableReloadListener: not yet written. */
package net.minecraft.server.packs.resources;

public abstract class SimplePreparableReloadListener {
}
