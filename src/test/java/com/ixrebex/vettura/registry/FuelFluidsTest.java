/*
 * Checks on a test server that each fuel bucket pours a source block of its own fluid and hands
 * back an empty bucket. It also checks that a partly drained petrol bucket is refused and leaves
 * the world unchanged. The last test checks that both crude oil placed features are registered and
 * that the crude oil lake places crude oil source blocks. Pours land at y -60, on the block above
 * the grass the player stands on.
 */
package com.ixrebex.vettura.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.vehicle.fuel.FuelBucketItem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The three fuel fluids poured from their buckets onto the ground; crude oil lakes. */
class FuelFluidsTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own game.
     */
    private final Launcher.Game game = TestGame.server();

    @Test
    void eachFuelBucketPoursItsOwnFluidAndComesBackEmpty() {
        var p = game.player;
        p.setXRot(90); // looking straight down at the grass under the feet
        int x = 0;
        for (var bucket : List.of(VetturaItems.DIESEL_BUCKET, VetturaItems.PETROL_BUCKET, VetturaItems.CRUDE_OIL_BUCKET)) {
            // x steps 0, 3, 6, so each bucket has its own target block.
            p.moveTo(x + 0.5, -60, 0.5, 0, 90);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(bucket.get()));
            var fluid = ((BucketItem) bucket.get()).content;
            // The pour below depends on the bucket and its fluid pointing at each other.
            assertSame(bucket.get(), fluid.getBucket());
            // CONSUME is the result expected from a successful pour.
            assertEquals(InteractionResult.CONSUME, p.gameMode.useItem(p, game.level, p.getMainHandItem(), InteractionHand.MAIN_HAND));
            FluidState poured = game.level.getBlockState(new BlockPos(x, -60, 0)).getFluidState();
            assertSame(fluid, poured.getType());
            assertTrue(poured.isSource());
            // After the pour, the hand holds a plain empty bucket.
            assertSame(Items.BUCKET, p.getMainHandItem().getItem());
            x += 3;
        }
        // A partly emptied bucket is not poured out.
        p.moveTo(x + 0.5, -60, 0.5, 0, 90);
        // Draining 20 leaves FuelBucketItem.LITRES - 20, so this is no longer a full bucket, and
        // getContainer gives the stack as changed by the drain.
        var handler = FuelBucketItem.handler(new ItemStack(VetturaItems.PETROL_BUCKET.get()));
        handler.drain(20, IFluidHandler.FluidAction.EXECUTE);
        p.setItemInHand(InteractionHand.MAIN_HAND, handler.getContainer());
        // PASS with air below means the partial bucket neither pours nor is used up, and the litre
        // check confirms that what was left stays in it.
        assertEquals(InteractionResult.PASS, p.gameMode.useItem(p, game.level, p.getMainHandItem(), InteractionHand.MAIN_HAND));
        assertTrue(game.level.getBlockState(new BlockPos(x, -60, 0)).isAir());
        assertEquals(FuelBucketItem.LITRES - 20, FuelBucketItem.litres(p.getMainHandItem()));
    }

    @Test
    void theCrudeOilLakeOfTheDataIsPlacedAsCrudeOilShotsPlacesIt() {
        var access = game.level.registryAccess();
        // Each placed feature id is also the failure message, so a missing one is named.
        for (String placed : List.of("crude_oil_underground", "crude_oil_seep"))
            assertTrue(access.registryOrThrow(Registries.PLACED_FEATURE)
                    .getHolder(ResourceKey.create(Registries.PLACED_FEATURE, Vettura.id(placed))).isPresent(), placed);
        var lake = access.registryOrThrow(Registries.CONFIGURED_FEATURE).getOptional(Vettura.id("crude_oil_lake")).orElseThrow();
        BlockPos spot = new BlockPos(100, 20, 0);
        assertTrue(lake.place(game.level, game.level.getChunkSource().getGenerator(), game.level.getRandom(), spot));
        // The lake is placed with its origin at (100, 20, 0), and a crude oil source is expected
        // two blocks below that origin.
        var oil = game.level.getBlockState(spot.below(2));
        assertTrue(oil.is(VetturaBlocks.CRUDE_OIL.get()) && oil.getFluidState().isSource(), oil.toString());
    }
}
