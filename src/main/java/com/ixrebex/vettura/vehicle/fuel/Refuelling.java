/*
 * Pours a held fluid container into a tank and supplies a tank that accepts only one fuel. pour
 * checks the held item with carriesFuel, empties it through the NeoForge fluid utility, and swaps
 * in the emptied container unless the player is in creative. FuelTank asks its supplier for the
 * current fuel on every check, so it follows a change of fuel.
 */
package com.ixrebex.vettura.vehicle.fuel;

import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidActionResult;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * Pouring fuel from a held container into a tank.
 */
public final class Refuelling {
    private Refuelling() {}

    /** Whether the stack holds the given fuel's fluid. */
    public static boolean carriesFuel(ItemStack item, Fuel fuel) {
        // Empty stacks and stacks with no contained fluid count as not carrying it.
        return !item.isEmpty() && FluidUtil.getFluidContained(item).map(fuel::is).orElse(false);
    }

    /**
     * Empties the container in the player's hand into the tank, if it holds the given fuel,
     * and plays the pouring sound at the opening. Players in creative keep their item.
     *
     * @return whether anything was poured
     */
    public static boolean pour(Player player, InteractionHand hand, IFluidHandler tank, Vec3 opening, Fuel fuel) {
        ItemStack item = player.getItemInHand(hand);
        if (!carriesFuel(item, fuel)) return false;

        // Moves as much as the tank takes, with no limit, and performs the transfer rather than
        // simulating it.
        FluidActionResult emptied = FluidUtil.tryEmptyContainer(item, tank, Integer.MAX_VALUE, player, true);
        if (!emptied.isSuccess()) return false;

        // Creative players keep the original stack.
        if (!player.getAbilities().instabuild) player.setItemInHand(hand, emptied.getResult());
        player.level().playSound(null, opening.x, opening.y, opening.z, SoundEvents.BUCKET_EMPTY, SoundSource.PLAYERS, 0.8f, 1f);
        return true;
    }

    /**
     * A tank that takes only its owner's current fuel, and stores it as that fuel's own fluid.
     */
    public static class FuelTank extends FluidTank {
        private final Supplier<Fuel> fuel;

        public FuelTank(int capacity, Supplier<Fuel> fuel) {
            super(capacity);
            this.fuel = fuel;
            // The supplier is read at each check, so the accepted fuel follows its current value.
            setValidator(f -> fuel.get().is(f));
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            if (!isFluidValid(resource)) return 0;
            // store it as this fuel's own fluid
            return super.fill(new FluidStack(fuel.get().fluid(), resource.getAmount()), action);
        }
    }
}
