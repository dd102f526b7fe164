/*
 * Cancels melee in both directions between a rider in a truck's cab seat and any entity outside,
 * and plays a glass knock instead. Incoming damage is checked on the server, and player swings are
 * checked on both sides. Both handlers first find the cab's truck through cab, then ask shut
 * whether the door facing the outsider is nearly closed. The side is judged from the outsider's
 * position in the truck's local frame. Entities that share the truck's root vehicle are never
 * blocked, so passengers can still reach each other.
 */
package com.ixrebex.vettura.vehicle;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps melee fights out of a closed truck cab: riders in a cab seat can't be hit by, and can't
 * hit, anything outside while the door on that side is open less than {@link #DOOR_GAP} degrees.
 * A blocked blow knocks on the glass instead.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.GAME)
public final class CabShelter {

    /** Door angle, in degrees, below which the door counts as shut. */
    private static final float DOOR_GAP = 20f;

    private CabShelter() {}

    /** A melee blow from outside at someone in the cab is cancelled while the door is shut. */
    @SubscribeEvent
    public static void attacked(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        Entity hitter = event.getSource().getDirectEntity();
        // Only server-side damage counts, and only when the direct entity is itself the living
        // cause. For an arrow the direct entity is the arrow, not its shooter, so projectiles and
        // indirect damage go through untouched.
        if (target.level().isClientSide || !(hitter instanceof LivingEntity)
                || hitter != event.getSource().getEntity()) return;
        // A null truck means the target is not in a cab seat, so the damage goes ahead.
        PickupTruckEntity truck = cab(target);
        if (truck != null && shut(truck, hitter)) {
            event.setCanceled(true);
            knock(truck, hitter);
        }
    }

    /** Someone in the cab swinging at something outside is cancelled while the door is shut. */
    @SubscribeEvent
    public static void attacking(AttackEntityEvent event) {
        Entity target = event.getTarget();
        PickupTruckEntity truck = cab(event.getEntity());
        // Swings at the truck itself, at anything riding it, or at its own part hitboxes are never
        // blocked.
        if (truck == null || target == truck || target.getRootVehicle() == truck
                || target instanceof PickupTruckEntity.Part part && part.getParent() == truck) return;
        if (shut(truck, target)) {
            event.setCanceled(true);
            // Sound only from the server.
            if (!event.getEntity().level().isClientSide) knock(truck, event.getEntity());
        }
    }

    /** The truck this one is riding, if it sits in a cab seat rather than the bed. */
    @Nullable
    private static PickupTruckEntity cab(Entity rider) {
        if (!(rider.getVehicle() instanceof PickupTruckEntity truck)) return null;
        int seat = truck.seatOf(rider);
        // seatOf gives a negative index when the rider holds no seat; both that and a non-cab seat
        // yield null.
        return seat >= 0 && truck.layout().seats[seat].cab() ? truck : null;
    }

    /** Whether the door on the outsider's side is open less than {@link #DOOR_GAP}. */
    private static boolean shut(PickupTruckEntity truck, Entity outsider) {
        // An outsider sharing the truck's root vehicle is a fellow rider, so no door stands
        // between them.
        if (outsider.getRootVehicle() == truck) return false;
        double[] l = VehicleLayout.local(truck.position(), truck.getYRot(), outsider.position());
        // The sign of the second local coordinate picks which door is tested; an outsider exactly
        // on the centre line counts as not right.
        boolean right = l[1] > 0;
        return truck.doorAngle(right, 1f) < DOOR_GAP;
    }

    private static void knock(PickupTruckEntity truck, Entity at) {
        truck.level().playSound(null, at.getX(), at.getEyeY(), at.getZ(),
                SoundEvents.GLASS_HIT, SoundSource.NEUTRAL, 0.9f, 0.9f);
    }
}
