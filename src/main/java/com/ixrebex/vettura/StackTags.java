/*
 * Keeps the mod's per-stack data in the stack's custom-data component, and turns whole stacks into
 * compound tags and back. get hands out a copy, so changes must go through edit or set, which
 * write the component itself. save and load both need a registry provider. registries picks one
 * from the client connection, then the running server, then the built-in registries. load first
 * upgrades a stack still in the old layout through DataFixers, then parses it.
 */
package com.ixrebex.vettura;

import com.mojang.serialization.Dynamic;

import java.util.function.Consumer;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Where an item stack keeps its Vettura data: the stack's {@code custom_data} component,
 * and the stack itself written to and read from a compound tag.
 */
public final class StackTags {

    /** The data version stacks in the old, pre-component layout are upgraded from. */
    private static final int DATA_1_20_1 = 3465;

    private StackTags() {
    }

    /** The stack's tag, or null when it has none. Read it, change it with {@link #edit}. */
    @Nullable
    public static CompoundTag get(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // An empty component reads the same as none, so callers only ever test for null. The copy
        // means changing the returned tag leaves the stack untouched.
        return data == null || data.isEmpty() ? null : data.copyTag();
    }

    /** Change the stack's tag in place, creating it when the stack has none. */
    public static void edit(ItemStack stack, Consumer<CompoundTag> change) {
        // CustomData.update takes the current tag, or a new one when there is none, runs change on
        // it and writes the result back. change must therefore do its work before it returns.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, change);
    }

    /** Drop one of the stack's tags. */
    public static void remove(ItemStack stack, String key) {
        // Without this check, edit would give a stack with no data a component just to remove a
        // key from it.
        if (stack.has(DataComponents.CUSTOM_DATA)) {
            edit(stack, t -> t.remove(key));
        }
    }

    /** Replace the stack's tag outright, null taking it off. */
    public static void set(ItemStack stack, @Nullable CompoundTag tag) {
        if (tag == null) {
            // Taking the component off, rather than setting an empty tag, means get and has both
            // see no data afterwards.
            stack.remove(DataComponents.CUSTOM_DATA);
        } else {
            CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
        }
    }

    /** The whole stack written out; an empty stack gives an empty tag. */
    public static CompoundTag save(ItemStack stack) {
        // An empty stack never reaches stack.save; it becomes an empty tag, which load turns back
        // into ItemStack.EMPTY. The cast holds because a stack is written as a compound.
        return stack.isEmpty() ? new CompoundTag() : (CompoundTag) stack.save(registries());
    }

    /** A stack read back from {@link #save}; an empty tag gives the empty stack. */
    public static ItemStack load(CompoundTag tag) {
        if (tag.isEmpty()) {
            // This is the counterpart of the empty tag that save writes for an empty stack.
            return ItemStack.EMPTY;
        }
        // A stack in the old layout ("Count", "tag") is brought up to the current data version first.
        if (!tag.contains("count") && (tag.contains("Count") || tag.contains("tag"))) {
            // The Dynamic uses NbtOps, so the upgraded value is still NBT; it is cast back to a
            // compound.
            tag = (CompoundTag) DataFixers.getDataFixer()
                    .update(References.ITEM_STACK, new Dynamic<>(NbtOps.INSTANCE, tag), DATA_1_20_1,
                            SharedConstants.getCurrentVersion().getDataVersion().getVersion()).getValue();
        }
        // parseOptional gives the empty stack, rather than throwing, when the tag cannot be read.
        return ItemStack.parseOptional(registries(), tag);
    }

    /** Vanilla's item-stack codec needs a provider to name the item by. */
    public static HolderLookup.Provider registries() {
        // The client's connection is asked first, and only on the client dist, so the Client class
        // is never loaded on a dedicated server.
        if (FMLEnvironment.dist.isClient()) {
            HolderLookup.Provider client = Client.registries();
            if (client != null) {
                return client;
            }
        }
        // With no client registries to hand, the running server is used. While neither exists,
        // only the built-in registries are left.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            return server.registryAccess();
        }
        return RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    }

    /** Holds the client-only references apart, so the outer class loads on a dedicated server too. */
    private static final class Client {

        /** The connection's registries, or null off the client thread or without a connection. */
        @Nullable
        static HolderLookup.Provider registries() {
            // Off the client thread this returns null, so a call from the integrated server's
            // thread falls through to the server's registries.
            Minecraft mc = Minecraft.getInstance();
            if (!mc.isSameThread()) {
                return null;
            }
            ClientPacketListener connection = mc.getConnection();
            return connection != null ? connection.registryAccess() : null;
        }
    }
}
