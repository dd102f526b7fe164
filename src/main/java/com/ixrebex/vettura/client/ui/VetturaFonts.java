/*
 * Supplies the interface font. When the config flag is off it returns the vanilla font. Otherwise
 * it returns a Font subclass built over the vanilla font's set lookup, in which the default, bold
 * and number ids are rewritten to per-level glyph set ids. Each drawInBatch measures its effective
 * scale, stores the nearest level in the shared static drawLevel for the lookup to read, may nudge
 * the pose onto that level, then restores drawLevel. Outside a draw, the gui scale alone picks the
 * level. bold and number tag components with the ids that map intercepts.
 */
package com.ixrebex.vettura.client.ui;

import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.mixin.client.FontAccessor;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/**
 * Optional bitmap fonts for the Vettura interface. The default, bold and number fonts are
 * mapped to glyph sets made for a fixed list of oversample levels, picked per draw from the
 * effective scale, and small scale mismatches are snapped onto the chosen level.
 *
 * <p>Turned off in the config, the vanilla font is used.
 */
public final class VetturaFonts {

    /**
     * These ids are only markers on components; map always replaces them with a leveled id, so
     * they never reach the vanilla lookup as they are.
     */
    public static final ResourceLocation BOLD = id("bold");
    public static final ResourceLocation NUMBER = id("num");

    /**
     * The oversample levels that have glyph sets. The ui and bold sets only go up to UI_TOP.
     */
    private static final float[] LEVELS = {
            0.5f, 0.625f, 0.75f, 0.875f, 1, 1.125f, 1.25f, 1.375f,
            1.5f, 1.625f, 1.75f, 1.875f, 2, 2.25f, 2.5f, 2.75f,
            3, 3.25f, 3.5f, 3.75f, 4, 4.5f, 5, 5.5f,
            6, 6.5f, 7, 7.5f, 8, 9, 10, 11, 12, 13, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32,
    };

    /**
     * Levels above this get only number sets; ui and bold lookups are clamped to UI_LAST.
     */
    private static final float UI_TOP = 10;

    /** Largest scale correction applied to land a draw on its level; beyond it the pose is kept. */
    private static final float SNAP = .08f;
    /**
     * These arrays run parallel to LEVELS; UI and BOLDS entries past UI_LAST stay null and are
     * never indexed, thanks to the clamp in map.
     */
    private static final ResourceLocation[] UI = new ResourceLocation[LEVELS.length];
    private static final ResourceLocation[] BOLDS = new ResourceLocation[LEVELS.length];
    private static final ResourceLocation[] NUM = new ResourceLocation[LEVELS.length];
    /**
     * Because LEVELS ascends, this ends as the index of the last level no greater than UI_TOP:
     * index 30, the level 10.
     */
    private static final int UI_LAST;
    static {
        int last = 0;
        for (int i = 0; i < LEVELS.length; i++) {
            // Whole levels print without a decimal and fractional ones swap the dot for an
            // underscore, e.g. 2 gives ui_2 and 1.125 gives num_1_125.
            String key = LEVELS[i] == (int) LEVELS[i] ? Integer.toString((int) LEVELS[i])
                    : Float.toString(LEVELS[i]).replace('.', '_');
            if (LEVELS[i] <= UI_TOP) {
                UI[i] = id("ui_" + key);
                BOLDS[i] = id("bold_" + key);
                last = i;
            }
            NUM[i] = id("num_" + key);
        }
        UI_LAST = last;
    }

    /** The level picked for the draw in progress, or -1. */
    private static int drawLevel = -1;

    /**
     * font is the cached wrapper; base is the vanilla font it was built from.
     */
    private static Font font;
    private static Font base;

    private VetturaFonts() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("vettura", path);
    }

    public static boolean on() {
        return VetturaClientConfig.vetturaFont();
    }

    /**
     * The font to measure and draw with: the vanilla font when switched off, otherwise a
     * wrapper over its font sets that maps the font ids to the leveled sets. The wrapper is
     * rebuilt when the vanilla font changes.
     */
    public static Font font() {
        Minecraft mc = Minecraft.getInstance();
        if (!on()) {
            return mc.font;
        }
        // The wrapper is rebuilt only when Minecraft's font is no longer the instance recorded in
        // base. Toggling the config off and on reuses it.
        if (font == null || base != mc.font) {
            base = mc.font;
            // The wrapper composes the vanilla id-to-set function with map, so each lookup
            // resolves with the level current at lookup time.
            Function<ResourceLocation, FontSet> fonts =
                    ((FontAccessor) (Object) mc.font).vettura$fonts();
            font = new Scaled(id -> fonts.apply(map(id)));
        }
        return font;
    }

    /** Maps the default, bold and number font ids to the set for the current level. */
    private static ResourceLocation map(ResourceLocation id) {
        boolean ui = id.equals(Style.DEFAULT_FONT);
        boolean bold = !ui && id.equals(BOLD);
        if (!ui && !bold && !id.equals(NUMBER)) {
            return id; // other fonts pass through unchanged
        }
        // Inside a draw use its level, otherwise the one nearest the gui scale.
        int level = drawLevel >= 0 ? drawLevel : level(gui());
        if (ui) {
            // Example: level index 35 (16) falls back to ui_10, while the number font can use the
            // full range.
            return UI[Math.min(level, UI_LAST)];
        }
        if (bold) {
            return BOLDS[Math.min(level, UI_LAST)];
        }
        return NUM[level];
    }

    /** The window's gui scale. */
    private static float gui() {
        return (float) Minecraft.getInstance().getWindow().getGuiScale();
    }

    /** The index of the level nearest to the given oversample. */
    private static int level(float oversample) {
        // Ties keep the earlier, smaller level because the comparison is strict: 2.125 picks 2,
        // not 2.25. Anything below 0.5 picks index 0, and anything above 32 picks the last index.
        int best = 0;
        for (int i = 1; i < LEVELS.length; i++) {
            if (Math.abs(LEVELS[i] - oversample) < Math.abs(LEVELS[best] - oversample)) {
                best = i;
            }
        }
        return best;
    }

    /**
     * A font whose draws pick their glyph level from the pose they are drawn with.
     */
    private static final class Scaled extends Font {
        Scaled(Function<ResourceLocation, FontSet> fonts) {
            super(fonts, false);
        }

        /**
         * Picks the level nearest the draw's effective scale (gui scale times the pose's x
         * scale) and, when the remaining factor is neither exact nor beyond {@link #SNAP},
         * scales the pose about the text anchor so the draw lands exactly on that level.
         */
        private static Matrix4f snap(Matrix4f m, float x, float y) {
            // This is the length of the pose's first column in x and y, so a rotated pose still
            // measures its scale. Example: gui 2 and pose scale 1.1 ask for 2.2, the nearest level
            // is 2.25, f ≈ 1.023, which is within SNAP, so the pose is scaled.
            float asked = gui() * (float) Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01());
            drawLevel = level(asked);
            // A zero scale leaves f at 1, so the pose is returned untouched.
            float f = asked > 0 ? LEVELS[drawLevel] / asked : 1f;
            if (Math.abs(f - 1f) < 1e-4f || Math.abs(f - 1f) > SNAP) {
                return m;
            }
            // Translating to the anchor, scaling, and translating back keeps (x, y) fixed, so the
            // text grows from its start rather than from the pose origin.
            return new Matrix4f(m).translate(x, y, 0).scale(f, f, 1).translate(-x, -y, 0);
        }

        // Both overloads restore drawLevel once the draw is done.
        @Override
        public int drawInBatch(String text, float x, float y, int color, boolean shadow,
                Matrix4f matrix, MultiBufferSource buffers, Font.DisplayMode mode, int background,
                int light, boolean bidiFlag) {
            // The finally block restores the earlier level even if the draw throws. Lookups after
            // the draw then fall back to the gui scale, and a nested draw leaves its parent's
            // level in place.
            int was = drawLevel;
            try {
                return super.drawInBatch(text, x, y, color, shadow, snap(matrix, x, y), buffers,
                        mode, background, light, bidiFlag);
            } finally {
                drawLevel = was;
            }
        }

        @Override
        public int drawInBatch(FormattedCharSequence text, float x, float y, int color,
                boolean shadow, Matrix4f matrix, MultiBufferSource buffers, Font.DisplayMode mode,
                int background, int light) {
            int was = drawLevel;
            try {
                return super.drawInBatch(text, x, y, color, shadow, snap(matrix, x, y), buffers,
                        mode, background, light);
            } finally {
                drawLevel = was;
            }
        }
    }

    /** Bold text: the bold font when on, otherwise vanilla bold. */
    public static MutableComponent bold(MutableComponent text) {
        // The custom path switches only the font; the vanilla path sets the bold style instead.
        return on() ? text.withStyle(s -> s.withFont(BOLD)) : text.withStyle(s -> s.withBold(true));
    }

    /** Text in the number font when on, otherwise plain. */
    public static Component number(String s) {
        return on() ? Component.literal(s).withStyle(st -> st.withFont(NUMBER))
                : Component.literal(s);
    }
}
