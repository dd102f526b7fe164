/*
 * Each player tick, before anything else runs for that player, works out the scale that nearby
 * pickups ask for. It keeps a single transient scale modifier in step with that value, and removes
 * the modifier at full size.
 */
package com.ixrebex.vettura.vehicle;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Scales a standing player near a pickup down to the scale the truck asks for.
 *
 * It is the vanilla scale attribute that does this, through a transient
 * modifier, so the whole body scales as one.
 */
@EventBusSubscriber(modid = "vettura")
public final class StandingScale {
    /**
     * Fixed id, so the modifier can be found and replaced each tick.
     */
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("vettura", "standing_scale");

    /**
     * The scale a player should stand at — the smallest that any pickup within
     * 8 blocks asks for, or 1 when riding or spectating.
     */
    public static double of(Player player) {
        if (player.level() == null || player.isPassenger() || player.isSpectator()) return 1;
        double s = 1;
        for (PickupTruckEntity truck : player.level().getEntitiesOfClass(PickupTruckEntity.class,
                player.getBoundingBox().inflate(8))) {
            // Starts at 1, so no truck can make a player larger.
            s = Math.min(s, truck.standScale(player));
        }
        return s;
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Pre event) {
        Player player = event.getEntity();
        AttributeInstance scale = player.getAttribute(Attributes.SCALE);
        if (scale == null) return;   // no scale attribute on this player
        double s = of(player);
        AttributeModifier now = scale.getModifier(ID);
        // ADD_MULTIPLIED_TOTAL multiplies the total by 1 + amount. An amount of -0.3 means a
        // current scale of 0.7.
        double had = now == null ? 1 : 1 + now.amount();
        if (Math.abs(had - s) < 1.0E-4) return;   // unchanged: leave it be
        // Replace the modifier; none is needed at full size.
        scale.removeModifier(ID);
        if (s < 1) scale.addTransientModifier(new AttributeModifier(ID, s - 1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private StandingScale() {}
}
