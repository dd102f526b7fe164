/* Stand-in skeleton for net.minecraft.network.syncher.EntityDataSerializers: not yet written. */
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
