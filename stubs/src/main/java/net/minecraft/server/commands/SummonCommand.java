/* Stand-in for Minecraft 1.21.1's net.minecraft.server.commands.SummonCommand: /summon <entity> [pos]
   makes an entity of that type at the position (the source's when none is given) and adds it to the
   source's level. */
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class SummonCommand {
    private static final DynamicCommandExceptionType ERROR_UNKNOWN =
        new DynamicCommandExceptionType(id -> Component.translatable("argument.resource.not_found", id));
    private static final SimpleCommandExceptionType ERROR_FAILED =
        new SimpleCommandExceptionType(Component.translatable("commands.summon.failed"));

    private SummonCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // There is no optional NBT argument after the position, unlike Minecraft's summon command.
        dispatcher.register(Commands.literal("summon").requires(s -> s.hasPermission(2))
            .then(Commands.argument("entity", ResourceLocationArgument.id())
                .executes(c -> summon(c.getSource(), ResourceLocationArgument.getId(c, "entity"), c.getSource().getPosition()))
                .then(Commands.argument("pos", Vec3Argument.vec3())
                    .executes(c -> summon(c.getSource(), ResourceLocationArgument.getId(c, "entity"),
                        Vec3Argument.getVec3(c, "pos"))))));
    }

    private static int summon(CommandSourceStack source, ResourceLocation id, Vec3 at) throws CommandSyntaxException {
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) throw ERROR_UNKNOWN.create(id);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        Entity entity = type.create(source.getLevel());
        if (entity == null) throw ERROR_FAILED.create();
        entity.moveTo(at.x, at.y, at.z, entity.getYRot(), entity.getXRot());
        // Mobs are not given finalizeSpawn and the position is not checked against the spawnable
        // bounds, unlike Minecraft. A refused add is reported as the generic failure, where
        // Minecraft reports a duplicate UUID.
        if (!source.getLevel().addFreshEntity(entity)) throw ERROR_FAILED.create();
        source.sendSuccess(() -> Component.translatable("commands.summon.success", entity.getDisplayName()), true);
        return 1;
    }
}
