/* Stand-in for Minecraft 1.21.1's net.minecraft.core.particles.BlockParticleOption: a block-textured particle's type and block state, as data. */
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(final ParticleType<BlockParticleOption> type, final BlockState state) {
        this.type = type;
        this.state = state;
    }

    public static MapCodec<BlockParticleOption> codec(final ParticleType<BlockParticleOption> type) {
        // Decodes every input to air and writes no fields, unlike the game's codec, which reads
        // and writes the block_state field.
        return MapCodec.unit(() -> new BlockParticleOption(type, Blocks.AIR.defaultBlockState()));
    }

    /** Sends the state as its {Name, Properties} compound. */
    public static StreamCodec<? super RegistryFriendlyByteBuf, BlockParticleOption> streamCodec(final ParticleType<BlockParticleOption> type) {
        // The game sends the state's numeric id instead.
        return StreamCodec.<RegistryFriendlyByteBuf, BlockParticleOption>of((buf, o) -> buf.writeNbt(NbtUtils.writeBlockState(o.state)), buf -> {
            final CompoundTag t = buf.readNbt();
            return new BlockParticleOption(type, NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), t != null ? t : new CompoundTag()));
        });
    }

    @Override public ParticleType<BlockParticleOption> getType() { return type; }

    public BlockState getState() { return state; }
}
