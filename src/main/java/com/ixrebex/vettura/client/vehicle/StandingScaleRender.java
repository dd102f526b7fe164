/*
 * Shrinks a standing player whose StandingScale is below 1. The Pre handler pushes the pose stack
 * and scales it, and the Post handler pops it. A per-thread deque records which players were
 * pushed. Post pops only when the player at its head is the one being finished, keeping pushes and
 * pops paired even when player renders nest.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.vehicle.StandingScale;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/** Draws a standing player shrunk to their standing scale. */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class StandingScaleRender {

    /** Players whose pose was scaled and not yet restored, innermost first, per thread. */
    private static final ThreadLocal<Deque<Player>> SCALED = ThreadLocal.withInitial(ArrayDeque::new);


    /** Scales the player uniformly when their scale is below 1. */
    @SubscribeEvent
    public static void pre(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        float s = (float) StandingScale.of(player);
        // A scale of 1 or more pushes nothing, so Post finds no match and pops nothing.
        if (s >= 1.0F) return;
        // Pushed before scaling, so the pop in post undoes exactly this scale.
        event.getPoseStack().pushPose();
        event.getPoseStack().scale(s, s, s);
        SCALED.get().push(player);
    }

    /** Restores the pose pushed in {@link #pre} for this player. */
    @SubscribeEvent
    public static void post(RenderPlayerEvent.Post event) {
        Deque<Player> scaled = SCALED.get();
        // Compared by identity against the innermost push. Unscaled players, or a Post that did
        // not come from this thread's Pre, leave the stack untouched.
        if (scaled.isEmpty() || scaled.peek() != event.getEntity()) return;
        scaled.pop();
        event.getPoseStack().popPose();
    }

    private StandingScaleRender() {}
}
