/*
 * Turns a detached vehicle part into an item stack and back into a placed part entity. of writes
 * the vehicle ID, the part key, two colours and a half-size into a CompoundTag kept through
 * StackTags. The static readers typeOf, partOf, main, second and half read those values back and
 * fall back to defaults when keys are missing. useOn (a block click) and createEntity (a dropped
 * stack) both pass those values to VehiclePartEntity.place, and only on the server. A stack
 * without a readable vehicle ID or part keeps the plain item name and cannot be placed.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.StackTags;
import com.ixrebex.vettura.client.render.VehiclePartItemRenderer;
import com.ixrebex.vettura.registry.VetturaItems;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * 車体から外れたパーツのアイテム。
 *
 * <p>どの車種のどのパーツか、色、当たり判定の大きさは、アイテムスタックに書き込んだNBT（
 * {@link StackTags}）に持たせる。
 */
public class VehiclePartItem extends Item {

    public static final String TAG_TYPE = "Vehicle";
    public static final String TAG_PART = "Part";
    public static final String TAG_MAIN = "Main";
    public static final String TAG_SECOND = "Second";
    /**
     * Keys for the three half-extents, written and read in x, y, z order by of and half.
     */
    private static final String[] TAG_SIZE = {"SizeX", "SizeY", "SizeZ"};

    public VehiclePartItem(Item.Properties properties) {
        super(properties);
    }

    /** 車体パーツアイテムを作る。 */
    public static ItemStack of(String type, VehicleDamage.Part part,
                               int main, int second, Vector3f half) {
        ItemStack stack = new ItemStack(VetturaItems.VEHICLE_PART.get());
        CompoundTag tag = new CompoundTag();
        tag.putString(TAG_TYPE, type);
        tag.putString(TAG_PART, part.item());
        tag.putInt(TAG_MAIN, main);
        tag.putInt(TAG_SECOND, second);
        tag.putFloat(TAG_SIZE[0], half.x);
        tag.putFloat(TAG_SIZE[1], half.y);
        tag.putFloat(TAG_SIZE[2], half.z);
        StackTags.set(stack, tag);
        return stack;
    }

    /** 車種のID。無いか読めなければ {@code null}。 */
    @Nullable
    public static ResourceLocation typeOf(ItemStack stack) {
        CompoundTag tag = StackTags.get(stack);
        // tryParse gives null for a malformed ID, so a present but invalid string is reported the
        // same as a missing one.
        return tag != null && tag.contains(TAG_TYPE)
                ? ResourceLocation.tryParse(tag.getString(TAG_TYPE)) : null;
    }

    @Nullable
    public static VehicleDamage.Part partOf(ItemStack stack) {
        CompoundTag tag = StackTags.get(stack);
        return tag == null ? null : VehicleDamage.Part.ofItem(tag.getString(TAG_PART));
    }

    /** 地色。無ければ白。 */
    public static int main(ItemStack stack) {
        CompoundTag tag = StackTags.get(stack);
        return tag != null && tag.contains(TAG_MAIN) ? tag.getInt(TAG_MAIN) : 0xFFFFFF;
    }

    /** 2色目。無ければ地色と同じ。 */
    public static int second(ItemStack stack) {
        CompoundTag tag = StackTags.get(stack);
        // The fallback calls main, so a stack with neither colour returns white for both.
        return tag != null && tag.contains(TAG_SECOND) ? tag.getInt(TAG_SECOND) : main(stack);
    }

    /**
     * 置いた後の当たり判定の半径。
     *
     * <p>タグに無いか不正な値なら、タイヤと板の既定の大きさを使う。
     */
    public static Vector3f half(ItemStack stack) {
        CompoundTag tag = StackTags.get(stack);
        VehicleDamage.Part part = partOf(stack);
        // A part with ordinal below 4 counts as a tyre here, as in getName and fits, and gets a
        // thin upright box; any other part, including an unknown one, gets a flat plate.
        Vector3f old = part != null && part.ordinal() < 4
                ? new Vector3f(0.12F, 0.36F, 0.36F)
                : new Vector3f(0.6F, 0.05F, 0.6F);
        // Presence is tested on SizeX alone; a missing SizeY or SizeZ reads as 0 and is then
        // rejected by the positivity test below.
        if (tag == null || !tag.contains(TAG_SIZE[0])) return old;
        // For example (0.5, 0.5, 0.5) has length about 0.87 and is kept, while (6, 6, 0.1) has
        // length about 8.5 and falls back to the default box.
        Vector3f size = new Vector3f(
                tag.getFloat(TAG_SIZE[0]), tag.getFloat(TAG_SIZE[1]), tag.getFloat(TAG_SIZE[2]));
        // 壊れた値や大きすぎる値は既定へ戻す。
        return size.isFinite() && size.x > 0.0F && size.y > 0.0F && size.z > 0.0F && size.length() < 8.0F
                ? size : old;
    }

    @Override
    public Component getName(ItemStack stack) {
        ResourceLocation type = typeOf(stack);
        VehicleDamage.Part part = partOf(stack);
        if (type == null || part == null) return super.getName(stack);
        // タイヤは車種を問わず同じ名前。
        if (part.ordinal() < 4) {
            return Component.translatable("part.vettura.wheel");
        }
        return Component.translatable("item.vettura.vehicle_part.of",
                Component.translatable("entity." + type.getNamespace() + "." + type.getPath()),
                Component.translatable("part.vettura." + part.item()));
    }

    /** スタックがこの車体のこのパーツか。*/
    public static boolean fits(ItemStack stack, ResourceLocation vehicle, VehicleDamage.Part part) {
        if (!(stack.getItem() instanceof VehiclePartItem)) return false;
        VehicleDamage.Part has = partOf(stack);
        // Parts are compared by their item key string, and the tyre exemption below looks at the
        // requested part, not the part read from the stack.
        if (has == null || !has.item().equals(part.item())) return false;
        // タイヤは車種を問わず合う。
        return part.ordinal() < 4 || vehicle.equals(typeOf(stack));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        ResourceLocation type = typeOf(stack);
        VehicleDamage.Part part = partOf(stack);
        if (type == null || part == null) return InteractionResult.FAIL;

        if (context.getLevel() instanceof ServerLevel level) {
            Vector3f half = half(stack);
            Vec3 n = Vec3.atLowerCornerOf(context.getClickedFace().getNormal());
            // The spawn point is pushed out from the clicked face by the largest half-extent plus
            // 0.05 so the entity does not start inside the block; with the tyre default (0.12,
            // 0.36, 0.36) on a top face it sits 0.41 above the click.
            Vec3 at = context.getClickLocation().add(n.scale(Math.max(half.x, Math.max(half.y, half.z)) + 0.05));
            // プレイヤーの向きに合わせて置く。
            float yaw = context.getPlayer() != null ? context.getPlayer().getYRot() : 0.0F;
            level.addFreshEntity(VehiclePartEntity.place(level, type.toString(), part,
                    main(stack), second(stack), half, at, Vec3.ZERO, yaw));
            level.playSound(null, at.x, at.y, at.z,
                    SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 0.25F, 1.4F);
            // Only a player with instabuild keeps the stack; with no player the stack is always
            // consumed.
            if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) {
                stack.shrink(1);
            }
            // The server returns CONSUME after spawning, while the client path below returns
            // SUCCESS without spawning anything.
            return InteractionResult.CONSUME;
        }
        return InteractionResult.SUCCESS;
    }

    /** 車種とパーツが分かるときだけ、落としたアイテムをパーツのエンティティに置き換える。 */
    public boolean hasCustomEntity(ItemStack stack) {
        // Mirrors the guard in createEntity, so a stack accepted here fails to convert only on the
        // client, where createEntity returns null.
        return typeOf(stack) != null && partOf(stack) != null;
    }

    @Nullable
    public Entity createEntity(Level level, Entity location, ItemStack stack) {
        ResourceLocation type = typeOf(stack);
        VehicleDamage.Part part = partOf(stack);
        // Returning null leaves the ordinary item entity in place; otherwise the part entity
        // starts 0.2 above the item entity's position.
        if (type == null || part == null || !(level instanceof ServerLevel server)) return null;
        // 元のアイテムエンティティの位置・速度・向きを引き継ぐ。
        return VehiclePartEntity.place(server, type.toString(), part,
                main(stack), second(stack), half(stack),
                location.position().add(0.0, 0.2, 0.0), location.getDeltaMovement(), location.getYRot());
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on the first request and reused for every later call on
                // this extension instance.
                if (renderer == null) renderer = new VehiclePartItemRenderer();
                return renderer;
            }
        });
    }
}
