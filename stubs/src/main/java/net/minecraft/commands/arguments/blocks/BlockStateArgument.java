/* Stand-in for Minecraft 1.21.1's net.minecraft.commands.arguments.blocks.BlockStateArgument (with
   BlockStateParser): a block id with optional [property=value,...], read into a block state. */
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockStateArgument implements ArgumentType<BlockState> {
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_BLOCK =
        new DynamicCommandExceptionType(o -> Component.translatable("argument.block.id.invalid", o));
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_PROPERTY =
        new DynamicCommandExceptionType(o -> Component.translatable("argument.block.property.unknown", o));
    private static final DynamicCommandExceptionType ERROR_INVALID_VALUE =
        new DynamicCommandExceptionType(o -> Component.translatable("argument.block.property.invalid", o));

    public static BlockStateArgument block() {
        return new BlockStateArgument();
    }

    /**
     * Returns a BlockState, whereas Minecraft's getBlock returns a BlockInput.
     */
    public static BlockState getBlock(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, BlockState.class);
    }

    @Override
    public BlockState parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        ResourceLocation id = ResourceLocationArgument.id().parse(reader);
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_BLOCK.createWithContext(reader, id.toString());
        }
        BlockState state = BuiltInRegistries.BLOCK.get(id).defaultBlockState();
        // An NBT part in braces after the id or properties is not read here, unlike Minecraft.
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                int at = reader.getCursor();
                String name = reader.readString();
                Property<?> property = state.getBlock().getStateDefinition().getProperty(name);
                if (property == null) {
                    reader.setCursor(at);
                    throw ERROR_UNKNOWN_PROPERTY.createWithContext(reader, name);
                }
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                at = reader.getCursor();
                String value = reader.readString();
                // Setting the same property twice keeps the last value here; Minecraft rejects the
                // duplicate.
                state = with(state, property, value);
                if (state == null) {
                    reader.setCursor(at);
                    throw ERROR_INVALID_VALUE.createWithContext(reader, name + "=" + value);
                }
                reader.skipWhitespace();
                // Pairs need no comma between them here; Minecraft requires a comma or the closing
                // bracket after each value.
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                }
            }
            reader.expect(']');
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        Optional<T> parsed = property.getValue(value);
        return parsed.isPresent() ? state.setValue(property, parsed.get()) : null;
    }
}
