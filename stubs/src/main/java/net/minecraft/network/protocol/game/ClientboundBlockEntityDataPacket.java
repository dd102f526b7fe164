/* Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket: a block entity's position, type and update tag, as plain data. */
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockEntityType<?> type;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(final BlockPos pos, final BlockEntityType<?> type, final CompoundTag tag) {
        this.pos = pos;
        this.type = type;
        this.tag = tag;
    }

    /** The packet carrying blockEntity.getUpdateTag, read with its level's registries (or none without a level). */
    public static ClientboundBlockEntityDataPacket create(final BlockEntity blockEntity) {
        final RegistryAccess registries = blockEntity.getLevel() != null ? blockEntity.getLevel().registryAccess() : RegistryAccess.EMPTY;
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(), blockEntity.getType(), blockEntity.getUpdateTag(registries));
    }

    public BlockPos getPos() { return pos; }

    public BlockEntityType<?> getType() { return type; }

    public CompoundTag getTag() { return tag; }
}
