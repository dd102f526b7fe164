/* Stand-in skeleton for net.minecraft.network.syncher.EntityDataAccessor: not yet written. */
package net.minecraft.network.syncher;

public class EntityDataAccessor {
}
