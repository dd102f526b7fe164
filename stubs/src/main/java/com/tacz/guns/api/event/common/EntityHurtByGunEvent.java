/*
 * Stand-in for TACZ's com.tacz.guns.api.event.common.EntityHurtByGunEvent: posted when a bullet
 * hurts an entity. Pre is posted before the damage is dealt, and listeners may change the hurt
 * entity, the base amount and the headshot flag; plain fields here.
 */
package com.tacz.guns.api.event.common;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.LogicalSide;

public abstract class EntityHurtByGunEvent extends Event {
    private final Entity bullet;
    private final DamageSource source;
    private final LogicalSide side;
    private Entity hurtEntity;
    private float baseAmount;
    private boolean headshot;

    protected EntityHurtByGunEvent(Entity bullet, Entity hurtEntity, DamageSource source, float baseAmount,
                                   boolean headshot, LogicalSide side) {
        this.bullet = bullet;
        this.hurtEntity = hurtEntity;
        this.source = source;
        this.baseAmount = baseAmount;
        this.headshot = headshot;
        this.side = side;
    }

    public Entity getBullet() {
        return bullet;
    }

    public Entity getHurtEntity() {
        return hurtEntity;
    }

    public void setHurtEntity(Entity hurtEntity) {
        this.hurtEntity = hurtEntity;
    }

    public DamageSource getDamageSource(GunDamageSourcePart part) {
        return source;
    }

    public float getBaseAmount() {
        return baseAmount;
    }

    public void setBaseAmount(float baseAmount) {
        this.baseAmount = baseAmount;
    }

    public void setHeadshot(boolean headshot) {
        this.headshot = headshot;
    }

    public LogicalSide getLogicalSide() {
        return side;
    }

    /** Before the damage is dealt. */
    public static class Pre extends EntityHurtByGunEvent {
        public Pre(Entity bullet, Entity hurtEntity, DamageSource source, float baseAmount, boolean headshot,
                   LogicalSide side) {
            super(bullet, hurtEntity, source, baseAmount, headshot, side);
        }
    }
}
