/*
 * Reads and rewrites a vehicle's access state held in one CompoundTag: an optional owner UUID, a
 * lock flag, a key generation number and a list of grants with optional expiry game times. Each
 * with method edits a copy and returns it, so the change only takes effect once the caller stores
 * the returned tag. allowed checks the owner and the grants against a game time, and keepsOut
 * applies that check to a truck and signals the refusal.
 */
package com.ixrebex.vettura.vehicle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

/**
 * クルマの鍵と所有者の導出。状態は {@code accessTag} に乗る。
 *
 * <p>所有者は {@code Owner} キーが無い = 所有者なし。
 *
 * <p>所有者・期限なし合鍵・期限付き合鍵の判定は {@link #allowed} の1本で済む。
 *
 * <p>{@code KeyGen} は合鍵の世代番号。
 */
public final class VehicleAccess {
    private VehicleAccess() {}

    /** 所有者。無ければ null。 */
    public static @Nullable UUID owner(CompoundTag t) {
        return t.hasUUID("Owner") ? t.getUUID("Owner") : null;
    }

    /** ロック中か。 */
    public static boolean locked(CompoundTag t) {
        return t.getBoolean("Locked");
    }

    /** 合鍵の世代番号。 */
    public static int keyGen(CompoundTag t) {
        return t.getInt("KeyGen");
    }

    /**
     * 記録されている合鍵。値は失効時刻 — 期限なしは -1。
     * 期限切れのものも含まれ、掃除は {@link #withGrant} で行う。
     */
    public static Map<UUID, Long> grants(CompoundTag t) {
        Map<UUID, Long> out = new LinkedHashMap<>();
        for (Tag e : t.getList("Grants", Tag.TAG_COMPOUND)) {
            CompoundTag g = (CompoundTag) e;
            // Entries without an Id are skipped, and a missing Until is read as -1, meaning no
            // expiry; a later entry for the same UUID overwrites an earlier one.
            if (g.hasUUID("Id")) out.put(g.getUUID("Id"),
                    g.contains("Until") ? g.getLong("Until") : -1L);
        }
        return out;
    }

    /** その人物を通してよいか — 所有者か、有効な合鍵を持つ人物なら通す。 */
    public static boolean allowed(CompoundTag t, UUID who, long now) {
        // With no owner, owner returns null and equals is false, so the check falls through to the
        // grants.
        if (who.equals(owner(t))) return true;
        Long until = grants(t).get(who);
        // Any negative value never expires; otherwise the grant holds strictly before its time, so
        // with until 1000 a call at now 999 passes and at now 1000 fails.
        return until != null && (until < 0 || now < until);
    }

    /** 所有者を差し替えた(null なら外した)新タグ。 */
    public static CompoundTag withOwner(CompoundTag t, @Nullable UUID owner) {
        CompoundTag c = t.copy();
        if (owner == null) c.remove("Owner");
        else c.putUUID("Owner", owner);
        return c;
    }

    public static CompoundTag withLocked(CompoundTag t, boolean locked) {
        CompoundTag c = t.copy();
        if (locked) c.putBoolean("Locked", true);
        else c.remove("Locked");
        return c;
    }

    public static CompoundTag withKeyGen(CompoundTag t, int gen) {
        CompoundTag c = t.copy();
        c.putInt("KeyGen", gen);
        return c;
    }

    /**
     * 合鍵を1本足す(または外す)。{@code until} が null なら外す。
     * 同じ人物のエントリは置き換えになる。
     *
     * <p>失効済みの期限付き合鍵はここで集合から落とす。
     */
    public static CompoundTag withGrant(CompoundTag t, UUID who, @Nullable Long until, long now) {
        Map<UUID, Long> m = grants(t);
        // Expired timed grants are purged on every write, using the same boundary as allowed, so a
        // grant with Until 500 is dropped at now 500 while -1 entries stay.
        m.entrySet().removeIf(e -> e.getValue() >= 0 && now >= e.getValue());
        if (until == null) m.remove(who);
        else m.put(who, until);
        CompoundTag c = t.copy();
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Long> e : m.entrySet()) {
            CompoundTag g = new CompoundTag();
            g.putUUID("Id", e.getKey());
            // No expiry is stored by leaving out Until, which grants reads back as -1, so any
            // negative until passed in becomes a permanent grant.
            if (e.getValue() >= 0) g.putLong("Until", e.getValue());
            list.add(g);
        }
        if (list.isEmpty()) c.remove("Grants");
        else c.put("Grants", list);
        return c;
    }

    /**
     * ロック中でプレイヤーが閉め出される状況か。閉め出すときは通知と音を出す。
     */
    static boolean keepsOut(PickupTruckEntity truck, Player player) {
        CompoundTag t = truck.accessTag();
        // Riders already on this truck, creative and spectator players, and players passing
        // allowed at the current game time all get in, so only a locked truck refuses anyone.
        if (!locked(t) || player.getVehicle() == truck
                || player.isCreative() || player.isSpectator()
                || allowed(t, player.getUUID(), truck.level().getGameTime())) {
            return false;
        }
        // 何もしないだと「扉が閉まっている」が分からないので、鍵の感触だけ返す
        player.displayClientMessage(Component.translatable("hint.vettura.vehicle.locked"), true);
        truck.level().playSound(null, truck.getX(), truck.getY() + 0.8, truck.getZ(),
                SoundEvents.IRON_DOOR_CLOSE, SoundSource.NEUTRAL, 0.5F, 1.6F);
        return true;
    }
}
