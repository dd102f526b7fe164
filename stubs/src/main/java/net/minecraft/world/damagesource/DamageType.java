/* Stand-in for Minecraft 1.21.1's net.minecraft.world.damagesource.DamageType: the data of a kind
   of damage (message id and hunger cost). */
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
