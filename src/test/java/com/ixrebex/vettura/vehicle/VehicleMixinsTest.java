/*
 * Spawns trucks and other entities into a shared test server and checks what the server-side
 * mixins add. Projectiles that hit a truck are taken into its stuck list, a player's interaction
 * gives a stuck arrow's item back, and a mob on a road-shape ramp is held at the road's height.
 * clear() runs after each test and discards everything in the test area except the server's own
 * player, so no test sees the last one's trucks.
 */
package com.ixrebex.vettura.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.registry.VetturaBlocks;
import com.ixrebex.vettura.road.RoadShape;
import com.ixrebex.vettura.road.RoadShapeBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The server-side mixins, woven into the game's classes at start, doing their jobs. */
class VehicleMixinsTest {
    private static final Launcher.Game GAME = TestGame.server();

    private static PickupTruckEntity truck() {
        // The truck sits at x 10.5 with its centre at z 0.5, in the path of projectiles fired from
        // z -6 along +z.
        PickupTruckEntity truck = PickupTruckEntity.create(GAME.level, new Vec3(10.5, -60, 0.5), 0f);
        GAME.level.addFreshEntity(truck);
        // Three ticks run the truck through the server before a test fires anything at it.
        GAME.tick(3);
        return truck;
    }

    @AfterEach
    void clear() {
        GAME.level.getEntitiesOfClass(Entity.class, new AABB(-50, -70, -50, 50, 0, 50), e -> e != GAME.player)
                .forEach(Entity::discard);
        // One tick after the discards lets the level process the removals before the next test
        // spawns anything.
        GAME.tick();
    }

    @Test
    void aTridentHittingATruckSticksInItInsteadOfBouncing() {
        PickupTruckEntity truck = truck();
        ThrownTrident trident = new ThrownTrident(EntityType.TRIDENT, GAME.level);
        trident.pickup = AbstractArrow.Pickup.ALLOWED;
        // At 2.5 blocks a tick, four ticks carry it 10 blocks from z -6 to z 4, past the truck's
        // centre, so it meets the truck within the wait below.
        trident.setPos(10.5, -59, -6);
        trident.setDeltaMovement(0, 0, 2.5);
        GAME.level.addFreshEntity(trident);
        GAME.tick(4);
        // A removed projectile and one stuck entry together show that the truck kept it. A bounce
        // would leave it alive with a reversed speed, which the message prints.
        assertTrue(trident.isRemoved(), "taken by the truck, not bounced back at " + trident.getDeltaMovement());
        List<StuckProjectiles.Stuck> stuck = truck.stuck().all();
        assertEquals(1, stuck.size());
        assertTrue(stuck.get(0).item().is(Items.TRIDENT));
    }

    @Test
    void anArrowStuckInATruckGivesBackItsPickupItem() {
        PickupTruckEntity truck = truck();
        Arrow arrow = new Arrow(GAME.level, 10.5, -59, -6, new ItemStack(Items.ARROW, 3), null);
        arrow.pickup = AbstractArrow.Pickup.ALLOWED;
        arrow.setDeltaMovement(0, 0, 2.5);
        GAME.level.addFreshEntity(arrow);
        GAME.tick(4);
        assertTrue(arrow.isRemoved(), "taken by the truck, not bounced back at " + arrow.getDeltaMovement());
        StuckProjectiles.Stuck stuck = truck.stuck().all().get(0);
        // The stuck entry keeps the arrow's pickup stack of 3.
        assertEquals(3, stuck.item().getCount());

        ServerPlayer player = TestGame.join(GAME, "Archer");
        // The player stands 2 blocks short of the stuck point along z and faces it, so the
        // interaction below aims at that arrow.
        Vec3 at = stuck.world(truck);
        player.setPos(at.x, -60, at.z - 2);
        look(player, at);
        truck.interact(player, InteractionHand.MAIN_HAND);
        assertTrue(truck.stuck().all().isEmpty());
        // All 3 arrows come back, summed over the inventory's slots.
        assertEquals(3, player.getInventory().items.stream().filter(i -> i.is(Items.ARROW)).mapToInt(ItemStack::getCount).sum());
        player.discard();

        // an arrow its shooter may not pick up leaves nothing to give back
        Arrow spent = new Arrow(GAME.level, 10.5, -59, -6, new ItemStack(Items.ARROW), null);
        // Unlike the first arrow, this one has no pickup set, so it sticks with an empty item.
        spent.setDeltaMovement(0, 0, 2.5);
        GAME.level.addFreshEntity(spent);
        GAME.tick(4);
        // Taking the first arrow back emptied the list, so this arrow is the one at index 0.
        assertTrue(truck.stuck().all().get(0).item().isEmpty());
    }

    private static void look(ServerPlayer p, Vec3 at) {
        Vec3 eye = p.getEyePosition();
        double dx = at.x - eye.x, dy = at.y - eye.y, dz = at.z - eye.z;
        // Yaw is atan2(-dx, dz) in degrees, in the game's convention where 0 faces +z. A point
        // straight ahead along +z has dx 0 and gives a yaw of 0.
        p.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        // Pitch is the elevation angle negated, because the game counts looking up as negative. A
        // point level with the eyes gives 0.
        p.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    /** The highest upward speed a zombie reaches over three ticks of walking toward +x. */
    private static double liftWalking(Zombie zombie) {
        double most = 0;
        for (int i = 0; i < 3; i++) {
            // Each tick resets the wanted position to 2 blocks further along +x at speed 0.2, so
            // the mob keeps walking across the ramp.
            zombie.getMoveControl().setWantedPosition(zombie.getX() + 2, zombie.getY(), zombie.getZ(), 0.2);
            zombie.tick();
            // Only the largest upward speed counts, so a hop shows up as one tick with a y speed
            // above the 0.2 the tests compare against.
            most = Math.max(most, zombie.getDeltaMovement().y);
        }
        return most;
    }

    @Test
    void aMobOnARoadRampStandsAtTheRoadsHeightAndDoesNotHop() {
        BlockPos pos = new BlockPos(3, -60, 8);
        // Flag 3 updates the neighbours and sends the change to clients. The block entity is then
        // given its shape and stone as its look.
        GAME.level.setBlock(pos, VetturaBlocks.ROAD_SHAPE.get().defaultBlockState(), 3);
        ((RoadShapeBlockEntity) GAME.level.getBlockEntity(pos))
                .set(new RoadShape(new int[] {0, 256, 256, 0}, new float[0]), Blocks.STONE.defaultBlockState());
        // rises along x: the low end is well under the shape's full-block top
        Zombie zombie = new Zombie(EntityType.ZOMBIE, GAME.level);
        zombie.setPos(3.1, -59, 8.5);
        GAME.level.addFreshEntity(zombie);
        // A 2-block fall drops the zombie onto the ramp's low end near x 3.1.
        zombie.move(MoverType.SELF, new Vec3(0, -2, 0));
        assertTrue(zombie.getY() < -59.5, "on the ramp's low end: " + zombie.getY());
        // A mob that stands on the surface needs no hop, so its lift stays under 0.2.
        assertTrue(liftWalking(zombie) < 0.2, "a mob on the road surface walks on");

        // feet below the road's surface at its spot: it hops up
        Zombie sunk = new Zombie(EntityType.ZOMBIE, GAME.level);
        // At x 3.7 the ramp stands higher, and y -60 puts the zombie's feet under the surface at
        // that spot.
        sunk.setPos(3.7, -60, 8.5);
        GAME.level.addFreshEntity(sunk);
        assertTrue(liftWalking(sunk) > 0.2);
        // clear() only discards entities, so the block is removed here to keep the ramp out of the
        // other tests.
        GAME.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }
}
