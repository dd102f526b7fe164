/*
 * Routes TACZ bullet hits on a pickup truck through the truck's own damage model. register
 * attaches a lowest-priority listener for TACZ's pre-hurt event only when TACZ is loaded, then
 * arms TaczServerCheck. On the server side, a hit on the truck or one of its parts is handed to
 * gunShot. If gunShot names a rider, the event is redirected to that rider with the returned
 * amount and headshot flag. If TACZ's classes fail to link, the handler turns itself off for the
 * rest of the run.
 */
package com.ixrebex.vettura.compat.tacz;

import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleDamage;
import com.mojang.logging.LogUtils;
import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.tacz.guns.api.event.common.GunDamageSourcePart;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;

/**
 * <p>TACZ half of the gun compatibility: when a TACZ bullet hits a pickup truck or one of its
 * parts, the truck's own damage model takes the shot and may pass it on to a rider.</p>
 */
public final class TaczVehicleHits {
    /** Set once TACZ's API turns out not to link; the handler then does nothing. */
    private static boolean broken;

    private TaczVehicleHits() {
    }

    /** Attach the listener when TACZ is loaded; does nothing otherwise. */
    public static void register() {
        // Returns before touching any TACZ class when TACZ is absent.
        if (!ModList.get().isLoaded("tacz")) return;
        try {
            // LOWEST priority means this runs after listeners registered at higher priorities.
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, EntityHurtByGunEvent.Pre.class,
                    TaczVehicleHits::hit);
            LogUtils.getLogger().info("Vettura: TACZ compat on");
            // The server check is armed only if the listener was attached without an exception.
            TaczServerCheck.register();
        } catch (Throwable t) {
            LogUtils.getLogger().warn("Vettura: TACZ compat off, TACZ's API is not the one expected", t);
        }
    }

    /** Turns the compat off for good if TACZ's classes fail to link. */
    private static void hit(EntityHurtByGunEvent.Pre event) {
        // Once set, broken stays true, so each later event returns at once.
        if (broken) return;
        try {
            aim(event);
        } catch (LinkageError e) {
            broken = true;
            LogUtils.getLogger().warn("Vettura: TACZ compat off, TACZ's API is not the one expected", e);
        }
    }

    private static void aim(EntityHurtByGunEvent.Pre event) {
        // Only the server side handles the hit.
        if (event.getLogicalSide() != LogicalSide.SERVER) return;
        Entity hurt = event.getHurtEntity();
        if (TaczServerCheck.on()) {
            LogUtils.getLogger().info("TaczCheck gun hit on {} at {}", hurt, event.getBullet().position());
        }
        // A hit on a part is treated as a hit on its parent truck.
        var truck = hurt instanceof PickupTruckEntity t ? t
                : hurt instanceof PickupTruckEntity.Part p ? p.getParent() : null;
        // A hit on the truck goes through its damage model, which names the rider to hurt, if any.
        if (truck != null && event.getBullet() instanceof Projectile bullet) {
            VehicleDamage.GunRider on = truck.damage().gunShot(
                    event.getDamageSource(GunDamageSourcePart.NON_ARMOR_PIERCING), bullet, event.getBaseAmount());
            // With no rider named, the event stays unchanged.
            if (on == null) return;
            event.setHurtEntity(on.rider());
            event.setBaseAmount(on.amount());
            event.setHeadshot(on.head());
        }
    }
}
