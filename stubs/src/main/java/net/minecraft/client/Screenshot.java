/* Stand-in for Minecraft 1.21.1's net.minecraft.client.Screenshot: there is no framebuffer to read,
   so grab saves a blank (opaque black) PNG of the render target's size into the game folder's
   screenshots/ under the given name (or a dated one) and reports it through the message callback,
   as the game does once the image is written. */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

public class Screenshot {
    private Screenshot() {
    }

    public static void grab(File gameDirectory, @Nullable String name, RenderTarget target, Consumer<Component> messages) {
        File dir = new File(gameDirectory, "screenshots");
        dir.mkdir();
        File file = name != null ? new File(dir, name) : dated(dir);
        try (NativeImage image = new NativeImage(target.width, target.height, false)) {
            image.fillRect(0, 0, target.width, target.height, 0xFF000000);
            image.writeToFile(file);
            messages.accept(Component.translatable("screenshot.success", Component.literal(file.getName())));
        } catch (Exception e) {
            messages.accept(Component.translatable("screenshot.failure", e.getMessage()));
        }
    }

    private static File dated(File dir) {
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
        for (int i = 1; ; i++) {
            File file = new File(dir, stamp + (i == 1 ? "" : "_" + i) + ".png");
            if (!file.exists()) return file;
        }
    }
}
