/*
 * Finds the truck the player means to use and redirects use-clicks to it. aimed checks in order:
 * the truck being ridden, then a crosshair hit on a truck or one of its parts, then the nearest
 * nearby truck whose pick distance is within three blocks and nearer than anything the crosshair
 * hit. click runs on the use-key event at low priority. When the crosshair misses every truck but
 * aimed finds one offering a non-key action, it performs the entity interaction itself and cancels
 * the click.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleLayout;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;

/// Finds the truck the player is aiming at, and routes use-clicks near a truck to that truck's
/// entity interaction.
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class VehicleAim {
    /// Farthest a truck may be picked, in blocks, when the crosshair does not hit it directly.
    private static final double OUTSIDE_REACH = 3.0;

    private VehicleAim() {
    }

    /// The truck the player rides, else the truck the crosshair hits, else the closest truck whose
    /// pick lies within reach and nearer than whatever the crosshair hit; null if none.
    @Nullable
    public static PickupTruckEntity aimed(final Minecraft mc) {
        // Spectators never get a truck.
        if (mc.player == null || mc.level == null || mc.player.isSpectator()) {
            return null;
        }
        // The root vehicle is used, so riding something carried on a truck still counts.
        if (mc.player.getRootVehicle() instanceof PickupTruckEntity truck) {
            return truck;
        }
        final HitResult hit = mc.hitResult;
        if (hit instanceof EntityHitResult e) {
            final PickupTruckEntity truck = truckOf(e.getEntity());
            if (truck != null) {
                return truck;
            }
        }
        final Vec3 eye = mc.player.getEyePosition();
        // Anything the crosshair hit closer than the reach caps how far a truck may be picked.
        double obscured = hit != null && hit.getType() != HitResult.Type.MISS
                ? Math.min(OUTSIDE_REACH, hit.getLocation().distanceTo(eye)) : OUTSIDE_REACH;
        PickupTruckEntity best = null;
        // Only trucks within 8 blocks of the player's box are tested, and each accepted pick
        // lowers obscured, so the nearest wins. Example: the crosshair hits a block 2 away, so a
        // truck picked at 2.5 is skipped and one at 1.5 is chosen.
        for (final PickupTruckEntity truck : mc.level.getEntitiesOfClass(PickupTruckEntity.class,
                mc.player.getBoundingBox().inflate(8.0))) {
            final VehicleLayout.Pick pick = truck.pick(mc.player);
            if (pick != null && pick.distance() < obscured) {
                obscured = pick.distance();
                best = truck;
            }
        }
        return best;
    }

    /// The truck an entity belongs to: the truck itself, or a part's parent; null otherwise.
    static PickupTruckEntity truckOf(final Entity entity) {
        if (entity instanceof PickupTruckEntity truck) {
            return truck;
        }
        return entity instanceof PickupTruckEntity.Part part ? part.getParent() : null;
    }

    /// Sends a main-hand use-click aimed at a truck to it as an entity interaction, unless the
    /// truck's offered action is a key hand-off.
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void click(final InputEvent.InteractionKeyMappingTriggered event) {
        final Minecraft mc = Minecraft.getInstance();
        // Off-hand and non-use clicks pass through unchanged.
        if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND
                || mc.player == null || mc.gameMode == null) {
            return;
        }
        // A truck hit directly by the crosshair is left to vanilla's entity interaction.
        if (mc.hitResult instanceof EntityHitResult e && truckOf(e.getEntity()) != null) {
            return;
        }
        final PickupTruckEntity truck = aimed(mc);
        if (truck == null) {
            return;
        }
        final PickupTruckEntity.Offer offer = truck.actionFor(mc.player);
        // key hand-offs go to vanilla untouched
        if (offer == null || offer.action() == PickupTruckEntity.Action.PUT_KEY_IN
                || offer.action() == PickupTruckEntity.Action.TAKE_KEY) {
            return;
        }
        // interact with the truck as if the crosshair were on it, and consume the click
        final InteractionResult result = mc.gameMode.interact(mc.player, truck, InteractionHand.MAIN_HAND);
        // Cancelling stops vanilla from handling this click; the hand swings only if the
        // interaction result asks for it.
        event.setCanceled(true);
        event.setSwingHand(result.shouldSwing());
    }
}
