/*
 * Plays the radio of each pickup truck near the camera as a streamed Minecraft sound, and lets the
 * player in a truck change it. Each unpaused client tick walks the trucks around the camera and
 * reads each truck's radio tag. For each truck it starts, keeps, swaps or drops an entry in the
 * heard map, keyed by entity id, which the HUD and wheel queries also read. Requests to change the
 * station, song or shuffle go to the server as ops 0 to 3 through send. Each sound decodes its
 * file on a background thread from the offset saved in its Playing, feeding that truck's spectrum;
 * the first time the spectrum reports it has begun is when the sound's age starts counting.
 */
package com.ixrebex.vettura.client.radio;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehiclePackets;
import com.ixrebex.vettura.vehicle.VehicleRadio;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Plays the radio of every nearby pickup truck on this client. The server picks the songs
 * (see {@code VehicleRadio}); each client plays them from the offset the truck holds.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "vettura")
public final class RadioPlayer {
    /** How long, in ticks, the HUD shows a song that just started in the truck you ride. */
    private static final int SHOWN = 90;
    /**
     * How far a truck already playing stays heard. Past the 8 blocks a new one starts at,
     * so a song does not restart at the edge of hearing.
     */
    private static final double LET_GO = 9.5;
    /** Ticks before a truck may ask again for its next song at the same moment. */
    private static final int ASK_AGAIN = 60;
    /** Most the engine's gain may move toward its target in a tick. */
    private static final float DUCK_RATE = 0.04f;

    /**
     * One heard truck's song; play rebuilds it rather than changing it when the truck's moment
     * changes.
     */
    private static final class Playing {
        final PickupTruckEntity truck;
        final RadioLibrary.Station station;
        final int index;
        /** The truck's song moment at the start; a change means a new song. */
        final String moment;
        final RadioSound sound;
        /** This truck's levels, fed by its stream. */
        final RadioSpectrum spectrum;
        /** Where the song started, seconds in. */
        final double from;
        /** Ticks since the sound started; negative while Minecraft still buffers it. */
        int age = -1;
        /** This truck's share of the mix. */
        float volume;

        /**
         * The fields are set before the sound is made, because RadioSound's constructor copies
         * volume and its stream later reads from and spectrum.
         */
        Playing(PickupTruckEntity truck, RadioLibrary.Station station, int index, String moment, double from, float volume) {
            this.truck = truck;
            this.station = station;
            this.index = index;
            this.moment = moment;
            this.from = from;
            this.volume = volume;
            spectrum = new RadioSpectrum();
            sound = new RadioSound(this);
        }

        /**
         * index is only ever a result of RadioLibrary.find that play checked to be 0 or more.
         */
        RadioLibrary.Song song() {
            return station.songs().get(index);
        }

        /** Seconds into the song: the start offset plus the sound's age. */
        double seconds(float partial) {
            // For example, from 30, age 40 and partial 0.5 give 30 + 40.5 / 20 = 32.025 s; while
            // age is -1 the clamp holds it at from.
            return from + Math.max(0, age + partial) / 20.0;
        }
    }

    /** What is playing per heard truck: this is what the wheel and the speakers read. */
    private static final Map<Integer, Playing> heard = new HashMap<>();
    /** The moment each truck last asked for its next song at, and the tick it asked. */
    private static final Map<Integer, String> told = new HashMap<>();
    /**
     * Paired with told: askNext compares the moment and the tick before asking again.
     */
    private static final Map<Integer, Integer> toldAt = new HashMap<>();
    /** The songs most recently played per station, so shuffle and Back do not repeat. */
    private static final Map<String, java.util.Deque<String>> history = new HashMap<>();
    /** Trucks already asked to pick a station, so each is asked once; cleared with the world. */
    private static final Set<Integer> asked = new HashSet<>();

    /** Ticks left to show the HUD. */
    private static int shown;
    /** Unpaused client ticks; times asking the server for the next song. */
    private static int ticks;
    /** Whether you were in a truck last tick; music is cleared on getting in. */
    private static boolean rode;
    /** The engine's gain in the truck you ride, lowered while its radio plays, 0 to 1. */
    private static float duck = 1f;
    /** A start offset forced by the game test: NaN is off. */
    private static double devFrom = Double.NaN;

    private RadioPlayer() {
    }

    /** The truck you ride, where there is one. */
    private static @Nullable PickupTruckEntity ridden(Minecraft mc) {
        // Null when there is no player or its vehicle is not a pickup truck.
        return mc.player != null && mc.player.getVehicle() instanceof PickupTruckEntity truck ? truck : null;
    }

    /**
     * Null when you ride nothing, or your truck is not heard this tick, as when muted or not
     * playing.
     */
    private static @Nullable Playing mine() {
        PickupTruckEntity truck = ridden(Minecraft.getInstance());

        return truck == null ? null : heard.get(truck.getId());
    }

    /** The station the truck you ride is tuned to, or null. */
    public static RadioLibrary.@Nullable Station station() {
        PickupTruckEntity truck = ridden(Minecraft.getInstance());
        if (truck == null) {
            return null;
        }
        // An empty id is how the tag says the radio is off.
        String id = VehicleRadio.station(truck.radioTag());

        return id.isEmpty() ? null : RadioLibrary.station(id);
    }

    /** The song you are on on this station, from the truck where there is one. */
    public static RadioLibrary.Song song(RadioLibrary.Station s) {
        // Outside a truck this falls through to the station's first song.
        PickupTruckEntity truck = ridden(Minecraft.getInstance());
        if (truck != null) {
            var t = truck.radioTag();
            // The tuned station's current song, else the song this station was left on.
            String key = s.id().equals(VehicleRadio.station(t)) ? VehicleRadio.song(t) : null;
            if (key == null) {
                // A station not tuned now may still hold the song it was left on, under the key
                // "song".
                var left = VehicleRadio.remembered(t, s.id());
                if (left != null) {
                    key = left.getString("song");
                }
            }
            int i = key == null ? -1 : RadioLibrary.find(s, key);
            if (i >= 0) {
                return s.songs().get(i);
            }
        }

        // Fallback when nothing matches; this assumes the station has at least one song.
        return s.songs().get(0);
    }

    /** What plays in the truck you ride, or null. */
    public static @Nullable RadioLibrary.Song playingSong() {
        Playing p = mine();

        return p == null ? null : p.song();
    }

    public static RadioLibrary.@Nullable Station playingStation() {
        Playing p = mine();

        return p == null ? null : p.station;
    }

    /** Where in the song the truck you ride is: its offset plus its sound's age. */
    public static double seconds(float partial) {
        Playing p = mine();

        return p == null ? 0 : p.seconds(partial);
    }

    /** The levels of the song in the truck you ride right now, or null. */
    public static float @Nullable [] bands(float partial) {
        Playing p = mine();

        return p == null ? null : p.spectrum.at(p.seconds(partial));
    }

    /** Ticks left to show the HUD. */
    public static int shown() {
        return shown;
    }

    /**
     * False outside a truck.
     */
    public static boolean powered(Minecraft mc) {
        PickupTruckEntity truck = ridden(mc);

        return truck != null && truck.electricsOn();
    }

    public static boolean shuffle() {
        PickupTruckEntity truck = ridden(Minecraft.getInstance());

        // Reads as on when you ride nothing.
        return truck == null || VehicleRadio.shuffle(truck.radioTag());
    }

    /** How much the engine should sound, from the truck you ride's radio. */
    public static float engineGain(PickupTruckEntity truck) {
        // Only the truck you ride is ducked; every other truck's engine keeps full gain.
        return truck == ridden(Minecraft.getInstance()) ? duck : 1f;
    }

    // ---- choosing: the server holds the per-truck state, this asks it to move ----

    private static void send(PickupTruckEntity truck, int op, String station, String song, boolean shuffle) {
        // A station request (op 0) marks the truck as asked, so the tick does not ask again.
        if (op == 0) {
            asked.add(truck.getId());
        }

        // The packet also carries the count from the truck's tag as this client sees it now.
        VetturaNetwork.vehicleToServer(new VehiclePackets.Radio(truck.getId(), op,
                station, song, VehicleRadio.count(truck.radioTag()), shuffle));
    }

    public static void tune(RadioLibrary.@Nullable Station s) {
        // Saved even outside a truck, so the tick can later offer it to a truck with no station
        // set; off is saved as an empty id.
        VetturaClientConfig.setRadioStation(s == null ? "" : s.id());
        PickupTruckEntity truck = ridden(Minecraft.getInstance());
        if (truck != null) {
            // Start on the first song, or a random one on shuffle.
            send(truck, 0, s == null ? "" : s.id(),
                    s == null ? "" : first(s, VehicleRadio.shuffle(truck.radioTag())), false);
        }
        if (s == null) {
            Minecraft.getInstance().gui.setOverlayMessage(Component.translatable("hud.vettura.radio.off"), false);
        }
    }

    // Tunes every station whose id ends with idEnd, in order; the last match wins.
    public static void tuneTo(String idEnd) {
        for (RadioLibrary.Station s : RadioLibrary.stations()) {
            if (s.id().endsWith(idEnd)) {
                // Each match saves the config and sends its own request, so the server sees every
                // match in turn.
                tune(s);
            }
        }
    }

    public static void tuneNext() {
        List<RadioLibrary.Station> all = RadioLibrary.stations();
        if (all.isEmpty()) {
            Minecraft.getInstance().gui.setOverlayMessage(Component.translatable("hud.vettura.radio.none"), false);
            return;
        }
        var now = station();
        // Not tuned, or a station no longer listed, gives -1 so the cycle starts at the first
        // station.
        int i = now == null ? -1 : all.indexOf(now);
        // Past the last station the radio goes off: with 3 stations, from index 2 the next is 3,
        // not below 3, so null is tuned.
        tune(i + 1 < all.size() ? all.get(i + 1) : null);
    }

    /**
     * Asks for the song {@code by} steps from the one on (op 1); 0 asks for the current
     * song again.
     */
    public static void skip(int by) {
        PickupTruckEntity truck = ridden(Minecraft.getInstance());
        var s = station();
        if (truck == null || s == null) {
            return;
        }
        // From the song on, not from the start: skipping moves you through the station.
        int i = Math.max(0, RadioLibrary.find(s, VehicleRadio.song(truck.radioTag())));
        send(truck, 1, s.id(), by == 0 ? s.songs().get(i).key()
        : next(s, i, VehicleRadio.shuffle(truck.radioTag()), by), false);
    }

    public static void toggleShuffle() {
        PickupTruckEntity truck = ridden(Minecraft.getInstance());
        if (truck != null) {
            // Flipped from the truck's tag; the message shows straight away, before the server has
            // changed the tag.
            boolean to = !VehicleRadio.shuffle(truck.radioTag());
            send(truck, 3, "", "", to);

            Minecraft.getInstance().gui
                    .setOverlayMessage(Component.translatable(to ? "hud.vettura.radio.shuffle" : "hud.vettura.radio.in_order"), false);
        }
    }

    /** The song a station starts on: the list's first in order, a random one on shuffle. */
    private static String first(RadioLibrary.Station s, boolean shuffle) {
        // A random index in 0 to size - 1; an empty station has no first song.
        return s.songs().get(shuffle ? (int) (Math.random() * s.songs().size()) : 0).key();
    }

    /** The song {@code by} steps from song {@code i}: the ring in order, not repeating itself on shuffle. */
    private static String next(RadioLibrary.Station s, int i, boolean shuffle, int by) {
        var songs = s.songs();
        int n = songs.size();
        if (n <= 1 || !shuffle) {
            // Wraps both ways: with 5 songs, from index 0 a step of -1 gives floorMod(-1, 5) = 4.
            return songs.get(Math.floorMod(i + by, n)).key();
        }
        // Shuffle walks this client's played history: Back retraces it, a forward step
        // skips the last few played so a short station still feels shuffled.
        var h = history.computeIfAbsent(s.id(), k -> new java.util.ArrayDeque<>());
        String now = songs.get(i).key();
        if (by < 0) {
            // Back trims the current song off the end of the history: with A, B, C while C plays,
            // C goes and B is returned. Because played folds repeats, B is not added again when it
            // starts, so the next Back trims B and returns A.
            while (!h.isEmpty() && h.peekLast().equals(now)) {
                h.pollLast();
            }
            // With no history left, Back falls to the song before in list order.
            return h.isEmpty() ? songs.get(Math.floorMod(i - 1, n)).key() : h.peekLast();
        }
        Set<String> lately = new java.util.HashSet<>();
        var back = h.descendingIterator();
        // The window is the newest min(n / 2, 30) entries: 10 songs exclude the last 5 played, 3
        // songs only the last 1.
        for (int k = 0; k < Math.min(n / 2, 30) && back.hasNext(); k++) {
            lately.add(back.next());
        }
        List<String> pick = new java.util.ArrayList<>();
        // Skip up to half the station's songs (30 at most) played lately; if that leaves
        // nothing, any song but the current one.
        for (var song : songs) {
            if (!song.key().equals(now) && !lately.contains(song.key())) {
                pick.add(song.key());
            }
        }
        // With two songs or more, this refill always leaves at least one song that is not the
        // current one.
        if (pick.isEmpty()) {
            for (var song : songs) {
                if (!song.key().equals(now)) {
                    pick.add(song.key());
                }
            }
        }

        // Uniform pick among what is left.
        return pick.get((int) (Math.random() * pick.size()));
    }

    /** Record a song played, for shuffle and Back, capped, consecutive dupes folded. */
    private static void played(RadioLibrary.Station s, String key) {
        var h = history.computeIfAbsent(s.id(), k -> new java.util.ArrayDeque<>());
        // A song restarting right after itself adds nothing, which keeps Back from landing on the
        // song already playing.
        if (!key.equals(h.peekLast())) {
            h.addLast(key);
            // At most 64 entries kept per station; the oldest go first.
            while (h.size() > 64) {
                h.pollFirst();
            }
        }
    }

    private static void stop(Playing p) {
        // RadioSound never reports itself stopped, so this is the only way its sound ends.
        Minecraft.getInstance().getSoundManager().stop(p.sound);
    }

    /** Restarts the ridden truck's song {@code before} seconds from its end, for the game test. */
    static void devNearEnd(double before) {
        Playing p = mine();
        if (p == null) {
            return;
        }
        // A 200 s song with before 5 restarts at 195 s; a before longer than the song starts it at
        // 0. Dropping the entry makes the next tick rebuild it, which is where devFrom is read.
        devFrom = Math.max(0, p.song().seconds() - before);
        stop(p);
        heard.remove(p.truck.getId());
    }

    /** Which songs this client hears where, for the game test to read. */
    static String devHeard() {
        StringBuilder b = new StringBuilder();
        for (var e : heard.entrySet()) {
            // Each entry reads as id=title @seconds vol share, and "-" is returned when nothing is
            // heard.
            b.append(e.getKey()).append('=').append(e.getValue().song().title())
                    .append(String.format(" @%.1fs vol %.2f; ", e.getValue().seconds(0), e.getValue().volume));
        }

        return b.length() == 0 ? "-" : b.toString();
    }

    /** Silent while the radio volume or the Records slider is at zero. */
    private static boolean muted(Minecraft mc) {
        // Either slider at zero mutes; the tick then keeps no truck, so every heard sound stops.
        return VetturaClientConfig.radioVolume() <= 0
                || mc.options.getSoundSourceVolume(SoundSource.RECORDS) <= 0;
    }

    /** The share of a song a truck gives at this distance: full at 0, none from 8, smooth between. */
    private static float falloff(double d) {
        // Smoothstep on the remaining distance: d = 4 gives k = 0.5 and 0.25 × 2 = 0.5, d = 2
        // gives 0.84375, and from 8 on it is 0.
        double k = Mth.clamp(1 - d / 8, 0, 1);

        return (float) (k * k * (3 - 2 * k));
    }

    /**
     * This handler does not check for a pause, unlike tick below.
     */
    @SubscribeEvent
    public static void tickStart(ClientTickEvent.Pre event) {
        // The wheel ticks even while the game is paused.
        RadioWheel.tick(Minecraft.getInstance());
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // While paused nothing moves: ticks, ages, the HUD countdown and the duck all hold still.
        if (mc.isPaused()) {
            return;
        }
        ticks++;
        PickupTruckEntity riding = ridden(mc);
        // On getting into a truck, vanilla music already playing is stopped once; music() blocks
        // any that starts later.
        if (riding != null && !rode) {
            mc.getSoundManager().stop(null, SoundSource.MUSIC);
        }
        rode = riding != null;
        if (shown > 0) {
            shown--;
        }
        // Without a world everything stops and asked is emptied, so trucks in the next world are
        // asked again; the history and the told maps are kept.
        if (mc.level == null || mc.player == null) {
            for (Playing p : heard.values()) {
                stop(p);
            }
            heard.clear();
            asked.clear();
            return;
        }

        // Once per truck: a driven, powered truck with no station set gets the configured
        // one ("*" meaning the first station).
        if (riding != null && riding.getControllingPassenger() == mc.player
            && riding.electricsOn() && !VehicleRadio.set(riding.radioTag())
            && asked.add(riding.getId())) {
            // asked.add in the test above already marks the truck, so a failed or empty pick is
            // not retried for it. The start song is always random here, whatever the truck's
            // shuffle.
            String id = VetturaClientConfig.radioStation();
            List<RadioLibrary.Station> all = RadioLibrary.stations();
            RadioLibrary.Station s = id.equals("*") ? (all.isEmpty() ? null : all.get(0))
            : RadioLibrary.station(id);
            // With no station found, an empty one is sent.
            send(riding, 0, s == null ? "" : s.id(), s == null ? "" : first(s, true), false);
        }

        // Ids heard this tick; every heard entry missing from it is stopped below.
        Set<Integer> keep = new HashSet<>();
        // Stays 1, no ducking, unless the truck you ride sounds this tick.
        float duckTo = 1f;
        if (!muted(mc)) {
            Vec3 ear = mc.gameRenderer.getMainCamera().getPosition();
            // The box only narrows the candidates; the exact distance to each truck's box is
            // tested next.
            for (PickupTruckEntity truck : mc.level.getEntitiesOfClass(PickupTruckEntity.class,
                    new AABB(ear, ear).inflate(8 + LET_GO))) {
                var t = truck.radioTag();
                if (!VehicleRadio.playing(t)) {
                    continue;
                }
                boolean in = truck == riding;
                // The truck you ride counts as distance 0, so it is kept and at full share
                // wherever the camera is.
                double d = in ? 0 : distance(truck.getBoundingBox(), ear);
                // A truck not yet heard starts within 8 blocks; one already playing keeps
                // going out to LET_GO.
                Playing p = heard.get(truck.getId());
                // For example, a truck 9 blocks away is skipped if not yet heard, but kept if
                // already playing, since 9 is within 9.5.
                if (!in && d > (p == null ? 8 : LET_GO)) {
                    continue;
                }
                keep.add(truck.getId());

                // Full volume inside the truck, fading with distance outside; the truck you
                // ride lowers its engine while its radio sounds.
                float volume = (float) VetturaClientConfig.radioVolume() * (in ? 1 : falloff(d));
                if (play(mc, truck, t, p, volume) && in) {
                    // A duck setting of 0.3 sets the engine's target to 0.7.
                    duckTo = 1 - (float) VetturaClientConfig.radioDuck();
                }
            }
        }

        // Stop the trucks no longer in range, no longer playing, or muted.
        for (var it = heard.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            if (!keep.contains(e.getKey())) {
                stop(e.getValue());
                it.remove();
            }
        }
        // The gain moves at most 0.04 a tick, so going from 1 down to 0.7 takes 8 ticks.
        duck += Mth.clamp(duckTo - duck, -DUCK_RATE, DUCK_RATE);
    }

    /** Distance from a point to the nearest point of a box. */
    private static double distance(AABB box, Vec3 p) {
        // Each axis gap is 0 when the point lies inside the box on that axis, so a point inside
        // the box is at distance 0.
        double dx = Math.max(0, Math.max(box.minX - p.x, p.x - box.maxX));
        double dy = Math.max(0, Math.max(box.minY - p.y, p.y - box.maxY));
        double dz = Math.max(0, Math.max(box.minZ - p.z, p.z - box.maxZ));

        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Start, swap or restart the truck's song; returns whether its music should sound. */
    private static boolean play(Minecraft mc, PickupTruckEntity truck, CompoundTag t, @Nullable Playing p, float volume) {
        int id = truck.getId();
        String moment = VehicleRadio.moment(t);
        // A different moment means the server moved this truck to a new song.
        if (p != null && !p.moment.equals(moment)) {
            // The truck's song changed: drop the old sound.
            stop(p);
            heard.remove(id);
            p = null;
        }

        if (p == null) {
            RadioLibrary.Station s = RadioLibrary.station(VehicleRadio.station(t));
            int index = s == null ? -1 : RadioLibrary.find(s, VehicleRadio.song(t));
            // An unknown station or song plays nothing; the truck stays in keep but gets no heard
            // entry.
            if (index < 0) {
                return false;
            }
            RadioLibrary.Song song = s.songs().get(index);
            // Where the truck's song is now, or the test's offset for the truck you ride.
            double from = !Double.isNaN(devFrom) && truck == ridden(mc) ? devFrom
            : VehicleRadio.seconds(t, mc.level.getGameTime());
            float length = song.seconds();
            // A quarter second margin: a 180 s song at 179.8 s counts as over. A length of 0 skips
            // this check.
            if (length > 0 && from >= length - 0.25) {
                askNext(truck, t, s, index, moment); // the song already ended
                return false;
            }
            // Cleared as soon as any truck's song starts here, so the forced offset is used at
            // most once.
            devFrom = Double.NaN;
            // Recorded in heard and the history before the sound plays; the sound reads this entry
            // from the start.
            p = new Playing(truck, s, index, moment, from, volume);
            heard.put(id, p);
            played(s, song.key());

            mc.getSoundManager().play(p.sound);

            // The HUD shows only for a song that starts from within its first second, not one
            // joined partway.
            if (truck == ridden(mc) && from < 1) {
                shown = SHOWN;
            }
            return true;
        }

        // RadioSound.tick copies this share into the sound each tick.
        p.volume = volume;
        if (p.age < 0) {
            // Age counts only once the stream has begun.
            if (p.spectrum.begun()) {
                p.age = 0;
            } else if (--p.age < -100) {
                // Still not there after five seconds: give up on this song.
                Vettura.LOGGER.warn("Radio: {} did not play, the next asked for", p.song().title());
                stop(p);
                heard.remove(id);
                askNext(truck, t, p.station, p.index, moment);
            }

            // Returns true while buffering too, so the engine already ducks for the coming song.
            return true;
        }
        p.age++;
        // After 40 ticks, about 2 s, an inactive sound means it ended or was cut off.
        if (p.age > 40 && !mc.getSoundManager().isActive(p.sound)) {
            // Dropped either way; if the spectrum did not end, the next tick rebuilds it at the
            // offset the tag gives then.
            heard.remove(id);
            // The song reached its end: ask for the next; otherwise the next tick restarts it.
            if (p.spectrum.ended()) {
                askNext(truck, t, p.station, p.index, moment);
            }
        }

        return true;
    }

    /** Ask the server for the next song, at most once per moment within ASK_AGAIN ticks. */
    private static void askNext(PickupTruckEntity truck, CompoundTag t, RadioLibrary.Station s, int index, String moment) {
        int id = truck.getId();
        // With the same moment, one ask at tick 100 blocks another at 130 but lets one through at
        // 160; a new moment asks at once.
        if (moment.equals(told.get(id)) && ticks - toldAt.getOrDefault(id, 0) < ASK_AGAIN) {
            return;
        }

        told.put(id, moment);
        toldAt.put(id, ticks);
        // Op 2 carries the next song as this client picks it, from the truck's shuffle setting.
        send(truck, 2, s.id(), next(s, index, VehicleRadio.shuffle(t), 1), false);
    }

    /** Stop Minecraft playing music of its own while you ride in a truck. */
    @SubscribeEvent
    public static void music(PlaySoundEvent event) {
        // Any music sound asked for while you ride a truck is replaced by none.
        if (event.getSound() != null && event.getSound().getSource() == SoundSource.MUSIC) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && mc.player.getVehicle() instanceof PickupTruckEntity) {
                event.setSound(null);
            }
        }
    }

    /** Nudge the radio volume by five percent a step, kept between 0 and 1. */
    static void volume(int steps) {
        // Snaps to 5% steps: 0.83 plus one step is 0.88, × 20 is 17.6, rounds to 18, and gives
        // 0.9.
        VetturaClientConfig.setRadioVolume(Math.max(0, Math.min(1, Math.round(
                (VetturaClientConfig.radioVolume() + 0.05 * steps) * 20) / 20.0)));
    }

    /**
     * One truck's song as a sound: relative to the listener, unattenuated, in the Records
     * category, its volume taken each tick from the truck's share of the mix. It never
     * stops itself; the tick stops it.
     */
    private static final class RadioSound extends net.minecraft.client.resources.sounds.AbstractSoundInstance
            implements net.minecraft.client.resources.sounds.TickableSoundInstance {
        /**
         * The entry the sound reads its share, offset, song and spectrum from.
         */
        private final Playing playing;

        RadioSound(Playing playing) {
            // The Records category is why that slider mutes the radio and scales it.
            super(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("vettura", "radio"),
                    SoundSource.RECORDS, net.minecraft.client.resources.sounds.SoundInstance.createUnseededRandom());
            this.playing = playing;
            relative = true;    // the mix is recomputed each tick from the player's own distance

            // No attenuation here, since the distance falloff is already in the share.
            attenuation = net.minecraft.client.resources.sounds.SoundInstance.Attenuation.NONE;
            volume = playing.volume;
        }

        /** The mix as the slider and the distance say it to be now. */
        @Override
        public void tick() {
            volume = playing.volume;
        }

        @Override
        public boolean canStartSilent() {
            // Lets a far truck's sound start at a share near or at zero.
            return true;
        }

        /** Nothing ends it but the tick that gave it up. */
        @Override
        public boolean isStopped() {
            return false;
        }

        /** A single streamed file at full volume and pitch; getStream supplies the song. */
        @Override
        public net.minecraft.client.resources.sounds.WeighedSoundEvents resolve(
                net.minecraft.client.sounds.SoundManager soundManager) {
            sound = new net.minecraft.client.resources.sounds.Sound(Vettura.id("radio"),
                    net.minecraft.util.valueproviders.ConstantFloat.of(1),
                    net.minecraft.util.valueproviders.ConstantFloat.of(1),
                    1, net.minecraft.client.resources.sounds.Sound.Type.FILE, true, false, 16);

            // An event set with no subtitle.
            return new net.minecraft.client.resources.sounds.WeighedSoundEvents(getLocation(), null);
        }

        /** Opens and decodes the song on a background thread, starting where the truck's song is. */
        @Override
        public java.util.concurrent.CompletableFuture<net.minecraft.client.sounds.AudioStream> getStream(
                net.minecraft.client.sounds.SoundBufferLibrary soundBuffers, net.minecraft.client.resources.sounds.Sound sound,
                boolean looping) {
            // The song is read on the calling thread; only opening and decoding run in the
            // background.
            RadioLibrary.Song song = playing.song();

            return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                try {
                    // The spectrum wraps the decoded stream and starts it at from, and is what
                    // reports the stream as begun.
                    return playing.spectrum.listen(new net.minecraft.client.sounds.JOrbisAudioStream(song.open().open()), playing.from);
                } catch (java.io.IOException e) {
                    // The future then fails; if the stream never begins, play's countdown gives up
                    // and asks for the next song.
                    throw new java.util.concurrent.CompletionException(e);
                }
            }, net.minecraft.Util.backgroundExecutor());
        }
    }

}
