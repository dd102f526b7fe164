/* Stand-in for Minecraft 1.21.1's net.minecraft.client.Screenshot: there is no framebuffer to read,
   so grab saves nothing and reports that through the message callback. */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class Screenshot {
    private Screenshot() {
    }

    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messages) {
        messages.accept(Component.translatable("screenshot.failure", "no framebuffer"));
    }
}
