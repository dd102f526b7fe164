/*
 * Stores a painted, fuelled truck through the garage API and spawns it back from the returned
 * snapshot. It checks that the stored id is kept in the world's saved data, that the truck returns
 * with its id, position, fuel and paint, and that Stored and Spawned events fire in that order. A
 * snapshot spawns only once; an old copy of a stored truck cannot be added to the level, and a
 * released id spawns nothing.
 */
package com.ixrebex.vettura.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.api.event.VehicleEvent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Putting a truck away whole and spawning it back, as another mod's garage does. */
class VetturaGarageTest {
    private static final Launcher.Game GAME = TestGame.server();
    private static final List<VehicleEvent> EVENTS = new ArrayList<>();

    static {
        NeoForge.EVENT_BUS.addListener((VehicleEvent.Stored e) -> EVENTS.add(e));
        NeoForge.EVENT_BUS.addListener((VehicleEvent.Spawned e) -> EVENTS.add(e));
    }

    /**
     * ff0000 is passed as the paint, which the truck spawned back is expected to carry as
     * 0xFF0000.
     */
    private static VetturaVehicle spawn() {
        VetturaApi.vehicles(GAME.level).forEach(v -> v.entity().discard());
        GAME.command("/vettura dev vehicle spawn ff0000");
        return VetturaApi.vehicles(GAME.level).get(0);
    }

    @Test
    void aStoredTruckLeavesTheWorldAndSpawnsBackOnceAsItWas() throws IOException {
        VetturaVehicle truck = spawn();
        UUID id = truck.id();
        // 75 is above the 60-litre tank, so the truck holds 60, which the truck spawned back must
        // still have.
        truck.setFuel(75);
        EVENTS.clear();

        CompoundTag snapshot = VetturaGarage.store(truck);
        assertFalse(truck.valid());
        assertEquals(Optional.empty(), VetturaApi.find(GAME.server, id));
        assertTrue(VetturaGarage.isStored(GAME.server, id));
        assertEquals(id, VetturaGarage.id(snapshot));
        assertEquals(truck.model(), VetturaGarage.model(snapshot));
        // the stored list is saved with the world
        GAME.level.getDataStorage().save();
        try (InputStream in = Files.newInputStream(FMLPaths.GAMEDIR.get().resolve("data/vettura_garage.dat"))) {
            // The file is compressed NBT with its contents under "data"; each stored id is a list
            // entry in the int-array form of a UUID.
            var stored = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()).getCompound("data").getList("Stored", Tag.TAG_INT_ARRAY);
            assertEquals(id, NbtUtils.loadUUID(stored.get(0)));
        }

        VetturaVehicle back = VetturaGarage.spawn(GAME.level, snapshot, new Vec3(10.5, -60, -8.5), 180f).orElseThrow();
        assertEquals(id, back.id());
        assertEquals(new Vec3(10.5, -60, -8.5), back.entity().position());
        assertEquals(60, back.fuel(), "the fuel, set through the API to at most the tank");
        assertEquals(0xFF0000, back.paint());
        assertFalse(VetturaGarage.isStored(GAME.server, id));
        // The list was cleared just before the store, leaving exactly the two events of this round
        // trip.
        assertEquals(List.of(VehicleEvent.Stored.class, VehicleEvent.Spawned.class), EVENTS.stream().map(Object::getClass).toList());
        // one snapshot spawns one truck
        assertEquals(Optional.empty(), VetturaGarage.spawn(GAME.level, snapshot, new Vec3(0, -60, 10), 0f));
        assertEquals(1, VetturaApi.vehicles(GAME.level).size());
        // The handle from before the store still points at the removed entity, and storing it
        // again is refused with an exception.
        assertThrows(IllegalStateException.class, () -> VetturaGarage.store(truck), "the old handle's truck is gone");
    }

    @Test
    void anOldCopyOfAStoredTruckIsKeptOutAndAReleasedOneSpawnsNothing() {
        VetturaVehicle truck = spawn();
        CompoundTag snapshot = VetturaGarage.store(truck);
        // the same truck loaded again from what was saved of it
        var copy = EntityType.loadEntityRecursive(snapshot.getCompound("Entity"), GAME.level, e -> e);
        // While that id is stored, the level refuses to add the copy.
        assertFalse(GAME.level.addFreshEntity(copy));
        assertEquals(List.of(), VetturaApi.vehicles(GAME.level));

        assertTrue(VetturaGarage.release(GAME.server, truck.id()));
        // The second release finds the id already gone and reports false.
        assertFalse(VetturaGarage.release(GAME.server, truck.id()));
        assertEquals(Optional.empty(), VetturaGarage.spawn(GAME.level, snapshot, new Vec3(0, -60, 10), 0f));
        // An empty tag holds no stored truck and is refused with an exception rather than an empty
        // result.
        assertThrows(IllegalArgumentException.class, () -> VetturaGarage.spawn(GAME.level, new CompoundTag(), Vec3.ZERO, 0f));
    }
}
