/* Stand-in for Minecraft 1.21.1's net.minecraft.server.commands.RideCommand: /ride <target> mount
   <vehicle> puts the target on the vehicle (refused when it already rides, the vehicle is a player or
   it would ride itself); /ride <target> dismount takes it off. */
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class RideCommand {
    private static final DynamicCommandExceptionType ERROR_NOT_RIDING =
        new DynamicCommandExceptionType(e -> Component.translatable("commands.ride.not_riding", e));
    private static final DynamicCommandExceptionType ERROR_ALREADY_RIDING =
        new DynamicCommandExceptionType(e -> Component.translatable("commands.ride.already_riding", e));
    private static final SimpleCommandExceptionType ERROR_MOUNT_FAILED =
        new SimpleCommandExceptionType(Component.translatable("commands.ride.mount.failure.generic"));
    private static final SimpleCommandExceptionType ERROR_MOUNTING_PLAYER =
        new SimpleCommandExceptionType(Component.translatable("commands.ride.mount.failure.cant_ride_players"));
    private static final SimpleCommandExceptionType ERROR_MOUNTING_LOOP =
        new SimpleCommandExceptionType(Component.translatable("commands.ride.mount.failure.loop"));

    private RideCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("ride").requires(s -> s.hasPermission(2))
            .then(Commands.argument("target", EntityArgument.entity())
                .then(Commands.literal("mount")
                    .then(Commands.argument("vehicle", EntityArgument.entity())
                        .executes(c -> mount(c.getSource(), EntityArgument.getEntity(c, "target"),
                            EntityArgument.getEntity(c, "vehicle")))))
                .then(Commands.literal("dismount")
                    .executes(c -> dismount(c.getSource(), EntityArgument.getEntity(c, "target"))))));
    }

    private static int mount(CommandSourceStack source, Entity target, Entity vehicle) throws CommandSyntaxException {
        if (target.getVehicle() != null) throw ERROR_ALREADY_RIDING.create(target.getDisplayName());
        if (vehicle instanceof Player) throw ERROR_MOUNTING_PLAYER.create();
        for (Entity e = vehicle; e != null; e = e.getVehicle()) {
            if (e == target) throw ERROR_MOUNTING_LOOP.create();
        }
        // No check for a vehicle in another dimension is made, while Minecraft refuses that case
        // with commands.ride.mount.failure.wrong_dimension before trying startRiding.
        if (!target.startRiding(vehicle, true)) throw ERROR_MOUNT_FAILED.create();
        source.sendSuccess(() -> Component.translatable("commands.ride.mount.success", target.getDisplayName(),
            vehicle.getDisplayName()), true);
        return 1;
    }

    private static int dismount(CommandSourceStack source, Entity target) throws CommandSyntaxException {
        Entity vehicle = target.getVehicle();
        if (vehicle == null) throw ERROR_NOT_RIDING.create(target.getDisplayName());
        target.stopRiding();
        source.sendSuccess(() -> Component.translatable("commands.ride.dismount.success", target.getDisplayName(),
            vehicle.getDisplayName()), true);
        return 1;
    }
}
