/*
 * Registers three fuel fluids, each as a FluidType plus a source Fluid and a flowing Fluid, and
 * links each pair to its block and bucket through a Properties object. Type, source and flowing
 * holders refer to each other only through DeferredHolders, so the cycle between them resolves
 * lazily at registration. The type() helpers give every FluidType bucket sounds and a client
 * extension with its textures, tint and a thick fog. isDiesel and isPetrol let fuel checks accept
 * both these fluids and any fluid that carries the matching c: tag.
 */
package com.ixrebex.vettura.registry;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.common.SoundActions;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.joml.Vector3f;

/**
 * Жидкости Vettura: типы ({@link FluidType}), source/flowing-варианты и
 * {@code TagKey<Fluid>} для топлива, плюс клиентские текстуры и туман.
 */
public final class VetturaFluids {
    public static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "vettura");

    /** Source and flowing fluids. */
    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(Registries.FLUID, "vettura");

    /**
     * Common {@code #c:*} fluid tags — fuel checks accept tagged fluids as well as the mod's own.
     */
    public static final TagKey<Fluid> DIESEL_TAG =
            FluidTags.create(ResourceLocation.fromNamespaceAndPath("c", "diesel"));
    /**
     * Petrol is matched through the c:gasoline tag, not through a c:petrol tag.
     */
    public static final TagKey<Fluid> PETROL_TAG =
            FluidTags.create(ResourceLocation.fromNamespaceAndPath("c", "gasoline"));
    public static final TagKey<Fluid> CRUDE_TAG =
            FluidTags.create(ResourceLocation.fromNamespaceAndPath("c", "crude_oil"));

    /**
     * Arguments are name, density, viscosity, ARGB tint and fog colour. Crude oil at 6000 is the
     * most viscous and petrol at 600 the least, with diesel between them.
     */
    public static final DeferredHolder<FluidType, FluidType> DIESEL_TYPE = FLUID_TYPES.register("diesel",
            () -> type("diesel", 840, 2400, 0xD8D29F44, new Vector3f(0.42F, 0.30F, 0.10F)));

    public static final DeferredHolder<FluidType, FluidType> PETROL_TYPE = FLUID_TYPES.register("petrol",
            () -> type("petrol", 740, 600, 0x9CEAD9A0, new Vector3f(0.55F, 0.50F, 0.30F)));

    /** Crude oil — untinted, with its own textures. */
    public static final DeferredHolder<FluidType, FluidType> CRUDE_TYPE = FLUID_TYPES.register("crude_oil",
            () -> type("crude_oil", 870, 6000, 0xFFFFFFFF, new Vector3f(0.05F, 0.04F, 0.03F),
                    ResourceLocation.fromNamespaceAndPath("vettura", "block/crude_oil_still"),
                    ResourceLocation.fromNamespaceAndPath("vettura", "block/crude_oil_flow")));

    /**
     * Source and flowing variants each call crudeProperties() and get their own Properties object,
     * but both name the same three holders, so each one can find its counterpart.
     */
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Source> CRUDE_OIL = FLUIDS.register("crude_oil",
            () -> new BaseFlowingFluid.Source(crudeProperties()));
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> FLOWING_CRUDE_OIL = FLUIDS.register("flowing_crude_oil",
            () -> new BaseFlowingFluid.Flowing(crudeProperties()));

    public static final DeferredHolder<Fluid, BaseFlowingFluid.Source> DIESEL = FLUIDS.register("diesel",
            () -> new BaseFlowingFluid.Source(dieselProperties()));
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> FLOWING_DIESEL = FLUIDS.register("flowing_diesel",
            () -> new BaseFlowingFluid.Flowing(dieselProperties()));

    /** Gasoline. */
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Source> PETROL = FLUIDS.register("petrol",
            () -> new BaseFlowingFluid.Source(petrolProperties()));
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> FLOWING_PETROL = FLUIDS.register("flowing_petrol",
            () -> new BaseFlowingFluid.Flowing(petrolProperties()));

    private static BaseFlowingFluid.Properties dieselProperties() {
        return new BaseFlowingFluid.Properties(DIESEL_TYPE, DIESEL, FLOWING_DIESEL)
                .block(VetturaBlocks.DIESEL)
                .bucket(VetturaItems.DIESEL_BUCKET);
    }

    /**
     * With levelDecreasePerBlock at 2, flow leaving a source drops from 8 to 6, 4 and 2 and then
     * stops, so it reaches three blocks instead of seven. tickRate 30 means it spreads once every
     * 30 ticks.
     */
    private static BaseFlowingFluid.Properties crudeProperties() {
        return new BaseFlowingFluid.Properties(CRUDE_TYPE, CRUDE_OIL, FLOWING_CRUDE_OIL)
                .block(VetturaBlocks.CRUDE_OIL)
                .bucket(VetturaItems.CRUDE_OIL_BUCKET)
                .tickRate(30)               // slow, heavy crude
                .slopeFindDistance(2)
                .levelDecreasePerBlock(2);  // loses two levels per block, so it spreads less far
    }

    private static BaseFlowingFluid.Properties petrolProperties() {
        return new BaseFlowingFluid.Properties(PETROL_TYPE, PETROL, FLOWING_PETROL)
                .block(VetturaBlocks.PETROL)
                .bucket(VetturaItems.PETROL_BUCKET);
    }

    /**
     * Fuels without their own art share the fuel_still and fuel_flow textures and are told apart
     * only by their tint.
     */
    private static FluidType type(String name, int density, int viscosity, int tint, Vector3f fog) {
        return type(name, density, viscosity, tint, fog,
                ResourceLocation.fromNamespaceAndPath("vettura", "block/fuel_still"),
                ResourceLocation.fromNamespaceAndPath("vettura", "block/fuel_flow"));
    }

    /** Fluid type with the given textures, tint and a short, dense fog. */
    private static FluidType type(String name, int density, int viscosity, int tint, Vector3f fog,
            ResourceLocation still, ResourceLocation flow) {
        // Only the description id, density, viscosity and bucket sounds are set, and every other
        // property keeps FluidType's defaults.
        return new FluidType(FluidType.Properties.create()
                .descriptionId("fluid.vettura." + name)
                .density(density)
                .viscosity(viscosity)
                .sound(SoundActions.BUCKET_FILL, SoundEvents.BUCKET_FILL)
                .sound(SoundActions.BUCKET_EMPTY, SoundEvents.BUCKET_EMPTY)) {
            @Override
            public void initializeClient(Consumer<IClientFluidTypeExtensions> consumer) {
                consumer.accept(new IClientFluidTypeExtensions() {
                    // The client extension captures still, flow, tint and fog from the arguments,
                    // so each FluidType returned here renders with its own values.
                    @Override public ResourceLocation getStillTexture() { return still; }
                    @Override public ResourceLocation getFlowingTexture() { return flow; }
                    @Override public int getTintColor() { return tint; }
                    @Override
                    public Vector3f modifyFogColor(Camera camera, float partialTick, ClientLevel level,
                                                   int renderDistance, float darkenWorldAmount, Vector3f fluidFogColor) {
                        // A fresh copy is returned on every call, so whoever receives the colour
                        // can't change the fog vector shared by this type.
                        return new Vector3f(fog);
                    }
                    @Override
                    public void modifyFogRender(Camera camera, FogRenderer.FogMode mode,
                                                float renderDistance, float partialTick, float nearDistance,
                                                float farDistance, FogShape shape) {
                        // The incoming near and far distances are ignored: fog always starts at
                        // the camera and reaches its end 2.5 blocks away, which limits sight
                        // inside the fluid.
                        RenderSystem.setShaderFogStart(0.0F);
                        RenderSystem.setShaderFogEnd(2.5F);
                    }
                });
            }
        };
    }

    /** Fuel check: the mod's own fluid or any fluid in the matching c:* tag. */
    public static boolean isDiesel(FluidStack f) {
        // Empty stacks never count as fuel. isSame matches both the source and the flowing diesel,
        // and the tag check admits fluids from other mods tagged c:diesel.
        return !f.isEmpty() && (f.getFluid().isSame(DIESEL.get()) || f.getFluid().is(DIESEL_TAG));
    }
    /**
     * The same rule applies to petrol, using the c:gasoline tag.
     */
    public static boolean isPetrol(FluidStack f) {
        return !f.isEmpty() && (f.getFluid().isSame(PETROL.get()) || f.getFluid().is(PETROL_TAG));
    }

    private VetturaFluids() {}
}
