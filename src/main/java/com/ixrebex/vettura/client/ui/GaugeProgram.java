/*
 * Loads a shader program when the client registers shaders, then draws gauge bands with it as a
 * single quad. register resolves the three uniform locations and clears the shared program
 * reference if any is missing or if building fails, so ready reports false. draw packs each
 * visible band into the shared float buffer and uploads it as vec4 uniforms along with the band
 * count and centre. It then issues one textured quad whose UVs run from zero to size. The buffer
 * and the locations are static state shared by every call.
 */
package com.ixrebex.vettura.client.ui;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.nio.FloatBuffer;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * The car gauge, rendered on the GPU: the {@code vettura:afl_gauge}
 * program shades every band of the arc in one pass.
 *
 * <p>If the program is missing or disabled, {@link #ready} is false and
 * {@link Gauge} rasterises the arc on the CPU instead.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GaugeProgram {
  /** The shader's band budget. */
  static final int MAX_BANDS = 48;

  // Per band: outer, width, start, span; segments, gap, from, to;
  // rgb, alpha; back rgb, back alpha.
  private static final int FLOATS_PER_BAND = 16;

  private static final Logger LOGGER = LogUtils.getLogger();
  /**
   * Allocated off-heap once and reused by every draw. It holds MAX_BANDS bands of sixteen floats,
   * 768 floats, so a layout that passes ready always fits.
   */
  private static final FloatBuffer DATA = MemoryUtil.memAllocFloat(FLOATS_PER_BAND * MAX_BANDS);

  /**
   * Volatile because register's callback sets it and ready and draw read it; null means the GPU
   * path is off.
   */
  private static volatile ShaderInstance program;
  /**
   * These stay -1 until register's callback resolves them from the loaded program.
   */
  private static int bandsAt = -1;
  private static int countAt = -1;
  private static int centerAt = -1;

  /** Whether GPU gauges are used; when off, the CPU raster is used. */
  public static volatile boolean enabled = true;

  private GaugeProgram() {}

  @SubscribeEvent
  public static void register(RegisterShadersEvent event) {
    try {
      event.registerShader(
          new ShaderInstance(
              event.getResourceProvider(),
              ResourceLocation.fromNamespaceAndPath("vettura", "afl_gauge"),
              DefaultVertexFormat.POSITION_TEX),
          loaded -> {
            program = loaded;
            // Location -1 means the uniform is missing or was optimised away;
            // the program is then unusable.
            int id = loaded.getId();
            bandsAt = Uniform.glGetUniformLocation(id, "Bands");
            countAt = Uniform.glGetUniformLocation(id, "BandCount");
            centerAt = Uniform.glGetUniformLocation(id, "Center");
            if (bandsAt < 0 || countAt < 0 || centerAt < 0) {
              LOGGER.warn("AFL gauge program: uniforms not found; the gauges are rastered on the CPU");
              // Clearing program is enough to disable the GPU path, because ready checks it; the
              // locations are left as found.
              program = null;
            }
          });
    } catch (Exception e) {
      // Any exception while building the program leaves program null, so ready keeps returning
      // false.
      program = null;
      LOGGER.warn("AFL gauge program not loaded ({}); the gauges are rastered on the CPU", e.toString());
    }
  }

  /** Can a layout of this size go to the GPU? */
  static boolean ready(List<Gauge.Band> bands) {
    // The size check counts every band, including those draw skips for zero alpha. So 49 bands
    // fail even if only 10 are visible.
    return enabled && program != null && bands.size() <= MAX_BANDS;
  }

  /**
   * Shades {@code bands} across the {@code size}-square quad at {@code (x0, y0)}.
   * Band radii, widths and gaps are scaled by {@code s} before upload.
   */
  static void draw(
      GuiGraphics graphics, int x0, int y0, int size,
      double cx, double cy, int s, List<Gauge.Band> bands) {
    // Read once into a local, which assumes ready returned true; sh.apply would fail if it were
    // null.
    var sh = program;
    var d = DATA;
    // clear resets position and limit, so the previous call's data is overwritten from index zero.
    d.clear();
    int n = 0;
    for (var b : bands) {
      // Fully transparent bands are neither packed nor counted, so n can be below bands.size().
      if (b.alpha() <= 0.0) continue;
      // Radius, width and gap are multiplied by s; the angles and the from/to range are uploaded
      // unscaled.
      d.put((float) (b.outer() * s)).put((float) (b.width() * s))
          .put((float) b.start()).put((float) b.span());
      d.put(b.segments()).put((float) (b.gapGui() * s))
          .put((float) b.from()).put((float) b.to());
      // Packed 0xRRGGBB colours are split into channels in 0..1; 0xFF8000 gives 1.0, about 0.502,
      // and 0.0.
      d.put(((b.rgb() >> 16) & 0xFF) / 255f).put(((b.rgb() >> 8) & 0xFF) / 255f)
          .put((b.rgb() & 0xFF) / 255f).put(b.alpha());
      d.put(((b.backRgb() >> 16) & 0xFF) / 255f).put(((b.backRgb() >> 8) & 0xFF) / 255f)
          .put((b.backRgb() & 0xFF) / 255f).put(b.backAlpha());
      n++;
    }
    // With nothing visible, no GL state is touched and no quad is drawn.
    if (n == 0) return;
    // flip sets the limit to 16·n floats, so glUniform4fv uploads exactly 4·n vec4s.
    d.flip();

    var m = graphics.pose().last().pose();
    var builder = Tesselator.getInstance().begin(
        VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
    // The UVs equal pixel offsets inside the quad, so the shader gets local coordinates from 0 to
    // size rather than 0 to 1.
    builder.addVertex(m, x0, y0, 0).setUv(0, 0);
    builder.addVertex(m, x0, y0 + size, 0).setUv(0, size);
    builder.addVertex(m, x0 + size, y0 + size, 0).setUv(size, size);
    builder.addVertex(m, x0 + size, y0, 0).setUv(size, 0);

    RenderSystem.enableBlend();
    // The bands carry their own alpha; blend with the standard source-alpha function.
    RenderSystem.defaultBlendFunc();
    RenderSystem.setShader(() -> sh);
    // apply binds the program first, because the raw glUniform calls below write to whichever
    // program is currently bound.
    sh.apply();
    GL20.glUniform4fv(bandsAt, d);
    GL20.glUniform1i(countAt, n);
    GL20.glUniform2f(centerAt, (float) cx, (float) cy);
    BufferUploader.drawWithShader(builder.buildOrThrow());
  }
}
