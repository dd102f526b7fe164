/* Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.GuiGraphics: draws nothing, but records every
   text draw and fill (positions mapped through the current pose, so they are in GUI pixels) in public
   lists a test can read; keeps a real PoseStack, scissor stack and shader colour. */
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class GuiGraphics {
    /** One drawn string: its text, GUI position after the pose, ARGB colour, and its width after the pose. */
    public record DrawnText(String text, float x, float y, int color, float width) {
        public DrawnText(String text, float x, float y, int color) {
            this(text, x, y, color, 0.0F);
        }
    }

    /** One filled rectangle: corners in GUI pixels after the pose, and ARGB colour (top colour for gradients). */
    public record Fill(float x0, float y0, float x1, float y1, int color) {
    }

    public final List<DrawnText> texts = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    /**
     * Does nothing here; the game draws out its buffered geometry.
     */
    public void flush() {
    }

    /**
     * The arguments are ignored, whereas the game sets the shader colour.
     */
    public void setColor(float r, float g, float b, float a) {
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        // Only pushes the rectangle, while the game also applies it as a GL scissor in window
        // coordinates.
        scissors.push(new int[] {x0, y0, x1, y1});
    }

    public void disableScissor() {
        // On an empty stack poll just returns null, where the game's scissor stack throws on
        // underflow.
        scissors.poll();
    }

    private float[] map(float x, float y) {
        Matrix4f m = pose.last().pose();
        Vector4f v = m.transform(new Vector4f(x, y, 0.0F, 1.0F));
        return new float[] {v.x, v.y};
    }

    private void recordFill(int x0, int y0, int x1, int y1, int color) {
        float[] a = map(Math.min(x0, x1), Math.min(y0, y1));
        float[] b = map(Math.max(x0, x1), Math.max(y0, y1));
        fills.add(new Fill(a[0], a[1], b[0], b[1], color));
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        recordFill(x0, y0, x1, y1, color);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorFrom, int colorTo) {
        recordFill(x0, y0, x1, y1, colorFrom);
    }

    private int recordText(Font font, String text, int x, int y, int color, boolean dropShadow) {
        float[] p = map(x, y);
        texts.add(new DrawnText(text, p[0], p[1], color, map(x + font.width(text), y)[0] - p[0]));
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return text == null ? 0 : recordText(font, text, x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return recordText(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return recordText(font, Font.text(text), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    /**
     * Blits, items and tooltips draw nothing and are not recorded in texts or fills, unlike the
     * game, which renders them.
     */
    public void blit(ResourceLocation atlas, int x, int y, int uOffset, int vOffset, int width, int height) {
    }

    public void blit(ResourceLocation atlas, int x, int y, float uOffset, float vOffset, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void blit(ResourceLocation atlas, int x, int y, int width, int height, float uOffset, float vOffset,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
    }
}
