/*
 * Stand-in for TACZ's com.tacz.guns.api.entity.IGunOperator: the gun-handling side of a living
 * entity. No gun exists in this stand-in, so every entity gets an operator that accepts its calls,
 * holds no gun, and answers every shot with NOT_DRAW.
 */
package com.tacz.guns.api.entity;

import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface IGunOperator {
    static IGunOperator fromLivingEntity(LivingEntity entity) {
        return NoGun.INSTANCE;
    }

    void initialData();

    void draw(Supplier<ItemStack> gun);

    void aim(boolean aiming);

    ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw);
}

/** The operator of every entity here: it never holds a gun. */
final class NoGun implements IGunOperator {
    static final NoGun INSTANCE = new NoGun();

    private NoGun() {}

    @Override
    public void initialData() {
    }

    @Override
    public void draw(Supplier<ItemStack> gun) {
    }

    @Override
    public void aim(boolean aiming) {
    }

    @Override
    public ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw) {
        return ShootResult.NOT_DRAW;
    }
}
