/*
 * Answers the questions the mod asks about a shader pack mod (Iris, or Oculus, which keeps Iris's
 * classes), through reflection and only when one of them is loaded: whether a pack is in use,
 * whether the pack's shadow pass is being drawn, and the current pack's name for log lines. It
 * also registers the mod's own textures with the texture manager so pack shaders can sample them
 * by id. The methods are looked up once, the way ShaderPackOption does it; any reflection, linkage
 * or cast error turns the bridge off, and from then on every answer is false and nothing is
 * registered.
 */
package com.ixrebex.vettura.client.render;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * A reflection-safe bridge to Iris or Oculus. Without either mod every answer is false, the label
 * is "none" and registering does nothing.
 */
public final class ShaderCompat {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int UNKNOWN = 0, READY = 1, OFF = 2;
    /** UNKNOWN until the first call; OFF without a shader pack mod or after any failure. */
    private static volatile int state = UNKNOWN;
    private static Method inUse;
    /** Optional: only newer Iris versions name the pack; null when absent. */
    private static Method packName;
    /** The IrisApi instance and its shadow pass test. */
    private static Object api;
    private static Method shadowPass;

    private ShaderCompat() {}

    /** Whether a shader pack is loaded and drawing the world right now. */
    public static boolean shaderPackInUse() {
        if (!ready()) {
            return false;
        }
        try {
            return (boolean) inUse.invoke(null);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            return fail(e);
        }
    }

    /** Whether the pack's shadow map is being drawn; the mod's effects skip that pass. */
    public static boolean activeShadowPass() {
        if (!ready()) {
            return false;
        }
        try {
            return (boolean) shadowPass.invoke(api);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            return fail(e);
        }
    }

    /**
     * Registers {@code texture} under {@code id}, so a pack's shaders can sample it by that name.
     * Only done when a shader pack mod is loaded, and only when the id does not already hold this
     * very object: callers register every frame, and a texture whose GL id changed is still the
     * same object, so it is not registered again.
     */
    public static void registerForShaderPack(TextureManager textures, ResourceLocation id, AbstractTexture texture) {
        if (!ready()) {
            return;
        }
        // The two-argument lookup does not create a texture for an unknown id.
        if (textures.getTexture(id, null) != texture) {
            textures.register(id, texture);
        }
    }

    /** The current pack's name for log lines: "none" without a pack, "in use" when it has no name. */
    public static String currentPackLabel() {
        if (!shaderPackInUse()) {
            return "none";
        }
        if (packName == null) {
            return "in use";
        }
        try {
            Object name = packName.invoke(null);
            return name == null ? "in use" : name.toString();
        } catch (ReflectiveOperationException | LinkageError e) {
            fail(e);
            return "none";
        }
    }

    /**
     * Looks the methods up on the first call; false without a shader pack mod or after a failure.
     * Chunk builder threads ask too (baked models), so the lookup is synchronized and published
     * through the volatile state.
     */
    private static boolean ready() {
        int s = state;
        return s == READY || s == UNKNOWN && lookUp();
    }

    private static synchronized boolean lookUp() {
        if (state != UNKNOWN) {
            return state == READY;
        }
        if (!ModList.get().isLoaded("iris") && !ModList.get().isLoaded("oculus")) {
            state = OFF;
            return false;
        }
        try {
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            inUse = iris.getMethod("isPackInUseQuick");
            try {
                packName = iris.getMethod("getCurrentPackName");
            } catch (NoSuchMethodException e) {
                packName = null;
            }
            Class<?> irisApi = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            api = irisApi.getMethod("getInstance").invoke(null);
            shadowPass = irisApi.getMethod("isRenderingShadowPass");
            state = READY;
            return true;
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            return fail(e);
        }
    }

    private static boolean fail(Throwable e) {
        state = OFF;
        LOGGER.warn("AFL: cannot talk to the shader pack mod, treating it as absent: {}", e.toString());
        return false;
    }
}
