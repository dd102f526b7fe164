/*
 * Rewrites GLSL source just before compilation so that shaders pull in the bundled light library.
 * Minecraft entity fragment shaders and own programs go through vanilla(). Embeddium terrain
 * shaders go through embeddium(). Both paths insert the library text ahead of main, test the
 * result with a throwaway compile in compiles(), and hand back the untouched source if that fails.
 * Terrain patching is a two-stage handshake: a patched vertex stage sets lastChunkVertex, and the
 * next fragment stage only patches when it finds that flag. Every attempt calls
 * DynamicLights.programsChanged(), and the counters feed status().
 */
package com.ixrebex.vettura.client.light;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.slf4j.Logger;

/**
 * Wkleja kod swiatla z {@code afl_dynamic_light.glsl} do shaderow: terenu
 * Embeddium, wybranych shaderow encji Minecrafta i wlasnych programow
 * oznaczonych {@link #MARKER}.
 *
 * <p>Gdy patch sie nie kompiluje, zostaje oryginalny kod.
 */
public final class DynamicLightShaders {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Classpath resource read once by library(); its whole text is pasted verbatim into every
     * patched shader.
     */
    private static final String LIBRARY_PATH = "/assets/vettura/shaders/include/afl_dynamic_light.glsl";
    /**
     * Own programs opt in by containing this text anywhere in their source; it is not removed by
     * the patch.
     */
    private static final String MARKER = "@afl:dynamic_light";
    /** Shadery encji Minecrafta, ktore dostaja swiatla. */
    private static final Set<String> ENTITY = Set.of(
            "rendertype_entity_solid", "rendertype_entity_cutout",
            "rendertype_entity_cutout_no_cull", "rendertype_entity_cutout_no_cull_z_offset",
            "rendertype_entity_smooth_cutout", "rendertype_entity_translucent");
    /**
     * Checked after any "minecraft:" namespace has been stripped from the program name.
     */
    private static final String OWN = "vettura:";

    /**
     * These exact source lines are matched literally in Embeddium terrain shaders; any spacing
     * difference means no match and the shader stays as it is.
     */
    private static final String CHUNK_V_OUT = "out vec4 v_Color;";
    private static final String CHUNK_F_IN = "in vec4 v_Color;";
    /**
     * Anchor for insertion. indexOf uses only its first occurrence, while replace() in vanilla()
     * touches every occurrence.
     */
    private static final String MAIN = "void main() {";
    /** Probkowanie lightmapy w wierzcholku Embeddium, w dwoch wariantach. */
    private static final String[] CHUNK_LIGHTMAP = {
            "_sample_lightmap(u_LightTex, _vert_tex_light_coord)",
            "texture(u_LightTex, _vert_tex_light_coord)"};
    /**
     * The entity fragment line that the patch rewrites so the lightmap colour is first passed
     * through afl_lit.
     */
    private static final String ENTITY_LIGHT = "color *= lightMapColor;";

    /**
     * Null until the first successful load, and also after a failed one.
     */
    private static String library;
    /**
     * Once set, library() never looks for the resource again and keeps returning null.
     */
    private static boolean libraryFailed;
    /** Ile programow terenu poszlo przez patch, a ile zostalo nietknietych. */
    private static int chunkPatched;
    private static int chunkFailed;
    /**
     * Set only by a successfully patched terrain vertex shader and cleared by the next terrain
     * fragment shader, so the pairing depends on the vertex stage arriving right before its
     * fragment stage.
     */
    private static boolean lastChunkVertex;
    /** Liczniki shaderow Minecrafta i wlasnych: ile poprawiono, ile zawiodlo. */
    public static int vanillaPatched;
    public static int vanillaFailed;

    private DynamicLightShaders() {
    }

    /** Czy teren Embeddium jest poprawiony i zaden patch terenu nie zawiodl. */
    public static boolean chunkReady() {
        // True only after at least one terrain fragment patch succeeded and no terrain stage
        // failed; the counters are never reset, so one failure keeps this false.
        return chunkPatched > 0 && chunkFailed == 0;
    }

    /** Tekst stanu: co poprawiono, co zawiodlo. */
    public static String status() {
        return "terrain stages patched " + chunkPatched + ", failed " + chunkFailed
                + "; vanilla stages patched " + vanillaPatched + ", failed " + vanillaFailed;
    }

    /* ---- Shadery Minecrafta i wlasne ---- */

    public static String vanilla(int glType, String name, String src) {
        // Strips only the Minecraft namespace. For example, "minecraft:rendertype_entity_solid"
        // becomes "rendertype_entity_solid", while "vettura:x" stays whole and is matched by OWN
        // below.
        int slash = name.startsWith("minecraft:") ? "minecraft:".length() : 0;
        String bare = name.substring(slash);
        String out = null;
        // Entity path: the fragment stage of a listed shader that has both the lightmap multiply
        // and main. The patch computes afl_P and afl_N once at the top of main, then swaps the
        // plain lightmap factor for afl_lit of its rgb and keeps lightMapColor's alpha.
        if (glType == GL20.GL_FRAGMENT_SHADER
                && ENTITY.contains(bare)
                && src.contains(ENTITY_LIGHT)
                && src.contains(MAIN)) {
            String lib = library();
            if (lib == null) {
                return src;
            }
            out = insertBeforeMain(src, lib)
                    .replace(MAIN,
                            MAIN + "\n    vec3 afl_P = afl_fragPos();\n    vec3 afl_N = afl_normal(afl_P);")
                    .replace(ENTITY_LIGHT,
                            "color *= vec4(afl_lit(lightMapColor.rgb, afl_P, afl_N), lightMapColor.a);");
        } else if (bare.startsWith(OWN) && src.contains(MARKER) && src.contains(MAIN)) {
            String lib = library();
            if (lib == null) {
                return src;
            }
            out = insertBeforeMain(src, lib);
        }
        // Neither case matched, so there is no test compile and no counter change.
        if (out == null) {
            return src;
        }
        // Cached uniform locations are dropped so that bind() looks them up again for the newly
        // built programs.
        DynamicLights.programsChanged();
        // A failed test compile keeps the original source, and the failure is only counted.
        if (!compiles(glType, out, name)) {
            vanillaFailed++;
            return src;
        }
        vanillaPatched++;
        return out;
    }

    /* ---- Teren Embeddium ---- */

    /**
     * Patch terenu w dwoch krokach. Wierzcholek przekazuje pozycje, kolor i
     * lightmape do fragmentu; fragment liczy swiatlo tylko wtedy, gdy
     * poprzedni wierzcholek zostal poprawiony.
     */
    public static CharSequence embeddium(int handle, CharSequence source) {
        // The stage is read back from the existing GL shader object, not inferred from the text.
        int type = GL20.glGetShaderi(handle, GL20.GL_SHADER_TYPE);
        String src = source.toString();
        if (type == GL20.GL_VERTEX_SHADER) {
            // Cleared first so that a skipped or failed vertex stage can never license the
            // following fragment patch.
            lastChunkVertex = false;
            String color = null;
            String lightmap = null;
            // Tries both known lightmap sampling forms. The first one found inside a "v_Color =
            // _vert_color * ...;" line decides which expression is copied into afl_Lm.
            for (String lm : CHUNK_LIGHTMAP) {
                String c = "v_Color = _vert_color * " + lm + ";";
                if (src.contains(c)) {
                    color = c;
                    lightmap = lm;
                    break;
                }
            }
            if (!src.contains(CHUNK_V_OUT) || color == null) {
                return source;
            }
            DynamicLights.programsChanged();
            // Declares three extra outputs after v_Color and fills them right after the colour
            // line with position, the raw vertex colour and the lightmap's rgb, so the fragment
            // stage can redo the lighting itself.
            String out = src
                    .replace(CHUNK_V_OUT, CHUNK_V_OUT
                            + "\nout vec3 afl_Pos;\nout vec4 afl_Tint;\nout vec3 afl_Lm;")
                    .replace(color, color
                            + "\n    afl_Pos = position;\n    afl_Tint = _vert_color;"
                            + "\n    afl_Lm = " + lightmap + ".rgb;");
            if (!compiles(type, out, "embeddium terrain vertex")) {
                chunkFailed++;
                return source;
            }
            lastChunkVertex = true;
            return out;
        }
        if (type == GL20.GL_FRAGMENT_SHADER
                && src.contains(CHUNK_F_IN) && src.contains("u_BlockTex")) {
            // Reads and clears the flag together, so one vertex patch enables at most one fragment
            // patch.
            boolean vertex = lastChunkVertex;
            lastChunkVertex = false;
            String lib = library();
            int main = src.indexOf(MAIN);
            // Any missing piece counts as a terrain failure, which keeps chunkReady() false.
            if (!vertex || lib == null || main < 0) {
                chunkFailed++;
                return source;
            }
            /* Kolor wierzcholka zastepuje kolor ze swiatlem, liczony na poczatku main. */
            DynamicLights.programsChanged();
            // The head gains inputs matching the three vertex outputs. In the body after main,
            // every v_Color is renamed to afl_Color. afl_Color is declared first thing in main as
            // the vertex tint times afl_lit of the lightmap, keeping the tint's alpha, and the
            // library sits between head and main.
            String head = src.substring(0, main).replace(CHUNK_F_IN, CHUNK_F_IN
                    + "\nin vec3 afl_Pos;\nin vec4 afl_Tint;\nin vec3 afl_Lm;");
            String body = src.substring(main + MAIN.length()).replace("v_Color", "afl_Color");
            String out = head + lib + "\n" + MAIN
                    + "\n    vec4 afl_Color = vec4(afl_Tint.rgb"
                    + " * afl_lit(afl_Lm, afl_Pos, afl_normal(afl_Pos)), afl_Tint.a);"
                    + body;
            if (!compiles(type, out, "embeddium terrain fragment")) {
                chunkFailed++;
                return source;
            }
            chunkPatched++;
            return out;
        }
        return source;
    }

    /** Wkleja kod swiatla tuz przed {@code main}. */
    private static String insertBeforeMain(String src, String lib) {
        // Callers must make sure MAIN is present, since an index of -1 would make substring throw.
        int main = src.indexOf(MAIN);
        return src.substring(0, main) + lib + "\n" + src.substring(main);
    }

    /**
     * Synchronized lazy load. A missing resource is turned into an IOException so both cases share
     * one failure path: the warning is logged once, and later calls return null without retrying.
     */
    private static synchronized String library() {
        if (library == null && !libraryFailed) {
            try (InputStream in = DynamicLightShaders.class.getResourceAsStream(LIBRARY_PATH)) {
                if (in == null) {
                    throw new java.io.IOException("missing " + LIBRARY_PATH);
                }
                library = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (java.io.IOException e) {
                libraryFailed = true;
                LOGGER.warn("AFL dynamic lights: no light code ({}); lights stay off", e.toString());
            }
        }
        return library;
    }

    /** Probna kompilacja: {@code true}, gdy zmieniony kod sie kompiluje. */
    private static boolean compiles(int type, String src, String what) {
        // The test uses a separate shader object, so the real handle is never touched. finally
        // deletes it whatever the outcome, and the info log is printed only on failure.
        int shader = GL20.glCreateShader(type);
        try {
            GL20.glShaderSource(shader, src);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_TRUE) {
                return true;
            }
            LOGGER.warn("AFL dynamic lights: {} does not compile with the lights,"
                    + " left as it was:\n{}", what, GL20.glGetShaderInfoLog(shader));
            return false;
        } finally {
            GL20.glDeleteShader(shader);
        }
    }
}
