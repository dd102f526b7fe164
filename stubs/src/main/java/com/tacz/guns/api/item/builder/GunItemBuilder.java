/*
 * Stand-in for TACZ's com.tacz.guns.api.item.builder.GunItemBuilder: builds a gun item stack.
 * The settings are kept, but no gun item exists here, so build() gives the empty stack.
 */
package com.tacz.guns.api.item.builder;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class GunItemBuilder {
    private ResourceLocation id;
    private int ammoCount;
    private boolean ammoInBarrel;

    private GunItemBuilder() {}

    public static GunItemBuilder create() {
        return new GunItemBuilder();
    }

    public GunItemBuilder setId(ResourceLocation id) {
        this.id = id;
        return this;
    }

    public GunItemBuilder setAmmoCount(int ammoCount) {
        this.ammoCount = ammoCount;
        return this;
    }

    public GunItemBuilder setAmmoInBarrel(boolean ammoInBarrel) {
        this.ammoInBarrel = ammoInBarrel;
        return this;
    }

    public ItemStack build(RegistryAccess registries) {
        return ItemStack.EMPTY;
    }
}
