/*
 * Declares the mod's blocks and block entity types in two deferred registers: the road shape and
 * road marking blocks the road tools lay, plain asphalt, the two-block workbench, and the liquid
 * blocks of the three fuel fluids that VetturaFluids' properties name. Each block entity type is
 * tied to the one block that creates it.
 */
package com.ixrebex.vettura.registry;

import com.ixrebex.vettura.road.RoadMarkingBlock;
import com.ixrebex.vettura.road.RoadMarkingBlockEntity;
import com.ixrebex.vettura.road.RoadShapeBlock;
import com.ixrebex.vettura.road.RoadShapeBlockEntity;
import com.ixrebex.vettura.workbench.WorkbenchBlock;
import com.ixrebex.vettura.workbench.WorkbenchBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FlowingFluid;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Vettura blocks and block entities. */
public final class VetturaBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "vettura");

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "vettura");

    /** A road block shaped by its block entity. */
    public static final DeferredHolder<Block, RoadShapeBlock> ROAD_SHAPE = BLOCKS.register("road_shape",
            () -> new RoadShapeBlock(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)
                    .sound(SoundType.STONE).noOcclusion().dynamicShape()));

    /** Road paint above a block that is not a road shape. */
    public static final DeferredHolder<Block, RoadMarkingBlock> ROAD_MARKING = BLOCKS.register("road_marking",
            () -> new RoadMarkingBlock(BlockBehaviour.Properties.of().strength(0.1F)
                    .sound(SoundType.STONE).noOcclusion().noCollission()));

    public static final DeferredHolder<Block, Block> ASPHALT = BLOCKS.register("asphalt",
            () -> new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F).sound(SoundType.STONE)));

    /** Two blocks wide: each half is a state of this one block. */
    public static final DeferredHolder<Block, WorkbenchBlock> WORKBENCH = BLOCKS.register("workbench",
            () -> new WorkbenchBlock(BlockBehaviour.Properties.of().strength(2.5F)
                    .sound(SoundType.WOOD).noOcclusion()));

    public static final DeferredHolder<Block, LiquidBlock> DIESEL = liquid("diesel", VetturaFluids.DIESEL);
    public static final DeferredHolder<Block, LiquidBlock> PETROL = liquid("petrol", VetturaFluids.PETROL);
    public static final DeferredHolder<Block, LiquidBlock> CRUDE_OIL = liquid("crude_oil", VetturaFluids.CRUDE_OIL);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RoadShapeBlockEntity>> ROAD_SHAPE_ENTITY =
            BLOCK_ENTITIES.register("road_shape",
                    () -> BlockEntityType.Builder.of(RoadShapeBlockEntity::new, ROAD_SHAPE.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RoadMarkingBlockEntity>> ROAD_MARKING_ENTITY =
            BLOCK_ENTITIES.register("road_marking",
                    () -> BlockEntityType.Builder.of(RoadMarkingBlockEntity::new, ROAD_MARKING.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WorkbenchBlockEntity>> WORKBENCH_ENTITY =
            BLOCK_ENTITIES.register("workbench",
                    () -> BlockEntityType.Builder.of(WorkbenchBlockEntity::new, WORKBENCH.get()).build(null));

    private VetturaBlocks() {}

    private static DeferredHolder<Block, LiquidBlock> liquid(String name,
            DeferredHolder<?, ? extends FlowingFluid> fluid) {
        return BLOCKS.register(name, () -> new LiquidBlock(fluid.get(), BlockBehaviour.Properties.of()
                .noCollission().strength(100.0F).noLootTable().liquid().replaceable()));
    }
}
