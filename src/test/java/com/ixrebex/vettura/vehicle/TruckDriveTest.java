/*
 * Starts a dedicated server whose config sets fuel consumption to 50, then acts as the driver's
 * client by hand. Client keeps its own VehiclePhysics, set to the truck's pose. Each step it
 * advances that physics with the given inputs, sends the captured state as a Drive packet, and
 * ticks the server once. The tests cover driving, braking and fuel burn, and states the server
 * ignores: from a non-driver, too far off, or too fast. They also cover hitting a pig and a wall,
 * airflow shutting a door and tearing off the hood, and a truck left idling that stays put while
 * using fuel. After each test the player gets out and 60 ticks pass.
 */
package com.ixrebex.vettura.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.vehicle.physics.LevelVehicleWorld;
import com.ixrebex.vettura.vehicle.physics.VehicleInput;
import com.ixrebex.vettura.vehicle.physics.VehiclePhysics;
import com.ixrebex.vettura.vehicle.physics.VehicleState;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * Driving, the server's part: the driver's client steps the physics with its keys and sends each state
 * (the Drive packet); the server checks it, moves the truck and burns its fuel.
 */
class TruckDriveTest {
    /** A server burning fuel 50 times the real engine's, so a short drive empties whole litres. */
    private static final Launcher.Game GAME = TestGame.start(Dist.DEDICATED_SERVER, dir -> {
        try {
            // The config file is written into the game folder before the server starts and reads
            // it.
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/vettura-server.toml"), "[fuel]\nconsumption = 50.0\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    });

    /** The driver's client: its copy of the physics, stepped with the keys held. */
    private static final class Client {
        final PickupTruckEntity truck;
        final VehiclePhysics physics;
        /**
         * The world the client physics reads the level through, built for this truck.
         */
        final LevelVehicleWorld world;

        Client(PickupTruckEntity truck) {
            this.truck = truck;
            physics = new VehiclePhysics(truck.spec());
            world = new LevelVehicleWorld(GAME.level, truck);
            // Client physics starts from the truck's position and yaw, so the first state sent
            // matches where the server has the truck.
            physics.reset(truck.getX(), truck.getY(), truck.getZ(), truck.getYRot());
            // With automatic shifting, throttle alone drives the truck up through the gears.
            physics.drivetrain.autoShift = true;
        }

        /** One tick: step with the keys, report the state, let the server tick. */
        void step(float throttle, float brake, boolean key) {
            // Steering is 0 throughout; the seventh argument is the key, and the eighth is true
            // only while the truck still has fuel.
            physics.tick(new VehicleInput(throttle, brake, 0, false, 0, false, key, truck.fuel() > 0, true), world);
            // The captured state reaches the server as if sent by the driver's client.
            Trucks.fromClient(GAME, new VehiclePackets.Drive(truck.getId(), physics.capture(), 0));
            GAME.tick();
        }
    }

    /** Out of the truck, and past the boarding cooldown for the next test. */
    @AfterEach
    void getOut() {
        GAME.player.stopRiding();
        GAME.tick(60);
    }

    /**
     * Copies every field of the state, moves z by dz and replaces the z velocity with vz.
     */
    private static VehicleState movedBy(VehicleState s, double dz, float vz) {
        return new VehicleState(s.x(), s.y(), s.z() + dz, s.qx(), s.qy(), s.qz(), s.qw(), s.vx(), s.vy(), vz,
                s.wx(), s.wy(), s.wz(), s.steer(), s.travel(), s.spinRate(), s.asleep(), s.drive());
    }

    @Test
    void drivenTruckGoesStopsAndBurnsFuel() {
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 0.5, 20.5);
        truck.setFuel(60);
        GAME.tick();
        assertTrue(truck.sit(GAME.player, 0));
        Client client = new Client(truck);
        // The key is held for up to 60 ticks, until the client's drivetrain reports the engine
        // running.
        for (int i = 0; i < 60 && !client.physics.drivetrain.running; i++) client.step(0, 0, true);
        assertTrue(truck.engineRunning());

        Vec3 start = truck.position();
        for (int i = 0; i < 140; i++) client.step(1, 0, false);
        Vec3 moved = truck.position().subtract(start);
        // the truck faces +z: forward is +z, and it kept straight
        assertTrue(moved.z > 30, "moved " + moved);
        // Sideways drift must stay within 0.5 of the start.
        assertEquals(0, moved.x, 0.5);
        assertTrue(truck.fuel() < 60, "fuel " + truck.fuel());

        // Starts at MAX_VALUE so the loop runs at least once; braking stops once a tick moves
        // 0.005 or less, or after 80 ticks.
        double step = Double.MAX_VALUE;
        for (int i = 0; i < 80 && step > 0.005; i++) {
            Vec3 was = truck.position();
            client.step(0, 1, false);
            step = truck.position().distanceTo(was);
        }
        assertTrue(step <= 0.005, "still moving " + step + " a tick");
    }

    @Test
    void stateFarOffTooFastOrFromAPassengerIsRefused() {
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 30.5, 20.5);
        truck.setFuel(60);
        GAME.tick(2);
        Client client = new Client(truck);
        VehicleState here = client.physics.capture();
        Vec3 start = truck.position();

        // not the driver: not seated at all
        Trucks.fromClient(GAME, new VehiclePackets.Drive(truck.getId(), movedBy(here, 2, 0), 0));
        GAME.tick();
        assertEquals(start.z, truck.getZ(), 1e-6);

        assertTrue(truck.sit(GAME.player, 0));
        // 20 m from where the server has it, and 60 m/s (past 45 and the type's top speed)
        Trucks.fromClient(GAME, new VehiclePackets.Drive(truck.getId(), movedBy(here, 20, 0), 0));
        GAME.tick();
        // Only 1 away, but with a z velocity of 60.
        Trucks.fromClient(GAME, new VehiclePackets.Drive(truck.getId(), movedBy(here, 1, 60), 0));
        GAME.tick();
        // Neither state moved the truck.
        assertEquals(start.z, truck.getZ(), 1e-6);

        // a state close by is taken
        Trucks.fromClient(GAME, new VehiclePackets.Drive(truck.getId(), movedBy(here, 1, 1), 0));
        GAME.tick();
        // A state 1 ahead at 1 m/s is taken as sent.
        assertEquals(start.z + 1, truck.getZ(), 1e-3);
    }

    @Test
    void runningIntoAPigAndAWall() {
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 60.5, 20.5);
        truck.setFuel(60);
        // A stone wall 8 wide and 4 high across z 60, in the path of a truck at x 60.5 heading +z;
        // the pig stands between, at z 40.5.
        for (int x = 57; x <= 64; x++)
            for (int y = -60; y <= -57; y++) GAME.level.setBlockAndUpdate(new BlockPos(x, y, 60), Blocks.STONE.defaultBlockState());
        Pig pig = new Pig(EntityType.PIG, GAME.level);
        pig.moveTo(60.5, -60, 40.5, 0, 0);
        GAME.level.addFreshEntity(pig);
        GAME.tick();
        assertTrue(truck.sit(GAME.player, 0));
        Client client = new Client(truck);
        for (int i = 0; i < 60 && !client.physics.drivetrain.running; i++) client.step(0, 0, true);
        // 160 ticks of full throttle toward the pig and the wall.
        for (int i = 0; i < 160; i++) client.step(1, 0, false);

        assertTrue(pig.getHealth() < pig.getMaxHealth(), "pig at " + pig.getHealth());
        VehicleDamage d = truck.damage();
        // Both impacts were head-on, so the front is worn below half while the rear stays
        // untouched.
        assertTrue(d.zone(VehicleDamage.Zone.FRONT) < 0.5f, d.save().toString());
        assertEquals(1f, d.zone(VehicleDamage.Zone.REAR));
        // stopped at the wall, not through it
        assertTrue(truck.getZ() < 60, "at " + truck.getZ());
    }

    @Test
    void atSpeedTheAirflowShutsTheDoorAndTakesTheHood() {
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 90.5, 20.5);
        truck.setFuel(60);
        GAME.tick();
        assertTrue(truck.sit(GAME.player, 0));
        truck.setHoodOpen(true);
        truck.setDoorOpen(true, true);
        Client client = new Client(truck);
        for (int i = 0; i < 60 && !client.physics.drivetrain.running; i++) client.step(0, 0, true);
        // Full throttle until the client physics reaches 17 forward, or 300 ticks have passed.
        for (int i = 0; i < 300 && client.physics.forwardSpeed() < 17; i++) {
            client.step(1, 0, false);
            // walking pace leaves the door open
            if (client.physics.forwardSpeed() < 3) assertTrue(truck.doorOpen(true));
        }
        assertFalse(truck.doorOpen(true));
        assertFalse(truck.hoodOpen());
        assertTrue(truck.gone(VehicleDamage.Part.HOOD));
        // The hood now lies as exactly one part entity within 30 blocks of the truck.
        assertEquals(1, GAME.level.getEntitiesOfClass(VehiclePartEntity.class, truck.getBoundingBox().inflate(30),
                p -> p.part() == VehicleDamage.Part.HOOD.ordinal()).size());
        // DOOR_R is still fitted, unlike the hood.
        assertFalse(truck.gone(VehicleDamage.Part.DOOR_R));
    }

    @Test
    void unattendedTruckSettlesAndIdlesOnItsFuel() {
        // Created 2 above the ground with no fuel and no driver; after 2000 ticks it must have
        // settled at -60 without sliding in x.
        PickupTruckEntity dropped = PickupTruckEntity.create(GAME.level, new Vec3(120.5, -58, 20.5), 0f);
        GAME.level.addFreshEntity(dropped);
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 140.5, 20.5);
        truck.setFuel(60);
        GAME.tick();
        assertTrue(truck.sit(GAME.player, 0));
        Client client = new Client(truck);
        for (int i = 0; i < 60 && !client.physics.drivetrain.running; i++) client.step(0, 0, true);
        // the driver gets out and leaves it running
        GAME.player.stopRiding();
        Vec3 left = truck.position();
        GAME.tick(2000);

        assertEquals(-60, dropped.getY(), 0.1);
        assertEquals(120.5, dropped.getX(), 0.05);
        assertTrue(truck.engineRunning());
        assertTrue(truck.fuel() < 60, "fuel " + truck.fuel());
        // Idling for 2000 ticks must move it less than 0.05.
        assertTrue(truck.position().distanceTo(left) < 0.05, "crept " + truck.position().distanceTo(left));
    }
}
