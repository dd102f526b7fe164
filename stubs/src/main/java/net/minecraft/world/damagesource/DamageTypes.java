/* Stand-in for Minecraft 1.21.1's net.minecraft.world.damagesource.DamageTypes: the registry keys
   of the vanilla damage types used here. */
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds eight of the game's many damage type keys, each with its vanilla id.
 */
public interface DamageTypes {
    ResourceKey<DamageType> ARROW = create("arrow");
    ResourceKey<DamageType> EXPLOSION = create("explosion");
    ResourceKey<DamageType> FALL = create("fall");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = create("out_of_world");
    ResourceKey<DamageType> GENERIC = create("generic");
    ResourceKey<DamageType> PLAYER_ATTACK = create("player_attack");
    ResourceKey<DamageType> PLAYER_EXPLOSION = create("player_explosion");
    ResourceKey<DamageType> TRIDENT = create("trident");

    private static ResourceKey<DamageType> create(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }
}
