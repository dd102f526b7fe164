/* Stand-in for TACZ's com.tacz.guns.api.event.server.AmmoHitBlockEvent: posted when a bullet hits a block, carrying the block state and the hit. */
package com.tacz.guns.api.event.server;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.Event;

public class AmmoHitBlockEvent extends Event {
    private final BlockState state;
    private final BlockHitResult hitResult;

    public AmmoHitBlockEvent(BlockState state, BlockHitResult hitResult) {
        this.state = state;
        this.hitResult = hitResult;
    }

    public BlockState getState() {
        return state;
    }

    public BlockHitResult getHitResult() {
        return hitResult;
    }
}
