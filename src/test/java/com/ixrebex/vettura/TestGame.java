package com.ixrebex.vettura;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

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
}
