/* Stand-in for Minecraft 1.21.1's net.minecraft.world.damagesource.DamageSources: a level's
   factory for the common damage sources, taking each type from the damage type registry (where a
   missing vanilla type is added on first use). */
package net.minecraft.world.damagesource;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;

import org.jetbrains.annotations.Nullable;

public class DamageSources {
    private final Registry<DamageType> damageTypes;
    private final DamageSource generic;
    private final DamageSource fall;

    public DamageSources(RegistryAccess registryAccess) {
        this.damageTypes = registryAccess.registryOrThrow(Registries.DAMAGE_TYPE);
        this.generic = source(DamageTypes.GENERIC);
        this.fall = source(DamageTypes.FALL);
    }

    /** The registered type; a vanilla type missing from the registry (the game's data pack is not
     *  loaded here) is registered on first use. */
    private Holder<DamageType> holder(ResourceKey<DamageType> key) {
        Optional<Holder.Reference<DamageType>> held = damageTypes.getHolder(key);
        return held.isPresent() ? held.get()
                : Registry.registerForHolder(damageTypes, key, new DamageType(key.location().getPath(), 0.1F));
    }

    private DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(holder(key));
    }

    private DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(holder(key), direct, causing);
    }

    public DamageSource generic() {
        return generic;
    }

    public DamageSource fall() {
        return fall;
    }

    public DamageSource fellOutOfWorld() {
        return source(DamageTypes.FELL_OUT_OF_WORLD);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player, player);
    }

    public DamageSource arrow(AbstractArrow arrow, @Nullable Entity shooter) {
        return source(DamageTypes.ARROW, arrow, shooter);
    }

    public DamageSource trident(Entity trident, @Nullable Entity thrower) {
        return source(DamageTypes.TRIDENT, trident, thrower);
    }

    public DamageSource explosion(@Nullable Entity causingEntity, @Nullable Entity directEntity) {
        return source(causingEntity != null && directEntity != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION,
                directEntity, causingEntity);
    }
}
