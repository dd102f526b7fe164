/*
 * Keeps road templates as compressed NBT files in one folder under the game directory, and applies
 * a chosen one to the held planner. list() reads every .nbt file through RoadTemplate.load and
 * sorts the results by name. save() writes a new file under a cleaned-up name, numbered so that
 * templates with the same name live side by side, and delete() removes an entry's file. use()
 * measures the encoded tag, then sets it on the item in hand and sends it to the server.
 */
package com.ixrebex.vettura.client.road;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.registry.VetturaItems;
import com.ixrebex.vettura.road.RoadPackets;
import com.ixrebex.vettura.road.RoadPlannerItem;
import com.ixrebex.vettura.road.RoadTemplate;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

/**
 * The templates on this computer: one compressed NBT file each, in
 * {@code vettura/road_templates} under the game directory.
 */
public final class RoadTemplateLibrary {
    /** The largest encoded template that may be sent to the server. */
    private static final int MAX_BYTES = 30000;

    private RoadTemplateLibrary() {
    }

    public static Path dir() {
        // The path is resolved on every call and the folder need not exist; list() and save() both
        // handle its absence.
        return FMLPaths.GAMEDIR.get().resolve("vettura").resolve("road_templates");
    }

    /** A template and the file it was read from. */
    public record Entry(Path file, RoadTemplate template) {
    }

    /** Every template that reads, A to Z by name; unreadable files are logged and skipped. */
    public static List<Entry> list() {
        List<Entry> out = new ArrayList<>();
        Path dir = dir();
        // A missing folder means no templates, not an error.
        if (!Files.isDirectory(dir)) {
            return out;
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Only names ending in .nbt are read. The stream becomes a list inside the try, so the
            // directory stream is closed afterwards.
            for (Path f : files.filter(p -> p.getFileName().toString().endsWith(".nbt")).toList()) {
                try (InputStream in = Files.newInputStream(f)) {
                    // Reads with an unlimited NBT heap. A null load result is skipped without a
                    // log entry; an exception is logged and the file skipped.
                    RoadTemplate t = RoadTemplate.load(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()),
                            BuiltInRegistries.BLOCK.asLookup());
                    if (t != null) {
                        out.add(new Entry(f, t));
                    }
                } catch (IOException | RuntimeException e) {
                    Vettura.LOGGER.warn("road template {} does not read: {}", f, e.toString());
                }
            }
        } catch (IOException e) {
            Vettura.LOGGER.warn("road templates: {}", e.toString());
        }
        // Sorts case-insensitively by the lowercased template name.
        out.sort(Comparator.comparing(e -> e.template().name.toLowerCase()));
        return out;
    }

    /**
     * Writes one, named after its name, beside any file already holding that
     * name — two templates called "highway" are two templates, not one of
     * them has to win the argument. {@code null} when the disk says no.
     */
    @Nullable
    public static Path save(RoadTemplate t) {
        Path dir = dir();
        String base = fileName(t.name);
        try {
            Files.createDirectories(dir);
            Path f = dir.resolve(base + ".nbt");
            // The first free name wins: "road.nbt", then "road (2).nbt", "road (3).nbt" and so on.
            for (int i = 2; Files.exists(f); i++) {
                f = dir.resolve(base + " (" + i + ").nbt");
            }
            try (OutputStream out = Files.newOutputStream(f)) {
                // Any IOException, from creating the folder through writing, is logged and turns
                // into a null result.
                NbtIo.writeCompressed(t.save(), out);
            }
            return f;
        } catch (IOException e) {
            Vettura.LOGGER.warn("road template {} not saved: {}", t.name, e.toString());
            return null;
        }
    }

    public static void delete(Entry e) {
        try {
            Files.deleteIfExists(e.file());
        } catch (IOException ex) {
            Vettura.LOGGER.warn("road template {} not deleted: {}", e.file(), ex.toString());
        }
    }

    /**
     * The name as a filename: letters, digits, spaces, hyphens and
     * underscores kept, everything else an underscore.
     */
    private static String fileName(String name) {
        StringBuilder b = new StringBuilder();
        // at most 40 characters
        for (int i = 0; i < name.length() && b.length() < 40; i++) {
            char c = name.charAt(i);
            // For example, "Main St. #2" becomes "Main St_ _2".
            b.append(Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_' ? c : '_');
        }
        String s = b.toString().trim();
        // A name made only of spaces trims to empty and falls back to "template".
        return s.isEmpty() ? "template" : s;
    }

    /**
     * Sets the template on the planner in hand and sends it to the server;
     * refused when the encoded template is too large.
     *
     * @return whether it was set
     */
    public static boolean use(@Nullable RoadTemplate t) {
        Minecraft mc = Minecraft.getInstance();
        // Without a road planner in the main hand, nothing is set or sent.
        if (mc.player == null || !mc.player.getMainHandItem().is(VetturaItems.ROAD_PLANNER.get())) {
            return false;
        }
        // A null template is encoded as an empty tag.
        CompoundTag tag = t == null ? new CompoundTag() : t.save();
        /* Measure the encoded size before sending. */
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The tag is written into a throwaway buffer only to count its bytes, and the buffer is
        // released before the comparison with MAX_BYTES.
        buf.writeNbt(tag);
        int size = buf.readableBytes();
        buf.release();
        if (size > MAX_BYTES) {
            mc.gui.setOverlayMessage(Component.translatable("message.vettura.road.template_too_varied",
                    128).withStyle(ChatFormatting.RED), false);
            return false;
        }
        // The template is set on the local item as well as sent, and then the preview is asked to
        // refresh.
        RoadPlannerItem.setTemplate(mc.player.getMainHandItem(), t);
        VetturaNetwork.toServer(new RoadPackets.SetTemplate(tag));
        RoadPlannerPreview.askAgain();
        return true;
    }
}
