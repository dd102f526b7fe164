/*
 * Reports whether the game renderer has a replayModRender_getHandler method that returns a
 * non-null value. The method is looked up once, and after any failed call it stops checking and
 * always answers false.
 */
package com.ixrebex.vettura.client.render;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;

public final class ReplayRender {
    private static java.lang.reflect.Method handler;
    private static boolean looked;

    private ReplayRender() {}

    public static boolean rendering() {
        Minecraft mc = Minecraft.getInstance();
        // Returns before setting looked, so the lookup waits until a game renderer exists.
        if (mc.gameRenderer == null) {
            return false;
        }
        if (!looked) {
            looked = true;
            try {
                handler = mc.gameRenderer.getClass().getMethod("replayModRender_getHandler");
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                handler = null;
            }
        }
        if (handler == null) {
            return false;
        }
        try {
            return handler.invoke(mc.gameRenderer) != null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            handler = null;
            return false;
        }
    }
}
