package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.client.fx.ColdMistParticle;
import com.ixrebex.vettura.client.render.VehicleRenderTypes;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * What trucks leave behind them on the client start: skid marks, damage smoke and exhaust,
 * through the client tick and the frame's render stages.
 */
class TruckEffectsTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});
    /** Particles already counted. */
    private static final Set<Particle> SEEN = Collections.newSetFromMap(new IdentityHashMap<>());

    /** A stone pad to drive on: a grip surface, which throws no grit or dust. */
    @BeforeAll
    static void pave() {
        for (int x = -60; x <= 10; x++)
            for (int z = -10; z <= 20; z++)
                GAME.level.setBlock(new BlockPos(x, -61, z), Blocks.STONE.defaultBlockState(), 3);
    }

    @BeforeEach
    void reset() {
        GAME.player.stopRiding();
        GAME.level.getEntitiesOfClass(Entity.class, new AABB(-80, -70, -50, 50, 0, 50),
                e -> e instanceof PickupTruckEntity).forEach(Entity::discard);
        GAME.player.moveTo(0.5, -60, 0.5, 0, 0);
        GAME.client.player().moveTo(0.5, -60, 0.5, 0, 0);
        GAME.tick(2);
        puffs(0);
    }

    @Test
    void aWheelSlippingHardLeavesASkidMarkWhereRollingLeavesNone() {
        PickupTruckEntity truck = TestGame.clientTruck(GAME);
        GAME.client.minecraft.options.keyUp.setDown(true);
        GAME.tick(50);
        GAME.client.minecraft.options.keyUp.setDown(false);
        assertTrue(truck.speed() > 5, "speed " + truck.speed());
        assertEquals(0, skidVertices());

        // the handbrake at speed locks the rear wheels
        GAME.client.minecraft.options.keyJump.setDown(true);
        GAME.tick(20);
        GAME.client.minecraft.options.keyJump.setDown(false);
        int marks = skidVertices();
        assertTrue(marks >= 8, "skid vertices " + marks);
        // the marks stay on the road after the truck has stopped
        GAME.client.minecraft.options.keyDown.setDown(true);
        GAME.tick(40);
        GAME.client.minecraft.options.keyDown.setDown(false);
        assertTrue(skidVertices() >= marks);
    }

    @Test
    void aDamagedTruckSmokesMoreTheWorseItIsAndAWreckMost() {
        // a parked truck, engine off: no exhaust
        GAME.command("/vettura dev vehicle spawn");
        GAME.command("/vettura dev vehicle damage body 0.5");
        assertEquals(0, puffs(40));
        GAME.command("/vettura dev vehicle damage body 0.1");
        int damaged = puffs(40);
        assertTrue(damaged > 10, "puffs " + damaged);
        GAME.command("/vettura dev vehicle damage body 0");
        int wrecked = puffs(40);
        assertTrue(wrecked > damaged + 10, wrecked + " against " + damaged);
    }

    @Test
    void exhaustPuffsFollowTheThrottle() {
        TestGame.clientTruck(GAME);
        // past the dark puffs of the engine catching
        GAME.tick(40);
        int idle = puffs(20);
        assertTrue(idle > 0);
        GAME.client.minecraft.options.keyUp.setDown(true);
        int open = puffs(20);
        GAME.client.minecraft.options.keyUp.setDown(false);
        assertTrue(open > 2 * idle, open + " against " + idle);
    }

    /** Mist puffs made over these ticks. */
    private static int puffs(int ticks) {
        int made = 0;
        for (int i = 0; i <= ticks; i++) {
            if (i > 0) GAME.tick();
            for (Particle p : GAME.client.minecraft.particleEngine.particles()) {
                if (SEEN.add(p) && i > 0 && p instanceof ColdMistParticle) made++;
            }
        }
        return made;
    }

    /** Skid-mark vertices the last frame drew. */
    private static int skidVertices() {
        List<?> drawn = GAME.client.minecraft.renderBuffers().bufferSource().drawn().get(VehicleRenderTypes.SKID_MARK);
        return drawn == null ? 0 : drawn.size();
    }
}
