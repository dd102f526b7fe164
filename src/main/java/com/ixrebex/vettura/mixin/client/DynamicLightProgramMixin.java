/*
 * Two hooks on Program.compileShaderInternal share one static field. The HEAD inject records the
 * program name. The ModifyArg on the glShaderSource call then passes that name, the GL shader type
 * and the joined source text to DynamicLightShaders.vanilla. Because a plain static carries the
 * name between the hooks, compiles must run on one thread, one at a time.
 */
package com.ixrebex.vettura.mixin.client;

import com.ixrebex.vettura.client.light.DynamicLightShaders;
import com.mojang.blaze3d.preprocessor.GlslPreprocessor;
import com.mojang.blaze3d.shaders.Program;

import java.io.InputStream;
import java.util.List;

import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Patches shader sources for dynamic lights as each program is compiled.
@Mixin(Program.class)
public abstract class DynamicLightProgramMixin {
    // name of the program currently being compiled
    @Unique
    private static String vettura$name = "";

    @Inject(method = "compileShaderInternal", at = @At("HEAD"))
    private static void vettura$capture(Program.Type type, String name, InputStream open,
                                        String source, GlslPreprocessor preprocessor, CallbackInfoReturnable<Integer> cir) {
        vettura$name = name;
    }

    @ModifyArg(method = "compileShaderInternal", index = 1,
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/GlStateManager;glShaderSource(ILjava/util/List;)V"))
    private static List<String> vettura$lights(int shader, List<String> source) {
        // glShaderSource takes the source as a list of pieces; joining them with no separator
        // gives the same text GL would concatenate.
        String joined = String.join("", source);
        // The shader type is asked of GL for the shader object already created, such as
        // GL_VERTEX_SHADER or GL_FRAGMENT_SHADER.
        String patched = DynamicLightShaders.vanilla(
                GL20.glGetShaderi(shader, GL20.GL_SHADER_TYPE), vettura$name, joined);
        // Identity check: when the same String object comes back, the original list passes through
        // untouched; any new string becomes a one-element list.
        return patched == joined ? source : List.of(patched);
    }
}
