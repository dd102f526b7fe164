/*
 * Holding right-click on a pickup with the kit runs a repair loop on the server for that player:
 * begin records which truck is targeted, onUseTick counts ticks toward the current job's length,
 * and stop or releaseUsing drops the record. Each job is the first doable entry of the truck's
 * damage list, and part refits the player has no fitting item for are skipped and named. When the
 * count reaches its target, the job is applied, one fitting part is taken from the inventory for a
 * refit, and the kit loses durability. On the next tick a new job is picked. Work halts when the
 * truck is out of reach, moves, runs its engine, or nothing more can be done.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.client.render.MeshItemRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

/**
 * Repairs a pickup one job at a time (see {@link VehicleDamage.Mend}): a
 * missing part goes back on from a fitting part item in the inventory, while
 * tyres, glass and bodywork are fixed with the kit itself. Held with
 * right-click; work stops if the truck moves or its engine runs.
 */
public class RepairKitItem extends Item {
    /** State kept on the server per player while they work. */
    private static final class Work {
        /**
         * Entity id of the truck, looked up again through the level every tick, so a removed or
         * unloaded truck ends the work.
         */
        int truck;
        /**
         * Ticks spent so far on the current job, and the total the job needs.
         */
        int ticks;
        int needed;
        /**
         * The job in progress; null means the next tick picks a new one from the truck's damage.
         */
        @Nullable VehicleDamage.Mend mend;
    }
    /**
     * Keyed by player UUID and shared across all levels. Only the server ever adds entries,
     * because begin returns on the client before putting one. An entry is removed by stop or
     * releaseUsing.
     */
    private static final Map<UUID, Work> WORK = new HashMap<>();

    /** Farthest the player may be from the truck while working. */
    private static final double REACH = 8;

    public RepairKitItem(Properties properties) {
        super(properties);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // At 20 ticks per second this is an hour, so the use never runs out by itself; it only
        // ends through stop or release.
        return 72000;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // A stack whose durability changed still counts as the same item, so wear from
        // hurtAndBreak does not replay the re-equip animation each time a job finishes.
        return slotChanged || oldStack.getItem() != newStack.getItem();
    }

    /** Starts using the kit on the given truck. */
    public static InteractionResult begin(Player player, InteractionHand hand, PickupTruckEntity truck) {
        // Runs on both sides so the client enters the using state as well. On the server, putting
        // a new record replaces any earlier one and starts with no job picked.
        player.startUsingItem(hand);
        if (player.level().isClientSide) return InteractionResult.SUCCESS;
        Work w = new Work();
        w.truck = truck.getId();
        WORK.put(player.getUUID(), w);
        return InteractionResult.CONSUME;
    }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remaining) {
        if (level.isClientSide || !(user instanceof ServerPlayer player)) return;
        Work w = WORK.get(player.getUUID());
        // A missing record, a truck that is gone, or a distance over REACH stops silently. The
        // squared distance is compared with REACH squared, which is 64.
        if (w == null || !(level.getEntity(w.truck) instanceof PickupTruckEntity truck)
                || player.distanceToSqr(truck) > REACH * REACH) {
            stop(player, null);
            return;
        }
        // 4.0E-4 is 0.02 squared, so any last step longer than 0.02 counts as moving.
        if (truck.lastStep().lengthSqr() > 4.0E-4) {
            stop(player, Component.translatable("message.vettura.repair.moving"));
            return;
        }
        if (truck.engineRunning()) {
            stop(player, Component.translatable("message.vettura.repair.engine"));
            return;
        }
        VehicleDamage damage = truck.damage();
        if (w.mend == null) {
            // The first fix that can be done now. Missing parts the player does
            // not carry are skipped and listed.
            List<Component> missing = new ArrayList<>();
            // The order returned by toMend sets the priority, and the first job that can be done
            // now wins.
            for (VehicleDamage.Mend m : damage.toMend()) {
                if (m.job() == VehicleDamage.Job.ATTACH
                        && part(player, truck, VehicleDamage.Part.values()[m.index()]) < 0) {
                    Component name = partName(VehicleDamage.Part.values()[m.index()]);
                    // Several jobs can need the same kind of part, so names are compared by their
                    // resolved text and each is listed only once.
                    if (missing.stream().noneMatch(c -> c.getString().equals(name.getString()))) missing.add(name);
                    continue;
                }
                w.mend = m;
                break;
            }
            // Nothing was picked. An empty missing list means nothing needs repair; otherwise
            // every remaining job is a refit the player cannot supply.
            if (w.mend == null) {
                if (missing.isEmpty()) stop(player, Component.translatable("message.vettura.repair.nothing"));
                else {
                    MutableComponent list = Component.empty();
                    for (int i = 0; i < missing.size(); i++) {
                        // The "and" key goes before every name but the first, so missing names A,
                        // B and C read as A and B and C.
                        list.append(i > 0 ? Component.translatable("message.vettura.repair.and") : Component.empty())
                            .append(missing.get(i));
                    }
                    stop(player, Component.translatable("message.vettura.repair.missing", list).withStyle(ChatFormatting.RED));
                }
                return;
            }
            w.ticks = 0;
            // Wheels take longer to refit than other parts.
            w.needed = switch (w.mend.job()) {
                // A refit with index below 4 takes WHEEL, 80 ticks, and any other part takes
                // PANEL, 60. Body work adds BODY_MORE times worth, so a worth of 0.5 gives 60 + 50
                // = 110 ticks.
                case ATTACH -> w.mend.index() < 4 ? WHEEL : PANEL;
                case TYRE -> TYRE;
                case GLASS -> GLASS;
                case BODY -> BODY + Math.round(BODY_MORE * damage.worth(w.mend));
            };
        }
        w.ticks++;
        player.displayClientMessage(Component.translatable("message.vettura.repair.working", name(w.mend),
            Math.min(99, 100 * w.ticks / w.needed)), true);
        // Plays on ticks 1, 15, 29 and so on, which includes the first tick of every job.
        if (w.ticks % 14 == 1) {
            level.playSound(null, truck.getX(), truck.getY() + 1, truck.getZ(), SoundEvents.ANVIL_PLACE,
                SoundSource.PLAYERS, 0.12F, 1.5F + level.random.nextFloat() * 0.3F);
        }
        if (w.ticks < w.needed) return;

        VehicleDamage.Mend done = w.mend;
        // Cleared before the job is applied, so the next tick always picks a fresh job, even when
        // this one is dropped below.
        w.mend = null;
        if (done.job() == VehicleDamage.Job.ATTACH) {
            int slot = part(player, truck, VehicleDamage.Part.values()[done.index()]);
            // The part may have left the inventory during the work. In that case the job is
            // dropped without mending or wearing the kit, and the next tick picks again.
            if (slot < 0) return;
            // Players with instabuild keep both their part and the kit's durability.
            if (!player.getAbilities().instabuild) player.getInventory().getItem(slot).shrink(1);
        }
        // Body work wears the kit more the worse the damage was.
        int cost = done.job() == VehicleDamage.Job.BODY ? BODY_COST + Math.round(BODY_COST_MORE * damage.worth(done)) : COST;
        damage.mend(done);
        level.playSound(null, truck.getX(), truck.getY() + 1, truck.getZ(), SoundEvents.ANVIL_USE,
            SoundSource.PLAYERS, 0.3F, 1.3F);
        player.displayClientMessage(Component.translatable("message.vettura.repair.done", name(done)), true);
        // The wear is applied to the equipment slot of the hand the kit is used from.
        if (!player.getAbilities().instabuild) stack.hurtAndBreak(cost, player, LivingEntity.getSlotForHand(player.getUsedItemHand()));
        // The kit broke on this job, so the work ends.
        if (stack.isEmpty()) stop(player, null);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int timeLeft) {
        // Letting go of right-click drops the record without a message; the next begin starts
        // fresh.
        if (!level.isClientSide) WORK.remove(user.getUUID());
    }

    private static void stop(ServerPlayer player, @Nullable Component say) {
        WORK.remove(player.getUUID());
        // Ending the use stops further onUseTick calls for this player.
        player.stopUsingItem();
        if (say != null) player.displayClientMessage(say, true);
    }

    /** The inventory slot holding a part that fits this model, or -1. */
    private static int part(ServerPlayer player, PickupTruckEntity truck, VehicleDamage.Part part) {
        // Scans every slot of the inventory container in order, and the first fitting stack wins.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (VehiclePartItem.fits(player.getInventory().getItem(i), truck.vehicleType().id, part)) return i;
        }
        return -1;
    }

    /**
     * Job lengths in ticks.
     */
    private static final int WHEEL = 80;
    private static final int PANEL = 60;
    private static final int TYRE = 60;
    private static final int GLASS = 60;
    /** Body work takes longer the worse the damage. */
    private static final int BODY = 60, BODY_MORE = 100;
    /** Body work spends more of the kit than the other jobs do. */
    private static final int COST = 2;
    /**
     * Durability spent by a body job: BODY_COST plus BODY_COST_MORE times worth, rounded.
     */
    private static final int BODY_COST = 2, BODY_COST_MORE = 4;

    private static Component partName(VehicleDamage.Part part) {
        // The translation key is built from the part's item name.
        return Component.translatable("part.vettura." + part.item());
    }

    private static final String[] CORNERS = {"fl", "fr", "rl", "rr"};
    private static final String[] PANES = {"front", "rear", "left", "right"};

    /**
     * The text shown for a job. For tyres and glass the index picks the corner or pane suffix key
     * from the arrays above.
     */
    private static Component name(VehicleDamage.Mend m) {
        return switch (m.job()) {
            case ATTACH -> partName(VehicleDamage.Part.values()[m.index()]);
            case TYRE -> Component.translatable("repair.vettura.tyre",
                Component.translatable("repair.vettura.corner." + CORNERS[m.index()]));
            case GLASS -> Component.translatable("repair.vettura.glass",
                Component.translatable("repair.vettura.pane." + PANES[m.index()]));
            case BODY -> Component.translatable("repair.vettura.body");
        };
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("tooltip.vettura.repair_kit").withStyle(ChatFormatting.GRAY));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The renderer is created lazily the first time it is requested and then reused.
        consumer.accept(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new MeshItemRenderer("repair_kit", "repair_kit_mesh", 0, 0.14F, 0, 0f, 1f);
                }
                return renderer;
            }
        });
    }
}
