/*
 * Loads a preview image for each vehicle type from the resource manager into a DynamicTexture the
 * first time it is asked for. The outcome is cached by type identity, including a missing or
 * unreadable file. of() returns the GL texture id or -1, so a failed load is not retried until
 * clear() closes the textures and empties the cache.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.vehicle.VehicleType;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Превью транспорта для GUI. Картинка — ресурс
 * {@code <id.namespace>:textures/gui/vehicle/<id.path>.png}; грузится лениво, один раз
 * на тип, и кэшируется.
 */
public final class VehicleThumbnails {

    /** Размеры превью. */
    public static final int W = 320, H = 200;

    /**
     * Keys are compared by reference, and an empty Optional records a load that found nothing or
     * failed.
     */
    private static final Map<VehicleType, Optional<DynamicTexture>> LOADED = new IdentityHashMap<>();

    /** Где лежит превью: namespace типа, путь {@code textures/gui/vehicle/<path>.png}. */
    public static ResourceLocation location(VehicleType type) {
        return ResourceLocation.fromNamespaceAndPath(type.id.getNamespace(),
                "textures/gui/vehicle/" + type.id.getPath() + ".png");
    }

    /** GL-текстура или {@code -1}, если файла нет или он не прочитался. */
    public static int of(VehicleType type) {
        Optional<DynamicTexture> known = LOADED.get(type);
        if (known == null) {
            // Cached at once, so an empty result also stops later calls from looking the resource
            // up again.
            known = load(type);
            LOADED.put(type, known);
        }
        return known.map(AbstractTexture::getId).orElse(-1);
    }

    private static Optional<DynamicTexture> load(VehicleType type) {
        ResourceLocation at = location(type);
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(at);
        // A missing resource is returned empty without logging.
        if (resource.isEmpty()) return Optional.empty();
        try (InputStream in = resource.get().open()) {
            DynamicTexture texture = new DynamicTexture(NativeImage.read(in));
            // Линейная фильтрация без мипмапов: превью рисуется в другом размере.
            texture.setFilter(true, false);
            return Optional.of(texture);
        } catch (Exception e) {
            Vettura.LOGGER.warn("Vehicle spawner: the picture {} of {} is not read: {}", at, type.id, e.toString());
            return Optional.empty();
        }
    }

    /**
     * Закрывает загруженные текстуры и очищает кэш.
     */
    public static void clear() {
        // Only present textures are closed; afterwards the next of() call loads each type again.
        for (Optional<DynamicTexture> t : LOADED.values()) t.ifPresent(DynamicTexture::close);
        LOADED.clear();
    }

    private VehicleThumbnails() {
    }
}
