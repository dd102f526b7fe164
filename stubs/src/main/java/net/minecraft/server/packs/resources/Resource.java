/* Stand-in skeleton for net.minecraft.server.packs.resources.Resource: not yet written. */
package net.minecraft.server.packs.resources;

public class Resource {
}
