/* Stand-in for TACZ's com.tacz.guns.init.ModDamageTypes: the damage type tag every bullet damage source carries. */
package com.tacz.guns.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;

public final class ModDamageTypes {
    public static final TagKey<DamageType> BULLETS_TAG =
            TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tacz", "bullets"));

    private ModDamageTypes() {}
}
