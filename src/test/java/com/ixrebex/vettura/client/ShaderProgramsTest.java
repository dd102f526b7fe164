package com.ixrebex.vettura.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixrebex.vettura.client.light.DynamicLightShaders;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The mod's own shader programs. No OpenGL runs here, so the shipped programs are read as
 * text: each program the client code loads is a core-shader definition as the game reads it, every
 * sampler and uniform the code binds or sets through the program is declared there and, with the
 * same type, in its GLSL; the uniforms the code looks up by GL location are declared in the GLSL;
 * and the vertex stage takes exactly the attributes of the vertex format the code loads it with.
 */
class ShaderProgramsTest {
    /**
     * A program as its Java caller uses it: vertex format attributes, samplers and uniforms set
     * through the ShaderInstance, and names looked up with glGetUniformLocation.
     */
    private record Program(String name, String attributes, String samplers, String uniforms, String located) {}

    private static final String FILM = "Outside Outline Span FilmRect Pivots Blades Sweeps WiperFrames";
    private static final String SCREEN = "SkyLight Interior Inside GlassAcross GlassUp GlassOut";
    private static final List<Program> PROGRAMS = List.of(
            new Program("afl_rain", "Position UV0", "Sampler0 Sampler2",
                    "ModelViewMat ProjMat FogStart FogEnd FogShape", "RainBox RainOffset RainWind RainDrift RainTime"
                    + " RainCount RainAlpha PixelScale Exposure CamY ColWrap TruckCount TruckBoxCount TruckO TruckF"
                    + " TruckR TruckU TruckLo TruckHi TruckCut"),
            new Program("afl_windshield_film", "Position UV0", "Scene SceneDepth Film Beads", SCREEN + " " + FILM, ""),
            new Program("afl_windshield_drop", "Position Color UV0 UV2", "Scene SceneDepth Drops", SCREEN, ""),
            new Program("afl_glass_bake_film", "Position UV0", "Film Beads", "Box " + FILM, ""),
            new Program("afl_glass_bake_drop", "Position Color UV0 UV2", "Drops", "Box Outline Span", ""),
            new Program("afl_dynlit_solid", "Position Color UV0 UV2 Normal", "", "", "afl_LightCount afl_Lights"
                    + " afl_Occluders afl_OccTex afl_CamBlock afl_CamFrac afl_OccMin afl_ClipToWorld afl_ScreenSize"
                    + " afl_Gamma"),
            new Program("afl_gauge", "Position UV0", "", "", "Bands BandCount Center"),
            new Program("afl_backfire_flame", "Position", "", "View Origin Axis Side Up Shape Inside", ""),
            new Program("speed_blur", "Position", "Scene SceneDepth TerrainDepth",
                    "ByTerrain Projection Way Strength KeepCenter KeepX KeepY KeepZ", ""));

    private static final Pattern UNIFORM = Pattern.compile("uniform\\s+(\\w+)\\s+(\\w+)\\s*(\\[\\d+])?\\s*;");
    private static final Pattern ATTRIBUTE = Pattern.compile("(?m)^in\\s+\\w+\\s+(\\w+)\\s*;");

    @Test
    void everyProgramTheClientLoadsShipsWithTheNamesItsCodeSets() throws Exception {
        String marker = constant("MARKER");
        String library = read(constant("LIBRARY_PATH"));
        for (String splice : List.of("vec3 afl_fragPos()", "vec3 afl_normal(vec3", "vec3 afl_lit(vec3")) {
            assertTrue(library.contains(splice), splice);
        }
        for (Program p : PROGRAMS) {
            JsonObject json = JsonParser.parseString(read("/assets/vettura/shaders/core/" + p.name + ".json"))
                    .getAsJsonObject();
            String vertex = stage(json, "vertex", ".vsh");
            String fragment = stage(json, "fragment", ".fsh");
            assertFalse(vertex.contains(marker), p.name);
            // the light library is pasted ahead of main in a fragment stage that carries the marker
            boolean lit = fragment.contains(marker);
            assertTrue(!lit || fragment.contains("void main() {"), p.name);
            Map<String, String> glsl = uniforms(vertex + fragment + (lit ? library : ""));

            Set<String> samplers = new LinkedHashSet<>();
            for (JsonElement s : json.getAsJsonArray("samplers")) {
                String name = s.getAsJsonObject().get("name").getAsString();
                samplers.add(name);
                assertTrue(glsl.getOrDefault(name, "").startsWith("sampler"), p.name + " " + name);
            }
            Set<String> uniforms = new LinkedHashSet<>();
            for (JsonElement e : json.getAsJsonArray("uniforms")) {
                JsonObject u = e.getAsJsonObject();
                String name = u.get("name").getAsString();
                int count = u.get("count").getAsInt();
                assertEquals(count, u.getAsJsonArray("values").size(), p.name + " " + name);
                uniforms.add(name);
                assertEquals(glslType(u.get("type").getAsString(), count), glsl.get(name), p.name + " " + name);
            }
            assertTrue(samplers.containsAll(names(p.samplers)), p.name + " samplers " + samplers);
            assertTrue(uniforms.containsAll(names(p.uniforms)), p.name + " uniforms " + uniforms);
            assertTrue(glsl.keySet().containsAll(names(p.located)), p.name + " GLSL " + glsl.keySet());

            List<String> attributes = ATTRIBUTE.matcher(vertex).results().map(m -> m.group(1)).toList();
            assertEquals(names(p.attributes), attributes, p.name);
        }
    }

    /** The stage's source, named in the game's way: the mod's namespace and the file's path. */
    private static String stage(JsonObject json, String key, String extension) throws IOException {
        String name = json.get(key).getAsString();
        assertTrue(name.startsWith("vettura:"), name);
        return read("/assets/vettura/shaders/core/" + name.substring("vettura:".length()) + extension);
    }

    /** The GLSL type a core-shader uniform of this type and count is uploaded to. */
    private static String glslType(String type, int count) {
        return switch (type) {
            case "float" -> count == 1 ? "float" : count <= 4 ? "vec" + count : null;
            case "int" -> count == 1 ? "int" : count <= 4 ? "ivec" + count : null;
            case "matrix2x2" -> count == 4 ? "mat2" : null;
            case "matrix3x3" -> count == 9 ? "mat3" : null;
            case "matrix4x4" -> count == 16 ? "mat4" : null;
            default -> null;
        };
    }

    /** Uniform name to GLSL type, over the given source. */
    private static Map<String, String> uniforms(String glsl) {
        Map<String, String> out = new HashMap<>();
        Matcher m = UNIFORM.matcher(glsl);
        while (m.find()) {
            out.put(m.group(2), m.group(1));
        }
        return out;
    }

    private static List<String> names(String list) {
        return list.isEmpty() ? List.of() : List.of(list.split(" "));
    }

    private static String constant(String field) throws ReflectiveOperationException {
        Field f = DynamicLightShaders.class.getDeclaredField(field);
        f.setAccessible(true);
        return (String) f.get(null);
    }

    private static String read(String path) throws IOException {
        try (InputStream in = ShaderProgramsTest.class.getResourceAsStream(path)) {
            assertNotNull(in, path);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
