/*
 * Starts a dedicated server after first filling its game folder with vehicle packs: a valid folder
 * pack with two vehicles and a hull, a zip holding one bad vehicle, a second pack that reuses the
 * id demo, and one that takes the id vettura. The tests then read what VehiclePacks loaded and
 * spawn its vehicles through the dev command. They also check the chat keys sent when the server's
 * pack list is compared with the client's at login.
 */
package com.ixrebex.vettura.vehicle.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleHull;
import com.ixrebex.vettura.vehicle.VehicleType;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Vehicle packs put in the game folder before the start. */
class VehiclePacksTest {
    /** A vehicle with the T15's physics and the fewest layout fields a pack must give. */
    private static final String VAN = """
            {"physics": {"mass": 1800}, "fuel": "%s",
             "layout": {"body": [[-2, 2, -1, 1, 0, 1.5]], "seats": [{"forward": 0.2, "right": -0.4%s}],
               "hood": [1, 2, -1, 1, 1, 1.4], "hoodUp": [1, 2, -1, 1, 1.4, 2],
               "filler": [-1.5, -1.3, 0.9, 1, 0.8, 1], "fillNeck": [-1.4, 1, 0.9],
               "shiftPivot": [0.3, 0, 0.5], "shiftKnob": [0.3, 0, 0.7], "rim": 0.19}}
            """;

    /**
     * The setup writes into the game directory before the server starts, so every pack is in place
     * when the packs are read. IO failures are rethrown unchecked to fit inside the lambda.
     */
    private static final Launcher.Game GAME = TestGame.start(Dist.DEDICATED_SERVER, dir -> {
        try {
            Path packs = Files.createDirectories(dir.resolve("vettura/packs"));
            Path demo = Files.createDirectories(packs.resolve("demo/vehicles"));
            Files.writeString(packs.resolve("demo/pack.json"), "{\"id\": \"demo\", \"name\": \"Demo\", \"version\": \"1.2\"}");
            // The first placeholder is the fuel and the second adds extra seat fields; an empty
            // second value gives the plain layout.
            Files.writeString(demo.resolve("van.json"), VAN.formatted("diesel", ""));
            Files.writeString(demo.resolve("ev.json"), VAN.formatted("electric", ""));
            // its hull, offered to the game through the pack's data
            Files.createDirectories(packs.resolve("demo/data/demo/vehicle_hulls"));
            // The hull goes under the pack's data folder, where the reload picks it up as data.
            Files.write(packs.resolve("demo/data/demo/vehicle_hulls/van.bin"), hull());
            // a zip whose one vehicle has a seat too large
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(packs.resolve("broken.zip")))) {
                entry(zip, "pack.json", "{\"id\": \"broken\", \"version\": \"0.1\"}");
                // A seat scale of 2 lies outside the 0.5 to 1 range the layout accepts, so only
                // this file of the zip fails.
                entry(zip, "vehicles/bad.json", VAN.formatted("diesel", ", \"scale\": 2"));
                entry(zip, "vehicles/good.json", VAN.formatted("diesel", ""));
            }
            // the same id again, and an id that is not a pack's to take
            Files.createDirectories(packs.resolve("demo_copy/vehicles"));
            // demo_copy reuses the id demo and mine claims vettura; the checks below expect
            // neither pack to be kept.
            Files.writeString(packs.resolve("demo_copy/pack.json"), "{\"id\": \"demo\"}");
            Files.writeString(packs.resolve("demo_copy/vehicles/bus.json"), VAN.formatted("diesel", ""));
            Files.createDirectories(packs.resolve("mine/vehicles"));
            Files.writeString(packs.resolve("mine/pack.json"), "{\"id\": \"vettura\"}");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    });

    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        // Each entry is opened, written as UTF-8 and closed before the next one starts.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /** One group, "body", of one triangle. */
    private static byte[] hull() {
        ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        b.put("VHUL".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).putShort((short) 1);
        b.put((byte) 4).put("body".getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
        b.putFloat(0).putFloat(0).putFloat(0).putInt(1);
        for (short s : new short[] {0, 0, 0, 2048, 0, 0, 0, 2048, 0}) b.putShort(s);
        // The buffer is larger than what was written, so the copy keeps only the bytes up to the
        // write position.
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    private static VehiclePacks.VehiclePack pack(String id) {
        // Looks up a loaded pack by id; orElseThrow fails the test when that pack was left out.
        return VehiclePacks.all().stream().filter(p -> p.id().equals(id)).findFirst().orElseThrow();
    }

    @Test
    void aPackInTheGameFolderBecomesASpawnableVehicleWithItsData() {
        VehicleType van = VehicleType.byId(ResourceLocation.fromNamespaceAndPath("demo", "van"));
        assertNotNull(van);
        assertEquals(1800, van.spec.mass, 1e-9);
        // The pack's list is expected with ev before van.
        assertEquals(List.of(ResourceLocation.fromNamespaceAndPath("demo", "ev"), van.id), pack("demo").vehicles());
        assertEquals("1.2", pack("demo").version());

        // The command's result of 1 marks a successful spawn.
        assertEquals(1, GAME.command("/vettura dev vehicle spawn type demo:van"));
        PickupTruckEntity truck = GAME.level.getEntitiesOfClass(PickupTruckEntity.class,
                new AABB(-20, -70, -20, 20, -50, 20)).get(0);
        assertEquals(van, truck.vehicleType());
        // the hull came from the pack, offered as a data pack at the reload
        assertTrue(VehicleHull.loaded(truck));
        // A diesel vehicle offers no energy capability.
        assertNull(Capabilities.EnergyStorage.ENTITY.getCapability(truck, null));
        truck.discard();

        // an electric one has a battery port to charge it through
        GAME.command("/vettura dev vehicle spawn type demo:ev");
        PickupTruckEntity ev = GAME.level.getEntitiesOfClass(PickupTruckEntity.class,
                new AABB(-20, -70, -20, 20, -50, 20)).get(0);
        assertTrue(ev.electric());
        var port = Capabilities.EnergyStorage.ENTITY.getCapability(ev, null);
        int charge = ev.fuel();
        // Offering 2880 units without simulating must take some of them in and raise the fuel
        // value, which is the electric vehicle's charge.
        assertTrue(port.receiveEnergy(2880, false) > 0);
        assertTrue(ev.fuel() > charge);
    }

    @Test
    void aBadFieldIsReportedWithItsPathAndBadPacksAreLeftOut() {
        VehiclePacks.VehiclePack broken = pack("broken");
        // Only good.json from the zip loads. The bad file's error starts with its file name and
        // the dotted path to the seat scale.
        assertEquals(List.of(ResourceLocation.fromNamespaceAndPath("broken", "good")), broken.vehicles());
        assertEquals(1, broken.errors().size());
        assertTrue(broken.errors().get(0).startsWith("vehicles/bad.json: layout.seats[0].scale: 0.5 to 1"),
                broken.errors().get(0));
        // the copy with a taken id and the one named vettura are not loaded, nor are their vehicles
        assertNull(VehicleType.byId(ResourceLocation.fromNamespaceAndPath("demo", "bus")));
        // Only broken and demo remain in the list, and demo's path ends in the folder demo, not
        // demo_copy.
        assertEquals(List.of("broken", "demo"), VehiclePacks.all().stream().map(VehiclePacks.VehiclePack::id).toList());
        assertEquals(Path.of("demo"), pack("demo").path().getFileName());
    }

    @Test
    void atLoginTheServersPacksAreComparedWithTheClients() {
        List<Component> said = new ArrayList<>();
        // Chat lines meant for the client are collected here so the tests can read their
        // translation keys.
        VehiclePackSync.clientSay = said::addAll;
        // the same packs on both sides: only this side's pack errors are told
        ServerPlayer alex = TestGame.join(GAME, "Alex");
        // The pack lists match, so the one key is the pack error that the broken pack brings.
        assertEquals(List.of("message.vettura.pack.error"), keys(said));

        // a server with another demo and a pack this side lacks
        said.clear();
        // The server's demo at 1.3 differs from the local 1.2, roads is missing on this side, and
        // broken exists only here. The error line follows, as it did at login.
        VetturaNetwork.vehicleTo(alex, new VehiclePackSync.Packs(List.of("demo", "roads"),
                List.of("1.3", "2.0"), List.of("0000", "1111")));
        assertEquals(List.of("message.vettura.pack.differs", "message.vettura.pack.missing",
                "message.vettura.pack.extra", "message.vettura.pack.error"), keys(said));
    }

    private static List<String> keys(List<Component> lines) {
        // Each line is a translatable component, so its key is read from the contents.
        return lines.stream().map(c -> ((net.minecraft.network.chat.contents.TranslatableContents) c.getContents()).getKey()).toList();
    }
}
