/* Stand-in for Minecraft 1.21.1's net.minecraft.server.commands.TeleportCommand: /teleport and /tp to a
   position (with an optional yaw and pitch) or to an entity, for the source or for the targets given;
   a player is moved through its connection, so a connected client's player moves too. */
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.RotationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class TeleportCommand {
    private TeleportCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : new String[] {"teleport", "tp"}) {
            LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal(name).requires(s -> s.hasPermission(2));
            // There is no facing branch, unlike Minecraft's teleport command.
            dispatcher.register(root
                .then(Commands.argument("location", Vec3Argument.vec3())
                    .executes(c -> teleport(c.getSource(), List.of(c.getSource().getEntityOrException()),
                        Vec3Argument.getVec3(c, "location"), null)))
                .then(Commands.argument("destination", EntityArgument.entity())
                    .executes(c -> toEntity(c.getSource(), List.of(c.getSource().getEntityOrException()),
                        EntityArgument.getEntity(c, "destination"))))
                .then(Commands.argument("targets", EntityArgument.entities())
                    .then(Commands.argument("location", Vec3Argument.vec3())
                        .executes(c -> teleport(c.getSource(), EntityArgument.getEntities(c, "targets"),
                            Vec3Argument.getVec3(c, "location"), null))
                        .then(Commands.argument("rotation", RotationArgument.rotation())
                            .executes(c -> teleport(c.getSource(), EntityArgument.getEntities(c, "targets"),
                                Vec3Argument.getVec3(c, "location"), RotationArgument.getRotation(c, "rotation")))))
                    .then(Commands.argument("destination", EntityArgument.entity())
                        .executes(c -> toEntity(c.getSource(), EntityArgument.getEntities(c, "targets"),
                            EntityArgument.getEntity(c, "destination"))))));
        }
    }

    private static int toEntity(CommandSourceStack source, Collection<? extends Entity> targets, Entity destination) {
        for (Entity e : targets) move(e, destination.position(), destination.getYRot(), destination.getXRot());
        // The plural messages are always sent, even for one target, while Minecraft sends the
        // single variants with the entity's name in that case.
        source.sendSuccess(() -> Component.translatable("commands.teleport.success.entity.multiple", targets.size(),
            destination.getDisplayName()), true);
        return targets.size();
    }

    private static int teleport(CommandSourceStack source, Collection<? extends Entity> targets, Vec3 at, Vec2 rotation)
            throws CommandSyntaxException {
        for (Entity e : targets) {
            move(e, at, rotation == null ? e.getYRot() : rotation.y, rotation == null ? e.getXRot() : rotation.x);
        }
        source.sendSuccess(() -> Component.translatable("commands.teleport.success.location.multiple", targets.size(),
            String.format(java.util.Locale.ROOT, "%f", at.x), String.format(java.util.Locale.ROOT, "%f", at.y),
            String.format(java.util.Locale.ROOT, "%f", at.z)), true);
        return targets.size();
    }

    private static void move(Entity e, Vec3 at, float yaw, float pitch) {
        if (e instanceof ServerPlayer player) {
            // The player stays in its own level. Minecraft moves it to the source's level, or to
            // the destination entity's level.
            player.teleportTo(player.serverLevel(), at.x, at.y, at.z, yaw, pitch);
            return;
        }
        e.stopRiding();
        // Non-player entities also stay in their own level, while Minecraft moves them across
        // dimensions when needed.
        e.teleportTo(at.x, at.y, at.z);
        e.setYRot(yaw);
        e.setXRot(pitch);
        e.setYHeadRot(yaw);
    }
}
