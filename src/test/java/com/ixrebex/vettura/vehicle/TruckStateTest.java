/*
 * Checks that a truck's state survives a save to NBT and a load into a newly built entity: paint,
 * openings, fuel, damage, knocked-off parts, bed contents and access. Each round trip calls
 * saveWithoutId and then load on a fresh entity, so the tag is the only thing passed from the old
 * truck to the new one. A pack vehicle defined by the JSON string is loaded into a
 * dedicated-server game to test per-layout openings. A hand-edited save checks how missing,
 * out-of-range and unknown values are read back.
 */
package com.ixrebex.vettura.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.registry.VetturaEntities;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** A truck's state goes through its save and comes back on load. */
class TruckStateTest {
    /** A pack vehicle with one opening of its own, a side hatch. */
    private static final String HATCHBACK = """
            {"physics": {}, "layout": {"body": [[-2, 2, -1, 1, 0, 1.5]], "seats": [{"forward": 0.2, "right": -0.4}],
               "hood": [1, 2, -1, 1, 1, 1.4], "hoodUp": [1, 2, -1, 1, 1.4, 2],
               "filler": [-1.5, -1.3, 0.9, 1, 0.8, 1], "fillNeck": [-1.4, 1, 0.9],
               "shiftPivot": [0.3, 0, 0.5], "shiftKnob": [0.3, 0, 0.7], "rim": 0.19,
               "openings": [{"bone": "hatch", "pivot": [-1, 1, 1], "axis": [0, 1, 0], "angle": 80,
                             "shut": [-1.8, -1, 0.95, 1, 0.3, 1.3]}]}}
            """;

    /**
     * Starts the game with the hatchback JSON as a demo pack, so demo:hatchback can be found by
     * id; the other tests spawn the T15 through Trucks.
     */
    private static final Launcher.Game GAME = TestGame.start(Dist.DEDICATED_SERVER, TestGame.demoPack("hatchback.json", HATCHBACK));

    /**
     * Builds the new entity with the PICKUP_T15 type in the same level, and it takes all of its
     * state from the saved tag.
     */
    private static PickupTruckEntity reload(PickupTruckEntity truck) {
        CompoundTag saved = truck.saveWithoutId(new CompoundTag());
        PickupTruckEntity back = new PickupTruckEntity(VetturaEntities.PICKUP_T15.get(), GAME.level);
        back.load(saved);
        return back;
    }

    @Test
    void savedTruckComesBackAsItWas() {
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 40.5, 0.5);
        GAME.tick(2);
        truck.setPaint(0x123456, 0xABCDEF);
        truck.setHoodOpen(true);
        truck.setTailgateOpen(true);
        truck.setDoorOpen(true, true);
        truck.setFillerOpen(true);
        truck.setFuel(37);
        // The player attacks from right offset 3, and after the load the RIGHT zone is expected to
        // be below full.
        Vec3 right = truck.point(0.3, 3, 0);
        GAME.player.moveTo(right.x, -60, right.z, 0, 0);
        truck.hurt(GAME.level.damageSources().playerAttack(GAME.player), 20f);
        truck.damage().knockOff(VehicleDamage.Part.TAILGATE, Vec3.ZERO);
        // Twenty logs are stored as one stack, read back after the load as one stored stack with a
        // count of 20.
        truck.store(new ItemStack(Items.OAK_LOG, 20));
        UUID owner = UUID.randomUUID(), friend = UUID.randomUUID();
        // Nests owner, lock and a grant for friend that ends at tick 5000 (now 0); all three are
        // read back from the loaded tag.
        truck.setAccessTag(VehicleAccess.withGrant(VehicleAccess.withLocked(
                VehicleAccess.withOwner(truck.accessTag(), owner), true), friend, 5000L, 0));

        PickupTruckEntity back = reload(truck);

        assertEquals(0x123456, back.paint());
        assertEquals(0xABCDEF, back.secondPaint());
        assertTrue(back.hoodOpen() && back.tailgateOpen() && back.doorOpen(true) && back.fillerOpen());
        // Only the door selected by true was opened, so the other one must load shut.
        assertFalse(back.doorOpen(false));
        assertEquals(37, back.fuel());
        // Comparing the damage save tags checks every tracked value, not just the zone checked
        // next.
        assertEquals(truck.damage().save(), back.damage().save());
        assertTrue(back.damage().zone(VehicleDamage.Zone.RIGHT) < 1f);
        assertTrue(back.gone(VehicleDamage.Part.TAILGATE));
        assertEquals(1, back.storedStacks());
        assertEquals(20, back.storages()[0].stacks().get(0).getCount());
        assertEquals(owner, VehicleAccess.owner(back.accessTag()));
        assertTrue(VehicleAccess.locked(back.accessTag()));
        assertEquals(5000L, VehicleAccess.grants(back.accessTag()).get(friend));
        // the loaded truck is built on its own: the saves agree key by key
        assertEquals(truck.saveWithoutId(new CompoundTag()).getAllKeys(), back.saveWithoutId(new CompoundTag()).getAllKeys());
    }

    @Test
    void packVehicleKeepsItsOpeningsOpen() {
        VehicleType type = VehicleType.byId(ResourceLocation.fromNamespaceAndPath("demo", "hatchback"));
        // The JSON lists a single opening, the hatch, so the layout has exactly one.
        assertEquals(1, type.layout.openings.size());
        PickupTruckEntity truck = PickupTruckEntity.create(VetturaEntities.VEHICLE.get(), GAME.level,
                new Vec3(40.5, -60, 20.5), 0f);
        truck.setVehicleType(type);
        GAME.level.addFreshEntity(truck);
        GAME.tick();
        truck.setPartOpen(0, true);
        // an opening the layout does not have stays shut
        truck.setPartOpen(1, true);

        // Loads with VEHICLE, the type this truck was created with, not the T15 type used by
        // reload.
        CompoundTag saved = truck.saveWithoutId(new CompoundTag());
        PickupTruckEntity back = new PickupTruckEntity(VetturaEntities.VEHICLE.get(), GAME.level);
        back.load(saved);
        assertSame(type, back.vehicleType());
        assertTrue(back.partOpen(0));
        // openBits holds one bit per opening; only bit 0 is set, giving 1, so the request to open
        // index 1 was dropped.
        assertEquals(1, back.openBits());
        // loaded open, it is drawn open at once, not swung from shut
        assertEquals(80f, Math.abs(back.partAngle(0, 0f)), 1e-3);
    }

    @Test
    void oldAndForeignSavesLoadSafely() {
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 40.5, 10.5);
        // Saved right after the spawn, with no tick, then edited to look like other saves.
        CompoundTag saved = truck.saveWithoutId(new CompoundTag());
        // a save from before the second paint took the main one for both
        saved.remove("Paint2");
        saved.putInt("Paint", 0x00FF00);
        // a gear past the box, and a type whose pack is not loaded
        saved.putInt("Gear", 9);
        saved.putString("VehicleType", "somepack:gone");
        PickupTruckEntity back = new PickupTruckEntity(VetturaEntities.PICKUP_T15.get(), GAME.level);
        back.load(saved);

        // With Paint2 missing, the second paint is read from Paint as 0x00FF00.
        assertEquals(0x00FF00, back.secondPaint());
        // The gear of 9 comes back as 5.
        assertEquals(5, back.gear());
        // The unknown type id is kept and written out again unchanged.
        assertEquals("somepack:gone", back.saveWithoutId(new CompoundTag()).getString("VehicleType"));
    }
}
