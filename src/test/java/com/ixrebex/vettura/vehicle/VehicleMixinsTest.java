package com.ixrebex.vettura.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.registry.VetturaBlocks;
import com.ixrebex.vettura.road.RoadShape;
import com.ixrebex.vettura.road.RoadShapeBlockEntity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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

import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The server-side mixins, woven into the game's classes at start, doing their jobs. */
class VehicleMixinsTest {
    /** A game whose vehicle pack gives the T15 a box hull, so projectiles can meet its body. */
    private static final Launcher.Game GAME = TestGame.start(Dist.DEDICATED_SERVER, dir -> {
        try {
            Path pack = dir.resolve("vettura/packs/hulls");
            Files.createDirectories(pack.resolve("data/vettura/vehicle_hulls"));
            Files.createDirectories(pack.resolve("vehicles"));
            Files.writeString(pack.resolve("pack.json"), "{\"id\": \"hulls\", \"name\": \"Hulls\", \"version\": \"1\"}");
            Files.write(pack.resolve("data/vettura/vehicle_hulls/pickup_t15.bin"), boxHull(0.85, 0.2, 1.5, 2.3));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    });

    /** A one-group body hull: the box |x| <= hx, y0 <= y <= y1, |z| <= hz, as twelve triangles. */
    private static byte[] boxHull(double hx, double y0, double y1, double hz) {
        double[][] c = new double[8][];
        for (int i = 0; i < 8; i++) c[i] = new double[] {(i & 1) == 0 ? -hx : hx, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? -hz : hz};
        int[][] faces = {{0, 1, 3, 2}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 3, 7, 5}};
        byte[] name = "body".getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(5 + 2 + 1 + name.length + 1 + 12 + 4 + 12 * 9 * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("VHUL".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).putShort((short) 1);
        b.put((byte) name.length).put(name).put((byte) 0).putFloat(0).putFloat(0).putFloat(0).putInt(12);
        for (int[] f : faces) {
            for (int[] tri : new int[][] {{f[0], f[1], f[2]}, {f[0], f[2], f[3]}}) {
                for (int k : tri) for (double v : c[k]) b.putShort((short) Math.round(v * 2048));
            }
        }
        return b.array();
    }

    private static PickupTruckEntity truck() {
        PickupTruckEntity truck = PickupTruckEntity.create(GAME.level, new Vec3(10.5, -60, 0.5), 0f);
        GAME.level.addFreshEntity(truck);
        GAME.tick(3);
        return truck;
    }

    @AfterEach
    void clear() {
        GAME.level.getEntitiesOfClass(Entity.class, new AABB(-50, -70, -50, 50, 0, 50), e -> e != GAME.player)
                .forEach(Entity::discard);
        GAME.tick();
    }

    @Test
    void aTridentHittingATruckSticksInItInsteadOfBouncing() {
        PickupTruckEntity truck = truck();
        ThrownTrident trident = new ThrownTrident(EntityType.TRIDENT, GAME.level);
        trident.pickup = AbstractArrow.Pickup.ALLOWED;
        trident.setPos(10.5, -59, -6);
        trident.setDeltaMovement(0, 0, 2.5);
        GAME.level.addFreshEntity(trident);
        GAME.tick(4);
        assertTrue(trident.isRemoved(), "taken by the truck, not bounced back at " + trident.getDeltaMovement());
        List<StuckProjectiles.Stuck> stuck = truck.stuck().all();
        assertEquals(1, stuck.size());
        assertTrue(stuck.get(0).item().is(Items.TRIDENT));
    }

    @Test
    void anArrowStuckInATruckGivesBackItsPickupItem() {
        PickupTruckEntity truck = truck();
        Arrow arrow = new Arrow(GAME.level, 10.5, -59, -4, new ItemStack(Items.ARROW, 3), null);
        arrow.pickup = AbstractArrow.Pickup.ALLOWED;
        arrow.setDeltaMovement(0, 0, 2.5);
        GAME.level.addFreshEntity(arrow);
        // as ThrownTridentMixin hands a hit over: the arrow and the entity it struck
        assertTrue(VehicleProjectiles.hit(arrow, truck));
        assertTrue(arrow.isRemoved());
        StuckProjectiles.Stuck stuck = truck.stuck().all().get(0);
        assertEquals(3, stuck.item().getCount());

        ServerPlayer player = TestGame.join(GAME, "Archer");
        Vec3 at = stuck.world(truck);
        player.setPos(at.x, -60, at.z - 2);
        look(player, at);
        truck.interact(player, InteractionHand.MAIN_HAND);
        assertTrue(truck.stuck().all().isEmpty());
        assertEquals(3, player.getInventory().items.stream().filter(i -> i.is(Items.ARROW)).mapToInt(ItemStack::getCount).sum());
        player.discard();

        // an arrow its shooter may not pick up leaves nothing to give back
        Arrow spent = new Arrow(GAME.level, 10.5, -59, -4, new ItemStack(Items.ARROW), null);
        spent.setDeltaMovement(0, 0, 2.5);
        GAME.level.addFreshEntity(spent);
        assertTrue(VehicleProjectiles.hit(spent, truck));
        assertTrue(truck.stuck().all().get(0).item().isEmpty());
    }

    private static void look(ServerPlayer p, Vec3 at) {
        Vec3 eye = p.getEyePosition();
        double dx = at.x - eye.x, dy = at.y - eye.y, dz = at.z - eye.z;
        p.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        p.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    /** The highest upward speed a zombie reaches over three ticks of walking toward +x. */
    private static double liftWalking(Zombie zombie) {
        double most = 0;
        for (int i = 0; i < 3; i++) {
            zombie.getMoveControl().setWantedPosition(zombie.getX() + 2, zombie.getY(), zombie.getZ(), 0.2);
            zombie.tick();
            most = Math.max(most, zombie.getDeltaMovement().y);
        }
        return most;
    }

    @Test
    void aMobOnARoadRampStandsAtTheRoadsHeightAndDoesNotHop() {
        BlockPos pos = new BlockPos(3, -60, 8);
        GAME.level.setBlock(pos, VetturaBlocks.ROAD_SHAPE.get().defaultBlockState(), 3);
        ((RoadShapeBlockEntity) GAME.level.getBlockEntity(pos))
                .set(new RoadShape(new int[] {0, 256, 256, 0}, new float[0]), Blocks.STONE.defaultBlockState());
        // rises along x: the low end is well under the shape's full-block top
        Zombie zombie = new Zombie(EntityType.ZOMBIE, GAME.level);
        zombie.setPos(3.1, -59, 8.5);
        GAME.level.addFreshEntity(zombie);
        zombie.move(MoverType.SELF, new Vec3(0, -2, 0));
        assertTrue(zombie.getY() < -59.5, "on the ramp's low end: " + zombie.getY());
        assertTrue(liftWalking(zombie) < 0.2, "a mob on the road surface walks on");

        // feet below the road's surface at its spot: it hops up
        Zombie sunk = new Zombie(EntityType.ZOMBIE, GAME.level);
        sunk.setPos(3.7, -60, 8.5);
        GAME.level.addFreshEntity(sunk);
        assertTrue(liftWalking(sunk) > 0.2);
        GAME.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }
}
