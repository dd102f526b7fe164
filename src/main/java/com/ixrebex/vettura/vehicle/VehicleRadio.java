/*
 * Keeps a truck's radio state in one CompoundTag with short keys: st (station), song, n (operation
 * count), since (start tick, negative when paused), from (seconds already played), shuf, set, and
 * mem (per-station memory). The position is never advanced in the tag; seconds derives it from
 * from plus the ticks since since. Pausing therefore folds the elapsed time into from and writes
 * -1 to since. request applies player operations on a copy and stores it through setRadioTag, tick
 * pauses or resumes as the truck's electrics change, and loaded freezes a saved state so it can
 * resume later.
 */
package com.ixrebex.vettura.vehicle;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * 車のラジオ。状態は車体のNBT（{@code radioTag}）に持たせ、ここではその読み書きだけを扱う。
 *
 * <p>電源が切れている間は再生位置を止め、局ごとに最後の曲と位置を覚えておく。
 */
public final class VehicleRadio {

    public static final double REACH = 8.0;

    /**
     * Operation codes accepted by request; any other value is ignored without a write.
     */
    public static final int TUNE = 0;
    public static final int PLAY = 1;
    public static final int NEXT = 2;
    public static final int SHUFFLE = 3;

    private VehicleRadio() {
    }

    public static String station(CompoundTag t) { return t.getString("st"); }
    public static String song(CompoundTag t) { return t.getString("song"); }
    public static int count(CompoundTag t) { return t.getInt("n"); }

    /** 未設定ならON。 */
    public static boolean shuffle(CompoundTag t) {
        return !t.contains("shuf") || t.getBoolean("shuf");
    }

    /** 一度でも局を合わせたか。 */
    public static boolean set(CompoundTag t) {
        return t.getBoolean("set");
    }

    /** 局があり、電源が入っていて再生中であること。 */
    public static boolean playing(CompoundTag t) {
        return !station(t).isEmpty() && t.getLong("since") >= 0L;
    }

    /** この曲の、これまでの再生秒数。 */
    public static double seconds(CompoundTag t, double gameTime) {
        long since = t.getLong("since");
        // Ticks are turned into seconds at 20 per second: from 10.0, since 100 and gameTime 300
        // give 10 + 200/20 = 20 seconds. The max keeps a gameTime earlier than since from
        // subtracting time.
        return t.getDouble("from") + (since >= 0L ? Math.max(0.0, gameTime - since) / 20.0 : 0.0);
    }

    /** 操作の回数と再生開始時刻から作る、今の再生を表すキー。 */
    public static String moment(CompoundTag t) {
        // Any operation that bumps n or restarts playback changes this key; for example, count 3
        // while paused gives "3:-1".
        return count(t) + ":" + t.getLong("since");
    }

    @Nullable
    public static CompoundTag remembered(CompoundTag t, String station) {
        CompoundTag mem = t.getCompound("mem");
        return mem.contains(station) ? mem.getCompound(station) : null;
    }

    /** 操作を受けてラジオの状態を更新する。 */
    static void request(PickupTruckEntity truck, int op, String station, String song,
                        int expect, boolean flag) {
        // Working on a copy means an early return, such as a stale PLAY, leaves the truck's tag
        // untouched.
        CompoundTag t = truck.radioTag().copy();
        long now = truck.level().getGameTime();
        boolean on = truck.electricsOn();
        switch (op) {
            case TUNE -> {
                // The outgoing station's song and position are saved before st changes, so tuning
                // back to it resumes where it stopped.
                remember(t, now);
                t.putBoolean("set", true);
                t.putInt("n", count(t) + 1);
                if (station.isEmpty()) {
                    t.putString("st", "");
                } else {
                    CompoundTag left = remembered(t, station);
                    t.putString("st", station);
                    t.putString("song", left != null ? left.getString("song") : song);
                    t.putDouble("from", left != null ? left.getDouble("at") : 0.0);
                    // With the electrics off, the new position is stored paused at from, and tick
                    // starts it when power returns.
                    t.putLong("since", on ? now : -1L);
                }
            }
            case PLAY, NEXT -> {
                // 押した時点の回数にだけ宛てる。その間に状態が変わっていたら捨てる。
                if (station(t).isEmpty() || expect != count(t) || song.isEmpty()) return;
                t.putString("song", song);
                t.putDouble("from", 0.0);
                t.putLong("since", on ? now : -1L);
                t.putInt("n", count(t) + 1);
            }
            case SHUFFLE -> t.putBoolean("shuf", flag);
            default -> {
                return;
            }
        }
        truck.setRadioTag(t);
    }

    private static void remember(CompoundTag t, long now) {
        String st = station(t);
        if (st.isEmpty()) return;
        CompoundTag mem = t.getCompound("mem");
        CompoundTag left = new CompoundTag();
        left.putString("song", song(t));
        left.putDouble("at", seconds(t, now));
        mem.put(st, left);
        // 覚えておく局は16件まで。超えたら間引く。
        while (mem.size() > 16) mem.remove(mem.getAllKeys().iterator().next());
        t.put("mem", mem);
    }

    /** 電源の入り切りに合わせて再生位置を止めたり進めたりする。 */
    static void tick(PickupTruckEntity truck) {
        CompoundTag t = truck.radioTag();
        if (station(t).isEmpty()) return;
        long since = t.getLong("since");
        long now = truck.level().getGameTime();
        boolean on = truck.electricsOn();
        // A write is needed only when power and the paused flag disagree: power off while running
        // freezes the position, and power on while paused restarts the count from now.
        if (on == (since >= 0L)) return;
        CompoundTag c = t.copy();
        if (!on) {
            c.putDouble("from", seconds(t, now));
            c.putLong("since", -1L);
        } else {
            c.putLong("since", now);
        }
        truck.setRadioTag(c);
    }

    /** 読み込んだ状態を、再生位置を確定させた停止状態にして返す。 */
    static CompoundTag loaded(CompoundTag saved, long now) {
        CompoundTag t = saved.copy();
        // Folding the elapsed ticks into from and pausing keeps a saved since from adding time
        // across the reload; tick then resumes playback if the electrics are on.
        if (!station(t).isEmpty() && t.getLong("since") >= 0L) {
            t.putDouble("from", seconds(t, now));
            t.putLong("since", -1L);
        }
        return t;
    }

}
