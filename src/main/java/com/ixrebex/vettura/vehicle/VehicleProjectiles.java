/*
 * Routes arrow and trident hits on a pickup truck, or on one of its Part sub-entities, into the
 * truck's damage handler instead of the normal arrow impact. hit decides whether the truck takes
 * the hit and works out the damage: a flat 8 for tridents, arrowDamage for anything else. It then
 * passes the projectile, its entity-type key and any item to give back.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.mixin.AbstractArrowAccessor;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * 車に当たった矢やトライデントを、車体のダメージとして扱う。
 */
public final class VehicleProjectiles {

    private VehicleProjectiles() {
    }

    /**
     * 矢が車体またはそのパーツに当たったとき、車体にダメージを渡す。
     *
     * @return 車体が引き受けなければ {@code false}（通常の当たりで続ける）
     */
    public static boolean hit(AbstractArrow arrow, Entity target) {
        // Returning false, here and below, lets the caller carry on with the normal hit.
        if (arrow.level().isClientSide) return false;
        PickupTruckEntity truck = target instanceof PickupTruckEntity t ? t
                : target instanceof PickupTruckEntity.Part p ? p.getParent() : null;
        if (truck == null || !VehicleHull.loaded(truck)) return false;
        boolean trident = arrow instanceof ThrownTrident;
        ItemStack item = ((AbstractArrowAccessor) arrow).vettura$pickupItem();
        // 呼び戻すトライデントは戻ってくるので、刺さらないのが正しい。
        if (trident && EnchantmentHelper.getTridentReturnToOwnerAcceleration(
                (ServerLevel) arrow.level(), item, arrow) > 0) {
            return false;
        }
        float damage = trident ? 8.0F : arrowDamage(arrow);
        // 回収を許す矢だけアイテムを返す。
        ItemStack back =
                arrow.pickup == AbstractArrow.Pickup.ALLOWED ? item : ItemStack.EMPTY;
        truck.damage().projectile(arrow, damage, BuiltInRegistries.ENTITY_TYPE
                .getKey(arrow.getType()), back, trident);
        return true;
    }

    // 速度と基礎ダメージから矢のダメージを出す。クリティカルなら上乗せする。
    private static float arrowDamage(AbstractArrow arrow) {
        float speed = (float) arrow.getDeltaMovement().length();
        // Speed times base damage, clamped to the int range and rounded up: speed 3.0 with base
        // damage 2.0 gives 6.
        int i = Mth.ceil(Mth.clamp(speed * arrow.getBaseDamage(),
                0.0D, 2147483647.0D));
        if (arrow.isCritArrow()) {
            // A critical arrow adds a random 0 to i/2+1, so 6 becomes 6 to 10. The sum is taken as
            // a long and capped at Integer.MAX_VALUE so the addition cannot overflow.
            i = (int) Math.min((long) arrow.level().random.nextInt(i / 2 + 2) + i, Integer.MAX_VALUE);
        }
        return i;
    }
}
