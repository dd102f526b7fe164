/*
 * Defines the road planner's network messages and handles them. register adds each message type to
 * a channel with its encoder, decoder and handler, taking ids in sequence from the given start and
 * returning the next free id. Nearly every message goes from client to server. Those handlers
 * queue work on the server thread, look up the sender, usually require the main-hand item to be
 * the road planner, and pass the values on to RoadPlannerItem, RoadBuilder or RoadMarker. PieceAt
 * is the one request that gets a reply: the server answers with PieceCells, and the client keeps
 * that answer in the volatile field shown, which shownChain and shownEnds read.
 */
package com.ixrebex.vettura.road;

import com.ixrebex.vettura.network.NetworkDirection;
import com.ixrebex.vettura.network.NetworkEvent;
import com.ixrebex.vettura.network.SimpleChannel;
import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.registry.VetturaItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class RoadPackets {
    /**
     * Each call uses the current id and then increments it, so the order of these calls fixes
     * every message's id. Both sides must therefore register in this same order from the same
     * start. With the 17 registrations below, a start of 5 returns 22.
     */
    public static int register(SimpleChannel ch, int id) {
        // Use is written as position, face, exact hit point as three doubles, facing and lock
        // flag, and read back in that order. The decoder wraps facing with floorMod into 0..7
        // whatever the client sends: -1 becomes 7 and 9 becomes 1.
        ch.registerMessage(id++, Use.class,
            (m, b) -> { b.writeBlockPos(m.pos()); b.writeEnum(m.face()); b.writeDouble(m.at().x); b.writeDouble(m.at().y); b.writeDouble(m.at().z); b.writeVarInt(m.facing()); b.writeBoolean(m.lock()); },
            b -> new Use(b.readBlockPos(), b.readEnum(Direction.class), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), Math.floorMod(b.readVarInt(), 8), b.readBoolean()),
            RoadPackets::use, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Width, Snap and Run each carry one value that their handlers store on the held planner.
        ch.registerMessage(id++, Width.class, (m, b) -> b.writeVarInt(m.width()), b -> new Width(b.readVarInt()),
            RoadPackets::width, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        ch.registerMessage(id++, Snap.class, (m, b) -> b.writeBoolean(m.on()), b -> new Snap(b.readBoolean()),
            RoadPackets::snap, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Cancel and Undo have empty payloads: the message type alone is the request.
        ch.registerMessage(id++, Cancel.class, (m, b) -> {}, b -> new Cancel(),
            RoadPackets::cancel, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        ch.registerMessage(id++, Undo.class, (m, b) -> {}, b -> new Undo(),
            RoadPackets::undo, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        ch.registerMessage(id++, Run.class, (m, b) -> b.writeVarInt(m.run()), b -> new Run(b.readVarInt()),
            RoadPackets::run, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        ch.registerMessage(id++, Remove.class, (m, b) -> b.writeBlockPos(m.pos()), b -> new Remove(b.readBlockPos()),
            RoadPackets::remove, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // PieceAt carries only a position. pieceAt is what sends the PieceCells reply.
        ch.registerMessage(id++, PieceAt.class, (m, b) -> b.writeBlockPos(m.pos()), b -> new PieceAt(b.readBlockPos()),
            RoadPackets::pieceAt, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // PieceCells S->C: the piece's cells and ends plus its chain; counts are capped on write and read.
        ch.registerMessage(id++, PieceCells.class,
            (m, b) -> { b.writeBlockPos(m.pos()); List<BlockPos> cs = m.cells().subList(0, Math.min(m.cells().size(), 32769)); b.writeVarInt(cs.size());
                // Cells travel as packed longs from asLong and are restored with BlockPos.of on
                // read.
                for (BlockPos p : cs) b.writeLong(p.asLong());
                // The subList caps limit a send to 32769 cells, 8 ends and 32 links. The written
                // counts are the capped sizes, so a piece with 40000 cells sends only its first
                // 32769.
                List<RoadSurvey.End> es = m.ends().subList(0, Math.min(m.ends().size(), 8)); b.writeVarInt(es.size());
                for (RoadSurvey.End e : es) b.writeNbt(e.save());
                List<RoadPieces.Link> ls = m.chain().subList(0, Math.min(m.chain().size(), 32)); b.writeVarInt(ls.size());
                for (RoadPieces.Link l : ls) {
                    // Each link is written as its piece id, its leg as NBT, the reversed flag, and
                    // then at most 8 of its ends.
                    b.writeLong(l.id()); b.writeNbt(l.leg().save()); b.writeBoolean(l.reversed());
                    List<RoadSurvey.End> le = l.ends().subList(0, Math.min(l.ends().size(), 8)); b.writeVarInt(le.size());
                    for (RoadSurvey.End e : le) b.writeNbt(e.save());
                } },
            b -> { BlockPos pos = b.readBlockPos();
                // The reader applies the same caps as the writer, so counts produced by this
                // encoder pass through unchanged.
                int n = Math.min(b.readVarInt(), 32769);
                List<BlockPos> cells = new ArrayList<>(n);
                for (int i = 0; i < n; i++) cells.add(BlockPos.of(b.readLong()));
                int k = Math.min(b.readVarInt(), 8);
                List<RoadSurvey.End> ends = new ArrayList<>(k);
                for (int i = 0; i < k; i++) ends.add(RoadSurvey.End.load(b.readNbt()));
                int c = Math.min(b.readVarInt(), 32);
                List<RoadPieces.Link> chain = new ArrayList<>(c);
                for (int i = 0; i < c; i++) {
                    long pieceId = b.readLong();
                    RoadPieces.Leg leg = RoadPieces.Leg.load(b.readNbt());
                    boolean reversed = b.readBoolean();
                    int e = Math.min(b.readVarInt(), 8);
                    List<RoadSurvey.End> le = new ArrayList<>(e);
                    for (int j = 0; j < e; j++) le.add(RoadSurvey.End.load(b.readNbt()));
                    chain.add(new RoadPieces.Link(pieceId, leg, reversed, le));
                }
                // After decoding, the client handler queues the assignment to shown on the client
                // thread, replacing any earlier answer whatever its position.
                return new PieceCells(pos, cells, ends, chain); },
            (m, c) -> { c.get().enqueueWork(() -> shown = m); c.get().setPacketHandled(true); },
            Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // WidenTo pairs a piece id with the width that widenTo stores on the held planner.
        ch.registerMessage(id++, WidenTo.class, (m, b) -> { b.writeLong(m.id()); b.writeVarInt(m.width()); },
            b -> new WidenTo(b.readLong(), b.readVarInt()), RoadPackets::widenTo, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // SetTemplate: one NBT carries the template; an empty tag clears it.
        ch.registerMessage(id++, SetTemplate.class, (m, b) -> b.writeNbt(m.template()),
            b -> { CompoundTag t = b.readNbt(); return new SetTemplate(t != null ? t : new CompoundTag()); },
            RoadPackets::setTemplate, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Path: the nodes with their pulls, at most 24 read; a non-zero replace rebuilds that road.
        ch.registerMessage(id++, Path.class,
            (m, b) -> { b.writeVarInt(m.nodes().size());
                // The encoder indexes pullIn and pullOut by node index, so both arrays need at
                // least as many entries as there are nodes. A shorter array throws while encoding.
                for (int i = 0; i < m.nodes().size(); i++) { b.writeNbt(m.nodes().get(i).save());
                    b.writeDouble(m.pullIn()[i]); b.writeDouble(m.pullOut()[i]); }
                b.writeBoolean(m.freeTo()); b.writeLong(m.replace()); },
            b -> { int n = Math.min(b.readVarInt(), 24);
                List<RoadSurvey.End> nodes = new ArrayList<>(n);
                // Both arrays are sized to the capped count n. Each node's in and out values are
                // read right after the node, matching the writer's interleaving.
                double[] in = new double[n], out = new double[n];
                for (int i = 0; i < n; i++) { nodes.add(RoadSurvey.End.load(b.readNbt())); in[i] = b.readDouble(); out[i] = b.readDouble(); }
                // freeTo and replace follow the node loop, in the order the writer puts them.
                return new Path(nodes, in, out, b.readBoolean(), b.readLong()); },
            RoadPackets::path, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Options: fill + keep as ONE message.
        ch.registerMessage(id++, Options.class, (m, b) -> { b.writeBoolean(m.fill()); b.writeBoolean(m.keep()); },
            b -> new Options(b.readBoolean(), b.readBoolean()), RoadPackets::options, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Marks: the painted-marking menu's choices, saved to the planner as its mark options.
        ch.registerMessage(id++, Marks.class,
            (m, b) -> { b.writeByte(m.middle()); b.writeBoolean(m.lanes()); b.writeBoolean(m.edges()); b.writeByte(m.arrows()); },
            b -> new Marks(b.readByte(), b.readBoolean(), b.readBoolean(), b.readByte()),
            RoadPackets::marks, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Marker: the chosen marker id and its shape, handed to RoadMarker.choose.
        ch.registerMessage(id++, Marker.class,
            (m, b) -> { b.writeUtf(m.id(), 256); b.writeFloat(m.x0()); b.writeFloat(m.x1());
                // The marker id is limited to 256 characters on both write and read.
                b.writeFloat(m.half()); b.writeFloat(m.lead()); b.writeFloat(m.reach()); },
            b -> new Marker(b.readUtf(256), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat()),
            RoadPackets::marker, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Painting: switches the sender's paint mode on or off.
        ch.registerMessage(id++, Painting.class, (m, b) -> b.writeBoolean(m.on()),
            b -> new Painting(b.readBoolean()),
            (m, c) -> { c.get().enqueueWork(() -> { var pl = c.get().getSender();
                // Paint mode is switched for the sender whatever item they hold.
                if (pl != null) RoadMarker.mode(pl, m.on()); }); c.get().setPacketHandled(true); },
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Paint: the aimed point, yaw and erase flag, with an optional end point; both points
        // must lie within 28 blocks of the sender's eyes.
        ch.registerMessage(id++, Paint.class,
            (m, b) -> { b.writeBlockPos(m.pos()); b.writeDouble(m.at().x); b.writeDouble(m.at().y); b.writeDouble(m.at().z);
                b.writeFloat(m.yaw()); b.writeBoolean(m.erase());
                // A presence flag comes before the optional end point, and the decoder reads the
                // three doubles only when the flag is true.
                b.writeBoolean(m.end() != null);
                if (m.end() != null) { b.writeDouble(m.end().x); b.writeDouble(m.end().y); b.writeDouble(m.end().z); } },
            b -> new Paint(b.readBlockPos(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readFloat(), b.readBoolean(),
                b.readBoolean() ? new Vec3(b.readDouble(), b.readDouble(), b.readDouble()) : null),
            (m, c) -> { c.get().enqueueWork(() -> { var pl = c.get().getSender();
                // The yaw must be finite and the aimed point within 28 blocks. Because the test is
                // written as !(d <= 28), a NaN distance also rejects the whole paint.
                if (pl == null || !Float.isFinite(m.yaw())
                    || !(pl.getEyePosition().distanceTo(m.at()) <= 28.0)) return;
                // the end point is dropped, not the paint, when it is not finite or out of reach
                Vec3 end = m.end() == null || !Double.isFinite(m.end().x + m.end().y + m.end().z)
                    || !(pl.getEyePosition().distanceTo(m.end()) <= 28.0) ? null : m.end();
                // The end passed here is either null or a finite point within reach. Summing the
                // coordinates above checks all three at once, because any NaN or infinite
                // coordinate makes the sum non-finite.
                RoadMarker.use(pl, m.pos(), m.at(), m.yaw(), m.erase(), end); }); c.get().setPacketHandled(true); },
            Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // The returned id is one past the last one used, ready for further registrations on the
        // same channel.
        return id;
    }

    /**
     * Stores the piece id and target width on the held planner. When the sender isn't holding the
     * planner, the message is ignored. No range check on the width is made here.
     */
    private static void widenTo(WidenTo m, Supplier<NetworkEvent.Context> c) {
        c.get().enqueueWork(() -> { var pl = c.get().getSender(); if (pl == null) return;
            ItemStack hand = pl.getMainHandItem();
            if (hand.is(VetturaItems.ROAD_PLANNER.get())) RoadPlannerItem.setWidenTo(hand, m.id(), m.width()); });
        c.get().setPacketHandled(true);
    }

    /**
     * Unlike most handlers here, this one does not check the held item; RoadPlannerItem receives
     * the nodes and pulls exactly as decoded.
     */
    private static void path(Path m, Supplier<NetworkEvent.Context> c) {
        c.get().enqueueWork(() -> { var pl = c.get().getSender(); if (pl == null) return;
            // a non-zero replace names the road to rebuild from these nodes
            if (m.replace() != 0) RoadPlannerItem.rebuild(pl, m.replace(), m.nodes(), m.pullIn(), m.pullOut());
            else RoadPlannerItem.usePath(pl, m.nodes(), m.pullIn(), m.pullOut(), m.freeTo()); });
        c.get().setPacketHandled(true);
    }

    private static void use(Use m, Supplier<NetworkEvent.Context> c) {
        // Both reach tests are written as !(d <= limit), so a NaN distance from non-finite
        // coordinates fails them. A hit point 140 blocks away is dropped silently.
        c.get().enqueueWork(() -> { var pl = c.get().getSender(); if (pl == null) return;
            // reach check only; the rest is left to RoadPlannerItem.use
            if (!(pl.getEyePosition().distanceTo(m.at()) <= 132)
                || !(pl.getEyePosition().distanceTo(m.pos().getCenter()) <= 133)) return;
            // The click is rebuilt as a BlockHitResult with inside set to false, and passed along
            // with the already wrapped facing and the lock flag.
            RoadPlannerItem.use(pl, new BlockHitResult(m.at(), m.face(), m.pos(), false), m.facing(), m.lock()); });
        c.get().setPacketHandled(true);
    }
    /**
     * Stores the snap flag on the held planner. Without the planner in the main hand, the message
     * does nothing.
     */
    private static void snap(Snap m, Supplier<NetworkEvent.Context> c) {
        c.get().enqueueWork(() -> { var pl = c.get().getSender(); if (pl == null) return;
            ItemStack hand = pl.getMainHandItem();
            if (hand.is(VetturaItems.ROAD_PLANNER.get())) RoadPlannerItem.setSnap(hand, m.on()); });
        c.get().setPacketHandled(true);
    }
    /**
     * Stores the width on the held planner as sent, without clamping here.
     */
    private static void width(Width m, Supplier<NetworkEvent.Context> c) {
        c.get().enqueueWork(() -> { var pl = c.get().getSender(); if (pl == null) return;
            ItemStack hand = pl.getMainHandItem();
            if (hand.is(VetturaItems.ROAD_PLANNER.get())) RoadPlannerItem.setWidth(hand, m.width()); });
        c.get().setPacketHandled(true);
    }
    /**
     * Clears the stored start only when one exists, so the confirmation appears only when
     * something was actually cleared.
     */
    private static void cancel(Cancel m, Supplier<NetworkEvent.Context> c) {
        c.get().enqueueWork(() -> { var pl = c.get().getSender(); if (pl == null) return;
            ItemStack hand = pl.getMainHandItem();
            if (hand.is(VetturaItems.ROAD_PLANNER.get()) && RoadPlannerItem.start(hand) != null) {
                RoadPlannerItem.setStart(hand, null);
                pl.displayClientMessage(Component.translatable("message.vettura.road.start_cleared"), true);
            }
        });
        c.get().setPacketHandled(true);
    }
    /**
     * No held-item check: whatever message RoadBuilder.undo returns is shown on the sender's
     * action bar.
     */
    private static void undo(Undo m, Supplier<NetworkEvent.Context> c) {
        c.get().enqueueWork(() -> { var pl = c.get().getSender(); if (pl == null) return;
            Component msg = RoadBuilder.undo(pl, pl.serverLevel());
            pl.displayClientMessage(msg, true); });
        c.get().setPacketHandled(true);
    }
    /**
     * Requires the planner in the main hand. Squared distance to the block centre is compared with
     * 16384 to avoid a square root.
     */
    private static void remove(Remove m, Supplier<NetworkEvent.Context> c) {
        c.get().enqueueWork(() -> { var pl = c.get().getSender(); if (pl == null) return;
            ItemStack hand = pl.getMainHandItem();
            if (!hand.is(VetturaItems.ROAD_PLANNER.get())) return;
            if (pl.distanceToSqr(m.pos().getCenter()) > 16384.0) return; // 128-block reach, not infinite
            Component msg = RoadBuilder.removeAt(pl, pl.serverLevel(), m.pos());
            pl.displayClientMessage(msg, true); });
        c.get().setPacketHandled(true);
    }
    // hover: look up the piece under the crosshair and send it back to the client
    private static void pieceAt(PieceAt m, Supplier<NetworkEvent.Context> c) {
        c.get().enqueueWork(() -> { var pl = c.get().getSender(); if (pl == null) return;
            // Out of reach, nothing is sent back, so the client's shown keeps whatever answer it
            // had before.
            if (pl.distanceToSqr(m.pos().getCenter()) > 16384.0) return;
            // The piece and its chain are both looked up at the requested position in the sender's
            // level.
            RoadPieces.Piece pc = RoadPieces.of(pl.serverLevel()).at(m.pos());
            // ALWAYS answer within reach (an empty cells list = nothing under the crosshair).
            VetturaNetwork.vehicleTo(pl, pc == null? new PieceCells(m.pos(), List.of(), List.of(), List.of())
                : new PieceCells(m.pos(), pc.cells(), pc.ends(),
                    RoadPieces.of(pl.serverLevel()).chain(m.pos()))); });
        c.get().setPacketHandled(true);
    }
    /**
     * Stores the run value on the held planner as sent.
     */
    private static void run(Run m, Supplier<NetworkEvent.Context> c) {
        c.get().enqueueWork(() -> { var pl = c.get().getSender(); if (pl == null) return;
            ItemStack hand = pl.getMainHandItem();
            if (hand.is(VetturaItems.ROAD_PLANNER.get())) RoadPlannerItem.setRun(hand, m.run()); });
        c.get().setPacketHandled(true);
    }
    /**
     * No held-item check: the id and shape values go to RoadMarker.choose as decoded.
     */
    private static void marker(Marker m, Supplier<NetworkEvent.Context> c) {
        c.get().enqueueWork(() -> { var pl = c.get().getSender(); if (pl == null) return;
            RoadMarker.choose(pl, m.id(), m.x0(), m.x1(), m.half(), m.lead(), m.reach()); });
        c.get().setPacketHandled(true);
    }
    /**
     * The four choices are written into the held planner through RoadMarkOptions.save.
     */
    private static void marks(Marks m, Supplier<NetworkEvent.Context> c) {
        c.get().enqueueWork(() -> { var pl = c.get().getSender(); if (pl == null) return;
            ItemStack hand = pl.getMainHandItem();
            if (hand.is(VetturaItems.ROAD_PLANNER.get()))
                new RoadMarkOptions(m.middle(), m.lanes(), m.edges(), m.arrows()).save(hand); });
        c.get().setPacketHandled(true);
    }
    /**
     * fill and keep arrive together and are stored in a single setOptions call.
     */
    private static void options(Options m, Supplier<NetworkEvent.Context> c) {
        c.get().enqueueWork(() -> { var pl = c.get().getSender(); if (pl == null) return;
            ItemStack hand = pl.getMainHandItem();
            if (hand.is(VetturaItems.ROAD_PLANNER.get())) RoadPlannerItem.setOptions(hand, m.fill(), m.keep()); });
        c.get().setPacketHandled(true);
    }
    /**
     * There are three outcomes. An empty tag clears the template. A tag that fails to load reports
     * template_bad and leaves the current template in place. Otherwise the template is set and its
     * name announced. Loading resolves blocks through the server level's block registry lookup.
     */
    private static void setTemplate(SetTemplate m, Supplier<NetworkEvent.Context> c) {
        c.get().enqueueWork(() -> { var pl = c.get().getSender(); if (pl == null) return;
            ItemStack hand = pl.getMainHandItem();
            if (!hand.is(VetturaItems.ROAD_PLANNER.get())) return;
            if (m.template().isEmpty()) {
                RoadPlannerItem.setTemplate(hand, null);
                pl.displayClientMessage(Component.translatable("message.vettura.road.template_off"), true);
                return;
            }
            RoadTemplate t = RoadTemplate.load(m.template(), pl.serverLevel().holderLookup(Registries.BLOCK));
            if (t == null) {
                pl.displayClientMessage(Component.translatable("message.vettura.road.template_bad"), true);
                return;
            }
            RoadPlannerItem.setTemplate(hand, t);
            pl.displayClientMessage(Component.translatable("message.vettura.road.template_set", t.name), true); });
        c.get().setPacketHandled(true);
    }

    /**
     * After decoding, facing always lies in 0..7.
     */
    public record Use(net.minecraft.core.BlockPos pos, Direction face, Vec3 at, int facing, boolean lock) {}
    /**
     * replace of 0 means build a new road through usePath; any other value names the road that
     * path rebuilds.
     */
    public record Path(java.util.List<RoadSurvey.End> nodes, double[] pullIn, double[] pullOut,
                        boolean freeTo, long replace) {
        /**
         * Leaves replace at 0, so a path built this way goes to usePath rather than rebuild.
         */
        public Path(java.util.List<RoadSurvey.End> nodes, double[] pullIn, double[] pullOut, boolean freeTo) {
            this(nodes, pullIn, pullOut, freeTo, 0);
        }
    }
    public record Width(int width) {} public record Snap(boolean on) {}
    public record Cancel() {} public record Undo() {}
    public record Options(boolean fill, boolean keep) {}
    public record Marks(int middle, boolean lanes, boolean edges, int arrows) {}
    public record Marker(String id, float x0, float x1, float half, float lead, float reach) {}
    public record Painting(boolean on) {}
    // `end` is null unless the client sent one
    public record Paint(net.minecraft.core.BlockPos pos, Vec3 at, float yaw, boolean erase, @Nullable Vec3 end) {
        /**
         * Builds a Paint without an end point; the encoder then writes a false presence flag.
         */
        public Paint(net.minecraft.core.BlockPos pos, Vec3 at, float yaw, boolean erase) {
            this(pos, at, yaw, erase, null);
        }
    }
    public record Run(int run) {} public record WidenTo(long id, int width) {}
    public record Remove(net.minecraft.core.BlockPos pos) {}
    public record PieceAt(net.minecraft.core.BlockPos pos) {}
    public record SetTemplate(net.minecraft.nbt.CompoundTag template) {}
    // The server's answer to PieceAt: the piece's cells, its ends and its chain of links;
    // empty lists mean no piece at pos.
    public record PieceCells(net.minecraft.core.BlockPos pos, java.util.List<net.minecraft.core.BlockPos> cells,
                             java.util.List<RoadSurvey.End> ends, java.util.List<RoadPieces.Link> chain) {}
    // the last PieceCells received on the client; null until the first answer arrives
    @org.jetbrains.annotations.Nullable
    public static volatile PieceCells shown;
    /**
     * Reads shown once into a local, so the position check and the returned chain come from the
     * same answer. Returns an empty list when no answer has arrived yet or the answer was for
     * another position.
     */
    public static List<RoadPieces.Link> shownChain(net.minecraft.core.BlockPos pos) {
        PieceCells m = shown; return m != null && m.pos().equals(pos) ? m.chain() : List.of();
    }
    /** the ends from the last answer if it was for pos, otherwise an empty list */
    public static List<RoadSurvey.End> shownEnds(net.minecraft.core.BlockPos pos) {
        PieceCells m = shown; return m != null && m.pos().equals(pos) ? m.ends() : List.of();
    }
    /**
     * Only static members are used; the private constructor prevents instances.
     */
    private RoadPackets() {}
}
