package com.ixrebex.vettura;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.function.Consumer;

import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import standin.Launcher;

/**
 * Starts the game through the launcher, in a fresh game folder, once per test JVM (Surefire forks
 * one JVM per test class).
 */
public final class TestGame {
    private TestGame() {}

    /** What {@code action} prints to standard output (command feedback, chat, messages). */
    public static String output(Runnable action) {
        PrintStream was = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(was);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Prepares a game folder with the vehicle pack "demo" holding one vehicle definition, as a
     * player would drop it in {@code vettura/packs}.
     */
    public static Consumer<Path> demoPack(String file, String vehicle) {
        return dir -> {
            try {
                Path vehicles = Files.createDirectories(dir.resolve("vettura/packs/demo/vehicles"));
                Files.writeString(vehicles.resolveSibling("pack.json"),
                        "{\"id\": \"demo\", \"name\": \"Demo\", \"version\": \"1\"}");
                Files.writeString(vehicles.resolve(file), vehicle);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    /** Ticks at the game's pace (50 ms a tick), for the mod's easing that runs on real time. */
    public static void play(Launcher.Game game, int ticks) {
        for (int i = 0; i < ticks; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            game.tick();
        }
    }

    /** A dedicated server. */
    public static Launcher.Game server() {
        return start(Dist.DEDICATED_SERVER, dir -> {});
    }

    /** A game of the given side, after {@code prepare} has filled its folder. */
    public static Launcher.Game start(Dist dist, Consumer<Path> prepare) {
        try {
            Path dir = Files.createTempDirectory("vettura-game");
            prepare.accept(dir);
            return Launcher.start(dir, dist);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("the game did not start", e);
        }
    }

    /**
     * Another player (not an operator) joining the running game at the spawn point, as the
     * launcher's player did, with its client attached to the in-process network first (its own
     * player stands in for the client-side one; client work runs at once).
     */
    public static ServerPlayer join(Launcher.Game game, String name) {
        ServerPlayer player = new ServerPlayer(game.server, game.level,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        player.connection = new ServerGamePacketListenerImpl(game.server, player);
        player.moveTo(0.5, game.level.getSharedSpawnPos().getY(), 0.5, 0f, 0f);
        game.level.addFreshEntity(player);
        NetworkRegistry.attachClient(player, () -> player, Runnable::run);
        game.server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /**
     * On a client start: a fresh T15 beside the player, fuelled, with its key given, the player in
     * the driver's seat and the engine started as a player does (forward held, the client's auto
     * start). Returns the client's copy of the truck.
     */
    public static PickupTruckEntity clientTruck(Launcher.Game game) {
        game.command("/vettura dev vehicle spawn");
        PickupTruckEntity truck = game.level.getEntitiesOfClass(PickupTruckEntity.class,
                game.player.getBoundingBox().inflate(16)).stream()
                .max(Comparator.comparingInt(PickupTruckEntity::getId)).orElseThrow();
        game.command("/vettura dev vehicle fuel 60");
        game.command("/vettura dev vehicle key give");
        if (!truck.sit(game.player, 0)) throw new IllegalStateException("the seat is taken");
        game.tick();
        PickupTruckEntity copy = (PickupTruckEntity) game.client.copyOf(truck);
        game.client.minecraft.options.keyUp.setDown(true);
        for (int i = 0; i < 100 && !copy.engineRunning(); i++) game.tick();
        game.client.minecraft.options.keyUp.setDown(false);
        if (!copy.engineRunning()) throw new IllegalStateException("the engine did not start");
        return copy;
    }
}
