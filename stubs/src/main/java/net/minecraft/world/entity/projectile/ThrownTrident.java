/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.projectile.ThrownTrident: a thrown
   trident dealing 8 damage. */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

/**
 * The game's loyalty return and enchantment damage bonus are left out; damage here is a fixed 8.
 */
public class ThrownTrident extends AbstractArrow {
    private boolean dealtDamage;

    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(Items.TRIDENT);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (dealtDamage) return;
        Entity target = result.getEntity();
        Entity owner = getOwner();
        dealtDamage = true;
        target.hurt(damageSources().trident(this, owner == null ? this : owner), 8.0F);
        setDeltaMovement(getDeltaMovement().multiply(-0.01, -0.1, -0.01));
    }
}
