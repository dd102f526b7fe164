/* Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.GameRenderer: owns the main camera and light
   texture and reports the render distance (12 chunks in blocks unless set); no shaders are loaded, so every
   built-in shader getter returns null. */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

import org.jetbrains.annotations.Nullable;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    private final float renderDistance = 192.0F;

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    public float getRenderDistance() {
        return renderDistance;
    }

    /** A built-in shader getter by the SRG name the mod calls it with. */
    @Nullable
    public static ShaderInstance m_172817_() {
        return null;
    }

    @Nullable
    public static ShaderInstance getPositionShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getPositionColorShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getPositionTexShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getPositionTexColorShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeSolidShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeTranslucentShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeEntityTranslucentShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeEntityTranslucentEmissiveShader() {
        return null;
    }

    @Nullable
    public static ShaderInstance getRendertypeEyesShader() {
        return null;
    }
}
